package com.calvatro.zk.client;

/**
 * Stand-in for the maker's child listener: 101tec's {@link org.I0Itec.zkclient.IZkChildListener},
 * so it can be passed to the inherited {@code subscribeChildChanges}.
 */
public interface IZkChildListener extends org.I0Itec.zkclient.IZkChildListener {
}
