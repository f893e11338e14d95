/*
 * Implements the topic contract over Redisson topics, prefixing every topic with the namespace
 * read once from OccPropertiesLoaderUtils at construction.
 */
package com.calvatro.project.component.mq;

import com.calvatro.swift.occ.client.spring.OccPropertiesLoaderUtils;

import java.util.function.Consumer;

import org.redisson.api.RedissonClient;

public class  SimpleMessageManager implements MessageManager {

	private RedissonClient redissonClient;
	
	private String namespace;

	public SimpleMessageManager(RedissonClient redissonClient) {
		this.redissonClient = redissonClient;
		this.namespace = OccPropertiesLoaderUtils.getNamespace();
	}
	
	@Override
	public <M> void subscribe(String topic, Class<M> messageType, Consumer<M> messageConsumer) {
		// The Redisson listener's channel argument is dropped; only the message, typed by
		// messageType, reaches the consumer.
		redissonClient.getTopic(getTopic(topic)).addListener(messageType, (c, m) -> messageConsumer.accept(m));
	}

	@Override
	public void publish(String topic, Object message) {
		redissonClient.getTopic(getTopic(topic)).publish(message);
	}

	private String getTopic(String topic) {
		// With namespace "prod" and topic "cache" the channel is "prod_cache"; a null namespace
		// leaves the topic unchanged.
		return namespace != null ? namespace + "_" + topic : topic;
	}

}
