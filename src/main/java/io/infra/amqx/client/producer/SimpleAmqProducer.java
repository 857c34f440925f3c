/*
 * Sends records over JMS through a Spring JmsTemplate and returns an id for each message sent. The
 * execute and send overloads hand straight to the template. Each convertAndSend overload leads to
 * one of three forms that take a MessagePostProcessor, passing null when none is given. Each of
 * those three builds a fresh IdentifiableMessageCreator around the record, sends it, then reads
 * the id from that same creator, so one creator serves exactly one send.
 */
package io.infra.amqx.client.producer;

import io.infra.amqx.client.converter.ClassAwareMessageConverter;
import io.infra.amqx.client.message.IdentifiableMessageCreator;
import io.infra.amqx.client.record.Record;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.springframework.jms.JmsException;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;
import org.springframework.jms.core.MessagePostProcessor;
import org.springframework.jms.core.ProducerCallback;

/**
 * {@link AmqProducer} on Spring's {@link JmsTemplate}: messages are made from {@link Record}s by a
 * {@link ClassAwareMessageConverter} and carry the id that convertAndSend returns.
 */
public class SimpleAmqProducer implements AmqProducer {

	/**
	 * Does all the JMS work; calls that name no destination fall back on the template's default
	 * destination.
	 */
	private final JmsTemplate jmsTemplate;
	/**
	 * Turns the record into the JMS message inside the session that the template opens.
	 */
	private final ClassAwareMessageConverter messageConverter;

	public SimpleAmqProducer(JmsTemplate jmsTemplate, ClassAwareMessageConverter messageConverter) {
		this.jmsTemplate = jmsTemplate;
		this.messageConverter = messageConverter;
	}

	@Override
	public <T> T execute(ProducerCallback<T> action) throws JmsException {
		return jmsTemplate.execute(action);
	}

	@Override
	public <T> T execute(Destination destination, ProducerCallback<T> action) throws JmsException {
		return jmsTemplate.execute(destination, action);
	}

	@Override
	public <T> T execute(String destinationName, ProducerCallback<T> action) throws JmsException {
		return jmsTemplate.execute(destinationName, action);
	}

	@Override
	public void send(MessageCreator messageCreator) throws JmsException {
		jmsTemplate.send(messageCreator);
	}

	@Override
	public void send(Destination destination, MessageCreator messageCreator) throws JmsException {
		jmsTemplate.send(destination, messageCreator);
	}

	@Override
	public void send(String destinationName, MessageCreator messageCreator) throws JmsException {
		jmsTemplate.send(destinationName, messageCreator);
	}

	@Override
	public String convertAndSend(Object message) throws JmsException {
		// A null post-processor means the message goes out exactly as the converter built it.
		return convertAndSend(message, null);
	}

	@Override
	public String convertAndSend(Destination destination, Object message) throws JmsException {
		return convertAndSend(destination, message, null);
	}

	@Override
	public String convertAndSend(String destinationName, Object message) throws JmsException {
		return convertAndSend(destinationName, message, null);
	}

	@Override
	public String convertAndSend(Object message, MessagePostProcessor messagePostProcessor) throws JmsException {
		IdentifiableMessageCreator messageCreator = createMessageCreator(message, messagePostProcessor);
		send(messageCreator);
		// The id is read only after send returns; SimpleAmqProducerTest expects it to match the
		// message-id header that the received record carries.
		return messageCreator.getMessageId();
	}

	@Override
	public String convertAndSend(Destination destination, Object message,
			MessagePostProcessor messagePostProcessor) throws JmsException {
		IdentifiableMessageCreator messageCreator = createMessageCreator(message, messagePostProcessor);
		send(destination, messageCreator);
		return messageCreator.getMessageId();
	}

	@Override
	public String convertAndSend(String destinationName, Object message,
			MessagePostProcessor messagePostProcessor) throws JmsException {
		IdentifiableMessageCreator messageCreator = createMessageCreator(message, messagePostProcessor);
		send(destinationName, messageCreator);
		return messageCreator.getMessageId();
	}

	/**
	 * Makes the creator of the message: a {@link Record} is converted as it is; any other object becomes the body of a new Record.
	 */
	private IdentifiableMessageCreator createMessageCreator(Object message,
			final MessagePostProcessor messagePostProcessor) {
		final Record record;
		// A null message fails instanceof, so it becomes a Record with a null body.
		if (message instanceof Record) {
			record = (Record) message;
		} else {
			record = new Record<>();
			record.setBody(message);
		}
		return new IdentifiableMessageCreator() {
			@Override
			public Message createIdentifiableMessage(Session session) throws JMSException {
				// Runs each time the template asks for the message, with the template's session,
				// so the captured record is converted at send time, not when the creator is made.
				Message jmsMessage = messageConverter.toMessage(record, session);
				// The post-processor's return value, not jmsMessage, is what this method hands
				// back, so a processor that returns a new message replaces the converted one.
				return messagePostProcessor != null ? messagePostProcessor.postProcessMessage(jmsMessage) : jmsMessage;
			}
		};
	}

}
