package io.infra.amqx.client.converter;

import io.infra.amqx.client.record.Record;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.springframework.jms.support.converter.MessageConversionException;

/**
 * Like Spring's MessageConverter but works on Records, so headers travel with the body. Reading
 * takes the expected body class.
 */
public interface ClassAwareMessageConverter{

	/**
	 * Convert a Record to a Message.
	 */
	Message toMessage(final Record record, Session session) throws JMSException, MessageConversionException;

	/**
	 * Convert from a Message to a Record.
	 */
	Record fromMessage(Message message, Class targetClass) throws JMSException, MessageConversionException;

}
