package io.infra.amqx.client.converter;

import io.infra.amqx.client.record.Record;
import io.infra.amqx.client.record.header.RecordHeaders;
import io.infra.amqx.client.record.header.filter.RecordHeaderFilter;
import io.infra.amqx.client.record.header.filter.SimpleRecordHeaderFilter;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.jms.JMSException;
import javax.jms.Message;

import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.jms.support.converter.MessageConversionException;
import org.springframework.util.ClassUtils;

/**
 * Base for converters that copy Record headers to and from JMS message properties and store the
 * body's class name, so the receiver can pick a body type. It gets a class loader from the Spring
 * container to resolve that name.
 */
public abstract class AbstractClassAwareMessageConverter implements ClassAwareMessageConverter, BeanClassLoaderAware {

	private RecordHeaderFilter recordHeaderFilter;
	
	/**
	 * Added to each user header name on send and stripped on receive, so user headers can be told
	 * apart from system and JMS properties.
	 */
	private String userDefinedHeadersPrefix = RecordHeaders.PREFIX_USER_DEFINED.getValue();
	private String typePropertyName = RecordHeaders.SYSPROP_DATA_TYPE.getValue();
	
	/** Defined by {@link BeanClassLoaderAware} */
	private ClassLoader beanClassLoader;
	
	public AbstractClassAwareMessageConverter() {
		// Set default Record header filter
		setRecordHeaderFilter(new SimpleRecordHeaderFilter());
	}
	
	/**
	 * Populates a Message with properties from an Record object,
	 * including message type id, message id, system group/app id and user defined headers. 
	 */
	protected void insertHeaders(Record record, Message message) throws JMSException {
        Map<String, Object> headers = record.getHeaders();
        for (Map.Entry<String, Object> e : headers.entrySet()) {
            // Headers the filter rejects are dropped, not written without the prefix. Values are
            // sent as strings, and a null value stays null.
            if (recordHeaderFilter.whetherToInsert(e.getKey())) {
                message.setStringProperty(userDefinedHeadersPrefix + e.getKey(), Objects.toString(e.getValue(), null));
            }
        }

        // A fresh UUID on every call, so converting the same Record twice gives two different
        // message ids.
        setMessageIdOnMessage(message);
        setSystemGaOnMessage(message);
        
        // With no body, no type property is written. getTypeForMessage then returns null, so the
        // receiver reads no body.
        if (record.getBody() != null) {
        	setTypeIdOnMessage(record.getBody(), message);
        }
    }
	
	protected void setSystemGaOnMessage(Message message) throws JMSException {
		message.setStringProperty(RecordHeaders.SYSPROP_SYSTEM_GA.getValue(), 
				io.infra.amqx.client.config.System.get().getGroupId()+"."
				+io.infra.amqx.client.config.System.get().getAppId());
	}
	
	protected void setMessageIdOnMessage(Message message) throws JMSException {
		message.setStringProperty(RecordHeaders.SYSPROP_MESSAGE_ID.getValue(), 
				UUID.randomUUID().toString());
	}
	
	protected void setTypeIdOnMessage(Object object, Message message) throws JMSException {
		message.setStringProperty(typePropertyName, object.getClass().getName());
	}
	
	/**
	 * Extract user defined headers, JMS defined headers etc. from a Message object
	 * to an Record object.
	 */
	protected void extractHeaders(Message message, Record record) throws JMSException {
		Enumeration<String> e = message.getPropertyNames();
        while (e.hasMoreElements()) {
        	String propertyName = e.nextElement();
        	// Must be determined before filtering, 
        	// otherwise we won't know if it's a user defined header!
        	boolean userDefined = propertyName.startsWith(userDefinedHeadersPrefix);
        	if (recordHeaderFilter.whetherToExtract(propertyName, userDefined)) {
        		// We want to set exactly the way sender has wrote to the message
	        	// So MUST remove prefix
	            record.addHeader(
	            		userDefined ? 
	            				propertyName.substring(userDefinedHeadersPrefix.length()) : propertyName, 
	            	    message.getStringProperty(propertyName));
        	}
        }
        
        // Runs after the properties are copied, so a JMS header whose key equals a property name
        // replaces that value in the Record.
        extractJmsHeaders(message, record);
	}
	
	protected void extractJmsHeaders(Message message, Record record) throws JMSException {
		Map<String, Object> m = extractJmsHeadersToMap(message);
    	// Filter out them
        for (Map.Entry<String, Object> e : m.entrySet()) {
            if (recordHeaderFilter.whetherToExtract(e.getKey(), false)) {
                record.addHeader(e.getKey(), e.getValue());
            }
        }
	}
	
	/**
	 * Extracts the JMS headers from the given Message and returns a Map containing those headers:
	 * {@link RecordHeaders#JMSPROP_CORRELATION_ID}, {@link RecordHeaders#JMSPROP_CORRELATION_ID_AS_BYTES}
	 * and more.
	 */
	protected Map<String, Object> extractJmsHeadersToMap(Message message) throws JMSException {
		// Several getters may return null, such as an absent correlation id or reply-to. Primitive
		// values are boxed.
		Map<String, Object> m = new HashMap<>();
    	m.put(RecordHeaders.JMSPROP_CORRELATION_ID.getValue(), message.getJMSCorrelationID());
    	m.put(RecordHeaders.JMSPROP_CORRELATION_ID_AS_BYTES.getValue(), message.getJMSCorrelationIDAsBytes());
    	m.put(RecordHeaders.JMSPROP_DELIVERY_MODE.getValue(), message.getJMSDeliveryMode());
    	m.put(RecordHeaders.JMSPROP_DESTINATION.getValue(), message.getJMSDestination());
    	m.put(RecordHeaders.JMSPROP_EXPIRATION.getValue(), message.getJMSExpiration());
    	m.put(RecordHeaders.JMSPROP_MESSAGE_ID.getValue(), message.getJMSMessageID());
    	m.put(RecordHeaders.JMSPROP_PRIORITY.getValue(), message.getJMSPriority());
    	m.put(RecordHeaders.JMSPROP_REDELIVERED.getValue(), message.getJMSRedelivered());
    	m.put(RecordHeaders.JMSPROP_REPLY_TO.getValue(), message.getJMSReplyTo());
    	m.put(RecordHeaders.JMSPROP_TIMESTAMP.getValue(), message.getJMSTimestamp());
    	m.put(RecordHeaders.JMSPROP_TYPE.getValue(), message.getJMSType());
    	
    	return m;
	}
	
	/**
	 * Returns null when the message has no type property. Otherwise it returns the named class if
	 * that class loads and is a subtype of targetClass, and targetClass in every other case. E.g.
	 * with target Number, type java.lang.Integer gives Integer, while java.lang.String gives
	 * Number.
	 */
	protected Class getTypeForMessage(Message message, Class targetClass) throws JMSException {
		String type = message.getStringProperty(this.typePropertyName);
		if (type == null) {
			return null;
		}
		if (targetClass == null) {
			// The sender's type is not trusted without a target class: the body is read as a plain Object
			return Object.class;
		}
		try {
			Class<?> typeClass;
			try {
				// With a null beanClassLoader, ClassUtils falls back to its default class loader.
				typeClass = ClassUtils.forName(type, this.beanClassLoader);
			}
			catch (ClassNotFoundException e) {
				typeClass = targetClass;
			}
			if (!targetClass.isAssignableFrom(typeClass)) {
				typeClass = targetClass;
			}
			return typeClass;
		}
		catch (Throwable ex) {
			throw new MessageConversionException("Failed to resolve type [" + type + "]", ex);
		}
	}

	public RecordHeaderFilter getRecordHeaderFilter() {
		return recordHeaderFilter;
	}

	public void setRecordHeaderFilter(RecordHeaderFilter recordHeaderFilter) {
		this.recordHeaderFilter = recordHeaderFilter;
	}

	@Override
	public void setBeanClassLoader(ClassLoader beanClassLoader) {
		this.beanClassLoader = beanClassLoader;
	}

}
