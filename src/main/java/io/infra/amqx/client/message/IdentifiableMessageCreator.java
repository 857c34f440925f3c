/*
 * Adds one fixed message-id property to every message that a subclass builds.
 */
package io.infra.amqx.client.message;

import io.infra.amqx.client.record.header.RecordHeaders;

import java.util.UUID;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.springframework.jms.core.MessageCreator;

public abstract class IdentifiableMessageCreator implements MessageCreator{

	private String messageId;
	
    /**
     * The id is drawn once for each creator, so repeated createMessage calls stamp the same value,
     * and getMessageId can be read before or after sending.
     */
    public IdentifiableMessageCreator() {
    	this.messageId = UUID.randomUUID().toString();
    }
    
	@Override
	public Message createMessage(Session session) throws JMSException {
		Message message = this.createIdentifiableMessage(session);
		message.setStringProperty(RecordHeaders.SYSPROP_MESSAGE_ID.getValue(), this.messageId);
		return message;
	}

	public abstract Message createIdentifiableMessage(Session session) throws JMSException;
	
	public String getMessageId() {
		return messageId;
	}

}
