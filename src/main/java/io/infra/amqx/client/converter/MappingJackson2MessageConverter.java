/*
 * Converts a Record to and from a JMS BytesMessage that carries the body as JSON. Sending
 * serializes the body with Jackson in the configured encoding, then lets the inherited
 * insertHeaders set the message properties. Receiving resolves the sender's type property to a
 * Jackson JavaType, reads the body into that type, and lets extractHeaders copy the properties
 * back onto the Record.
 */
package io.infra.amqx.client.converter;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.infra.amqx.client.record.Record;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.springframework.jms.support.converter.MessageConversionException;

public class MappingJackson2MessageConverter extends AbstractClassAwareMessageConverter {

	public static final String DEFAULT_ENCODING = "UTF-8";
	
	private ObjectMapper objectMapper = new ObjectMapper();
	/**
	 * The same encoding is used to write bytes on send and to decode them on receive, so sender
	 * and receiver must agree on it.
	 */
	private String encoding = DEFAULT_ENCODING;

	public Message toMessage(final Record record, Session session) throws JMSException, MessageConversionException {
		try {
			return this.mapToBytesMessage(record, session, this.objectMapper);
		}
		catch (IOException ex) {
			throw new MessageConversionException("Could not map JSON object [" + record + "]", ex);
		}
	}

	public Record fromMessage(Message message, Class targetClass) throws JMSException, MessageConversionException {
		try {
			JavaType targetJavaType = this.getJavaTypeForMessage(message, targetClass);
			return convertToObject(message, targetJavaType);
		}
		catch (IOException ex) {
			throw new MessageConversionException("Failed to convert JSON message content", ex);
		}
	}
	
	/**
	 * Writes Record Object information (header and body) to the BytesMessage 
	 */
	protected BytesMessage mapToBytesMessage(Record record, Session session, ObjectMapper objectMapper) 
	throws JMSException, IOException {
		BytesMessage message = session.createBytesMessage();
		// With a null body no bytes are written and insertHeaders sets no type property, so the
		// receiving fromMessage gets a null JavaType and also leaves the body null.
		if (record.getBody() != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
			OutputStreamWriter writer = new OutputStreamWriter(bos, this.encoding);
			objectMapper.writeValue(writer, record.getBody());
			message.writeBytes(bos.toByteArray());
		}
		this.insertHeaders(record, message);
		return message;
	}
	
	protected Record convertFromBytesMessage(BytesMessage message, JavaType targetJavaType) 
	throws JMSException, IOException {
		try {
			Record record = new Record<>();
			if (targetJavaType != null) {
				byte[] bytes = new byte[(int) message.getBodyLength()];
				message.readBytes(bytes);
				String body = new String(bytes, this.encoding);
				record.setBody(objectMapper.readValue(body, targetJavaType));
			}
			this.extractHeaders(message, record);
			return record;
		}
		catch (UnsupportedEncodingException ex) {
			throw new MessageConversionException("Cannot convert bytes to String", ex);
		}
	}
	
	private Record convertToObject(Message message, JavaType targetJavaType) throws JMSException, IOException {
		// The cast expects a BytesMessage like the ones toMessage creates; any other Message type
		// fails here with a ClassCastException.
		return convertFromBytesMessage((BytesMessage) message, targetJavaType);
	}

	/**
	 * The class from getTypeForMessage is the sender's class when it loads and is a subtype of
	 * targetClass, and targetClass otherwise. For example, a type property naming an unloadable
	 * class with targetClass Foo yields Foo.
	 */
	private JavaType getJavaTypeForMessage(Message message, Class targetClass) throws JMSException {
		Class typeClass = super.getTypeForMessage(message, targetClass);
		JavaType javaType = null;
		if (typeClass != null) {
			javaType = this.objectMapper.getTypeFactory().constructType(typeClass);
		}
		return javaType;
	}
	
}
