package com.calvatro.project.component.sharding;

import com.calvatro.soa.common.util.ZkUtil;
import com.calvatro.util.net.IPUtils;
import com.calvatro.zk.client.ZkClient;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance registers an ephemeral sequential child under a per-key parent, and its position
 * among the children becomes its index. The node name is kept in path, so later calls reuse it.
 */
public class ZkJobAutoSharding implements IJobAutoSharding {
    private Logger logger = LoggerFactory.getLogger(getClass());

    private static final String SEPARATOR = "/";

    private static final String PARENT_PATH = "ZkJobAutoSharding_";
    private static final String PREFIX = "sharding_";

    private String ip;
    private String path;

    @Override
    public Sharding autoSharding(String key) {
        try {
            // For key "job" this gives "/ZkJobAutoSharding_job".
            String parentPath = concatPath(getParentPath(key));
            checkAndCreateParentPath(parentPath);

            ZkClient client = getZkClient();

            // Gives "/ZkJobAutoSharding_job/sharding_"; the server appends a sequence number to
            // the node name.
            String shardingPath = concatPath(getParentPath(key), PREFIX);

            // Created once per instance, and again once it is gone. The node is ephemeral, so it
            // goes away when the session ends and that instance drops out of the count.
            if (path == null || !client.exists(parentPath + SEPARATOR + path)) {
                path = client.createEphemeralSequential(shardingPath, getLocalIp());    // 临时顺序节点，值为本机ip
                if (path != null) {
                    path = path.substring(path.lastIndexOf(SEPARATOR) + 1);             // 只保留节点名
                }
            }


            // Children are bare node names, which is why path was trimmed to the name. Sorted, they
            // are in creation order, so every instance sees the same order.
            List<String> children = client.getChildren(parentPath);

            if (children != null && children.size() > 0) {
                Collections.sort(children);
                return new Sharding(children.size(), children.indexOf(path));
            }

        } catch (Exception e) {
            logger.error("An exception occurred on autoSharding by key : " + key, e);

        }
        // Any exception, or no children, falls back to one shard at index 0, so this instance
        // takes all the work.
        return new Sharding(1, 0);
    }

    /**
     * concatPath("a", "b") gives "/a/b"; every part gets a leading separator.
     */
    private String concatPath(String... path) {
        StringBuilder buff = new StringBuilder();
        for (String p : path) {
            buff.append(SEPARATOR);
            buff.append(p);
        }


        return buff.toString();
    }

    private ZkClient getZkClient() {
        return ZkUtil.getZkClientInstance();
    }
    /**
     * The parent is persistent so it outlives the ephemeral children beneath it.
     */
    private void checkAndCreateParentPath(String parentPath) {
        if (!getZkClient().exists(parentPath)) {
            getZkClient().createPersistent(parentPath);
        }
    }

    private String getParentPath(String key) {
        return PARENT_PATH + key;
    }

    /**
     * The local IP is looked up once and then cached.
     */
    private String getLocalIp() {
        if (ip == null) {
            ip = IPUtils.getAnyLocalIP();
        }
        return ip;
    }
}
