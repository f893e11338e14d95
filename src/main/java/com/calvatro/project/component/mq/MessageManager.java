/*
 * Topic publish/subscribe contract: consumers subscribe per topic and message type, and publishers
 * send any object.
 */
package com.calvatro.project.component.mq;

import java.util.function.Consumer;

public interface MessageManager {

	<M> void subscribe(String topic, Class<M> messageType, Consumer<M> messageConsumer);

	void publish(String topic, Object message);

}
