package com.calvatro.project.component.cache;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.redisson.api.RedissonClient;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class RedissonClientBuilderTest {

    /** Builds the client and checks it can write and read a value. */
    private static void talks(RedissonClientBuilder builder) {
        RedissonClient client = builder.build();
        try {
            String key = "builder-" + UUID.randomUUID();
            client.getBucket(key).set("v");
            // getAndDelete checks the value and removes the key in one call, so the server keeps
            // nothing.
            assertEquals("v", client.getBucket(key).getAndDelete());
        } finally {
            client.shutdown();
        }
    }

    @Test
    public void buildsSingleServerClients() {
        talks(new RedissonClientBuilder().server("127.0.0.1"));
        talks(new RedissonClientBuilder().server("127.0.0.1:6379").password(""));
        // Read back by reflection: a list builds a cluster client, which this Redis refuses only after retries.
        RedissonClientBuilder list = new RedissonClientBuilder().server("a:7000, b").server("c", 1);
        assertEquals(Arrays.asList("redis://a:7000", "redis://b:6379", "redis://c:1"),
                ReflectionTestUtils.getField(list, "servers"));
    }

    @Test
    public void readsPoolsFromXml() throws Exception {
        int port;
        // Binding port 0 lets the OS choose a free port, which is released before redis-server
        // binds it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // --save "" and --appendonly no stop the server from writing persistence files.
        Process redis = new ProcessBuilder("redis-server", "--bind", "127.0.0.1", "--port", "" + port,
                "--requirepass", "secret", "--save", "", "--appendonly", "no").start();
        File xml = File.createTempFile("redis", ".xml");
        try {
            Files.write(xml.toPath(), ("<redis><pool name=\"local\"><server host=\"127.0.0.1\" port=\"6379\"/></pool>"
                    + "<pool name=\"admin\"/><pool name=\"secured\" password=\"secret\">"
                    + "<server host=\"127.0.0.1\" port=\"" + port + "\"/></pool></redis>").getBytes("UTF-8"));
            String path = xml.getAbsolutePath();
            talks(RedissonClientBuilder.fromOccXml("local", path));
            // No servers listed: RedisAdmin's list for the pool.
            talks(RedissonClientBuilder.fromOccXml("admin", path));
            // start returns before the server listens, so this waits up to 50 × 100 ms, or 5 s,
            // for a connection to succeed.
            for (int i = 0; i < 50; i++) {
                try (Socket up = new Socket("127.0.0.1", port)) {
                    break;
                } catch (Exception notYet) {
                    Thread.sleep(100);
                }
            }
            talks(RedissonClientBuilder.fromOccXml("secured", path));
            // Both an unknown pool name and a missing file must throw a RuntimeException.
            for (String[] bad : new String[][] { { "none", path }, { "local", path + ".missing" } }) {
                try {
                    RedissonClientBuilder.fromOccXml(bad[0], bad[1]);
                    fail();
                } catch (RuntimeException expected) {
                }
            }
        } finally {
            // The server process and the temporary file are removed even when a check fails.
            redis.destroy();
            xml.delete();
        }
    }
}
