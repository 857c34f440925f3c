/*
 * Exercises SimpleAmqProducer against an embedded ActiveMQ broker reached through one shared
 * JmsTemplate. One test checks that convertAndSend returns the id the received record carries and
 * applies the post-processor. The other checks that send and execute with no destination reach the
 * template's default destination in order.
 */
package io.infra.amqx.client.producer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.infra.amqx.client.converter.MappingJackson2MessageConverter;
import io.infra.amqx.client.record.Record;
import io.infra.amqx.client.record.header.RecordHeaders;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jms.core.JmsTemplate;

class SimpleAmqProducerTest {

	private static BrokerService broker;
	private static JmsTemplate jmsTemplate;

	private final MappingJackson2MessageConverter converter = new MappingJackson2MessageConverter();
	/**
	 * Built from the static jmsTemplate when JUnit creates each test instance, which happens after
	 * startBroker has run; without that order the producer would hold null.
	 */
	private final SimpleAmqProducer producer = new SimpleAmqProducer(jmsTemplate, converter);

	@BeforeAll
	static void startBroker() throws Exception {
		broker = BrokerFactory.createBroker("broker:()/producer?persistent=false&useJmx=false", true);
		jmsTemplate = new JmsTemplate(new ActiveMQConnectionFactory("vm://producer?create=false"));
		jmsTemplate.setReceiveTimeout(5000);
		// Calls to send and execute that name no destination go to this queue.
		jmsTemplate.setDefaultDestinationName("producer.default");
	}

	@AfterAll
	static void stopBroker() throws Exception {
		broker.stop();
	}

	@Test
	void convertAndSendReturnsTheIdTheMessageCarries() throws JMSException {
		Record<String> record = new Record<>();
		record.setBody("order 42");
		record.addHeader("tenant", "acme");
		// The post-processor runs on the converted message before it is sent, so the correlation
		// id shows up on what the queue delivers.
		String id = producer.convertAndSend("producer.queue", record, message -> {
			message.setJMSCorrelationID("corr-1");
			return message;
		});

		Message message = jmsTemplate.receive("producer.queue");
		Record<?> received = converter.fromMessage(message, null);
		assertEquals(id, received.getHeader(RecordHeaders.SYSPROP_MESSAGE_ID.getValue()));
		assertEquals("order 42", received.getBody());
		assertEquals("acme", received.getHeader("tenant"));
		assertEquals("corr-1", message.getJMSCorrelationID());

		// A plain string is wrapped in a new Record and comes back as its body.
		producer.convertAndSend(new ActiveMQQueue("producer.plain"), "plain body");
		assertEquals("plain body", converter.fromMessage(jmsTemplate.receive("producer.plain"), null).getBody());
	}

	@Test
	void sendAndExecuteReachTheDefaultDestination() throws JMSException {
		producer.send(session -> session.createTextMessage("by creator"));
		assertEquals("done", producer.execute((session, messageProducer) -> {
			messageProducer.send(session.createTextMessage("by callback"));
			return "done";
		}));

		// Both messages sit on the default destination and are read back in the order they were
		// sent.
		assertEquals("by creator", ((TextMessage) jmsTemplate.receive()).getText());
		assertEquals("by callback", ((TextMessage) jmsTemplate.receive()).getText());
	}
}
