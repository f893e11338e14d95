/*
 * Collects Redis server addresses and an optional password, then builds a Redisson client:
 * single-server mode for one address, cluster mode for several. fromOccXml reads an XML file,
 * takes the named pool configuration and passes it to fromConfig. fromConfig uses the
 * configuration's host-to-port map, or asks RedisAdmin for server strings when that map is empty.
 * Checked failures while loading are rethrown as runtime exceptions.
 */
package com.calvatro.project.component.cache;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.calvatro.common.oredis.client.RedisAdmin;
import com.calvatro.common.oredis.client.conf.RedisConfig;
import com.calvatro.common.oredis.client.conf.RedisPoolConfig;
import com.calvatro.common.utils.CacheConfigUtil;
import com.calvatro.util.exception.ExceptionUtils;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.BaseConfig;
import org.redisson.config.Config;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class RedissonClientBuilder {
    private static final int DEFAULT_PORT = 6379;
    private List<String> servers = Lists.newArrayList();
    private String password;

    public static RedissonClientBuilder fromOccXml(String pool, String xmlPath) {
        // try-with-resources closes the stream even when parsing throws.
        try (InputStream is = CacheConfigUtil.parsePathToStream(xmlPath)) {
            return fromConfig(RedisConfig.parseXmlConfig(is).getPoolConfig(pool));
        } catch (Exception e) {
            throw ExceptionUtils.wrap2Runtime(e);
        }
    }

    public static RedissonClientBuilder fromConfig(RedisPoolConfig config) {
        RedissonClientBuilder builder = new RedissonClientBuilder();
        if (config.getServers().isEmpty()) {
            String[] servers = RedisAdmin.getServers(config);
            for (String server : servers) {
                builder.server(server);
            }
        } else {
            for (Map.Entry<String, Integer> entry : config.getServers().entrySet()) {
                builder.server(entry.getKey(), entry.getValue());
            }
        }
        builder.password(config.getPassword());
        return builder;
    }

    public RedissonClientBuilder server(String server) {
        Assert.notNull(server, "Parameter server is required");
        for (String s: Splitter.on(",").trimResults().split(server)) {
            int idx = s.indexOf(":");
            if (idx != -1) {
                server(s.substring(0, idx), Integer.parseInt(s.substring(idx + 1)));
            } else {
                server(s, DEFAULT_PORT);
            }
        }
        return this;
    }

    public RedissonClientBuilder server(String server, int port) {
        Assert.notNull(server, "Parameter server is required");
        servers.add("redis://" + server + ":" + port);
        return this;
    }

    public RedissonClientBuilder password(String password) {
        this.password = password;
        return this;
    }

    public RedissonClient build() {
        Config config = new Config();
        // With no servers added, neither branch below runs.
        BaseConfig<?> serverConfig = null;
        if (servers.size() == 1) {
            serverConfig = config.useSingleServer().setAddress(servers.get(0));
        } else if (servers.size() > 1) {
            serverConfig = config.useClusterServers().addNodeAddress(servers.toArray(new String[0]));
        }
        // A null or whitespace-only password leaves the client without authentication.
        if (StringUtils.hasText(password)) {
            serverConfig.setPassword(password);
        }
        return Redisson.create(config);
    }
}
