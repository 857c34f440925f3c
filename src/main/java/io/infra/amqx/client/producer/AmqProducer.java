/*
 * Declares the operations of a producer client, each overloaded for an implicit destination, a
 * Destination object or a destination name. execute runs a ProducerCallback, send builds the
 * message with a MessageCreator, and convertAndSend converts a plain object, optionally through a
 * MessagePostProcessor.
 */
package io.infra.amqx.client.producer;

import io.infra.amqx.client.common.Client;

import javax.jms.Destination;

import org.springframework.jms.JmsException;
import org.springframework.jms.core.MessageCreator;
import org.springframework.jms.core.MessagePostProcessor;
import org.springframework.jms.core.ProducerCallback;

public interface AmqProducer extends Client{

	<T> T execute(ProducerCallback<T> action) throws JmsException;
	<T> T execute(Destination destination, ProducerCallback<T> action) throws JmsException;
	<T> T execute(String destinationName, ProducerCallback<T> action) throws JmsException;
	
	/**
	 * An IdentifiableMessageCreator passed here exposes through getMessageId the id it stamped.
	 */
	void send(MessageCreator messageCreator) throws JmsException;
	void send(Destination destination, MessageCreator messageCreator) throws JmsException;
	void send(String destinationName, MessageCreator messageCreator) throws JmsException;
	
	/**
	 * Unlike send, these return a String; this interface does not fix what it holds.
	 */
	String convertAndSend(Object message) throws JmsException;
	String convertAndSend(Destination destination, Object message)
			throws JmsException;
	String convertAndSend(String destinationName, Object message)
			throws JmsException;
	String convertAndSend(Object message, MessagePostProcessor messagePostProcessor)
			throws JmsException;
	String convertAndSend(Destination destination, Object message,
			MessagePostProcessor messagePostProcessor) throws JmsException;
	String convertAndSend(String destinationName, Object message,
			MessagePostProcessor messagePostProcessor) throws JmsException;
}
