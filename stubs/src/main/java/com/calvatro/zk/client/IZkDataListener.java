package com.calvatro.zk.client;

/**
 * Stand-in for the maker's data listener: 101tec's {@link org.I0Itec.zkclient.IZkDataListener},
 * so it can be passed to the inherited {@code subscribeDataChanges}.
 */
public interface IZkDataListener extends org.I0Itec.zkclient.IZkDataListener {
}
