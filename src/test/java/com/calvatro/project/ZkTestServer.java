package com.calvatro.project;

import org.apache.curator.test.TestingServer;

/**
 * One in-process ZooKeeper per test JVM, started on first use; ZkUtil reaches it through zk.connect.
 */
public final class ZkTestServer {

    private static TestingServer server;

    private ZkTestServer() {
    }

    public static synchronized String connectString() {
        if (server == null) {
            try {
                server = new TestingServer();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("zk.connect", server.getConnectString());
        }
        return server.getConnectString();
    }
}
