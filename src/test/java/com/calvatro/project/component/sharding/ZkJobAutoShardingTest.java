/*
 * Checks that ZkJobAutoSharding instances calling autoSharding with the same key are counted
 * together. Each instance gets an index from the order in which it joined, and the total is the
 * number of instances that have joined. One test deletes an instance's node and expects that
 * instance to join again at the end. Another points ZkUtil's shared client at a closed port and
 * expects a single shard. Each test uses a random key so that nodes left by other runs never add
 * to the total.
 */
package com.calvatro.project.component.sharding;

import com.calvatro.project.ZkTestServer;
import com.calvatro.soa.common.util.ZkUtil;

import java.net.ServerSocket;
import java.util.UUID;

import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.Assert.assertEquals;

public class ZkJobAutoShardingTest {

    @Test
    public void twoInstancesSplitOneKey() {
        // The returned connect string is dropped; the call is only made so that it runs before any
        // sharding.
        ZkTestServer.connectString();
        String key = "job-" + UUID.randomUUID();
        ZkJobAutoSharding a = new ZkJobAutoSharding(), b = new ZkJobAutoSharding();
        // With no other instance registered under the key, the result is one shard with index 0.
        Sharding alone = a.autoSharding(key);
        assertEquals(1, alone.getTotal());
        assertEquals(0, alone.getIndex());
        // b joins before a asks again, so a's second call already sees both nodes.
        Sharding sb = b.autoSharding(key), sa = a.autoSharding(key);
        assertEquals(2, sa.getTotal());
        assertEquals(2, sb.getTotal());
        // The two indexes are 0 and 1 in some order; their sum is 1 whichever instance got which.
        assertEquals(1, sa.getIndex() + sb.getIndex());
    }

    /** Indexes follow the order in which instances joined; a lost node is made again. */
    @Test
    public void indexesFollowJoinOrderAndLostNodeComesBack() {
        ZkTestServer.connectString();
        String key = "job-" + UUID.randomUUID();
        ZkJobAutoSharding[] jobs = new ZkJobAutoSharding[12];
        for (int i = 0; i < jobs.length; i++) {
            jobs[i] = new ZkJobAutoSharding();
            // Each call registers the instance, so registration order matches array order 0 to 11.
            jobs[i].autoSharding(key);
        }
        for (int i = 0; i < jobs.length; i++) {
            // All twelve have joined by now, and each instance's index equals its position in the
            // join order.
            assertEquals(i, jobs[i].autoSharding(key).getIndex());
        }
        // as when its session expires
        Object first = ReflectionTestUtils.getField(jobs[0], "path");
        // The node is named by the instance's private path field and lives under
        // "/ZkJobAutoSharding_" plus the key.
        ZkUtil.getZkClientInstance().delete("/ZkJobAutoSharding_" + key + "/" + first);
        // jobs[0] registers again, and its new node sorts after the other eleven: the total stays
        // 12 and its index becomes 11.
        Sharding s = jobs[0].autoSharding(key);
        assertEquals(12, s.getTotal());
        assertEquals(11, s.getIndex());
    }

    /** ZkUtil's shared client is made on first use; here that first use meets a closed port. */
    @Test
    public void unreachableZooKeeperGivesOneShard() throws Exception {
        // The shared client is kept so that it can be restored once the test ends.
        Object shared = ReflectionTestUtils.getField(ZkUtil.class, "instance");
        String connect = System.getProperty("zk.connect");
        // Binding port 0 takes a free port, and closing the socket leaves that port with nothing
        // listening.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("zk.connect", "127.0.0.1:" + closed.getLocalPort());
        }
        System.setProperty("zk.connectionTimeout", "500");
        // Clearing the field makes ZkUtil build a new client from the properties set above on its
        // next use.
        ReflectionTestUtils.setField(ZkUtil.class, "instance", null);
        try {
            Sharding s = new ZkJobAutoSharding().autoSharding("job");
            assertEquals(1, s.getTotal());
            assertEquals(0, s.getIndex());
        } finally {
            System.clearProperty("zk.connectionTimeout");
            if (connect != null) {
                System.setProperty("zk.connect", connect);
            } else {
                System.clearProperty("zk.connect");
            }
            ReflectionTestUtils.setField(ZkUtil.class, "instance", shared);
        }
    }
}
