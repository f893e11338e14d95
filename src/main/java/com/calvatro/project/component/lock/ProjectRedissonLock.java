/*
 * A distributed lock that maps each key to the Redisson lock named by the configured namespace,
 * "_" and the key, so different namespaces do not share locks.
 */
package com.calvatro.project.component.lock;

import com.calvatro.swift.occ.client.spring.OccPropertiesLoaderUtils;

import java.util.concurrent.locks.Lock;

import org.redisson.api.RedissonClient;

public class ProjectRedissonLock extends AbstractProjectLock {

    private RedissonClient client;

    private String namespace;

    public ProjectRedissonLock(RedissonClient client) {
        this.client = client;
        this.namespace = OccPropertiesLoaderUtils.getNamespace();
        if (this.namespace == null) {
            // With no namespace the name is "_" plus the key; for example, "_order".
            this.namespace = "";
        }
    }

    @Override
    protected Lock createLock(String key) {
        return client.getLock(getLockKey(key));
    }

    @Override
    public boolean isDistributed() {
        return true;
    }

    private String getLockKey(String key) {
        return this.namespace + "_" + key;
    }
}
