package com.calvatro.common.oredis.client.conf;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the maker's Redis settings, read from a plain XML file:
 * <pre>
 * &lt;redis&gt;
 *   &lt;pool name="default" password="optional"&gt;
 *     &lt;server host="127.0.0.1" port="6379"/&gt;
 *   &lt;/pool&gt;
 * &lt;/redis&gt;
 * </pre>
 */
public class RedisConfig {

	private final Map<String, RedisPoolConfig> pools = new HashMap<>();

	public static RedisConfig parseXmlConfig(InputStream in) throws Exception {
		RedisConfig config = new RedisConfig();
		NodeList poolNodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
				.getDocumentElement().getElementsByTagName("pool");
		for (int i = 0; i < poolNodes.getLength(); i++) {
			Element pool = (Element) poolNodes.item(i);
			RedisPoolConfig poolConfig = new RedisPoolConfig();
			poolConfig.password = pool.getAttribute("password");
			NodeList servers = pool.getElementsByTagName("server");
			for (int j = 0; j < servers.getLength(); j++) {
				Element server = (Element) servers.item(j);
				poolConfig.getServers().put(server.getAttribute("host"), Integer.valueOf(server.getAttribute("port")));
			}
			config.pools.put(pool.getAttribute("name"), poolConfig);
		}
		return config;
	}

	/** @throws IllegalArgumentException when no pool has that name */
	public RedisPoolConfig getPoolConfig(String name) {
		RedisPoolConfig pool = pools.get(name);
		if (pool == null) {
			throw new IllegalArgumentException("No redis pool named " + name);
		}
		return pool;
	}
}
