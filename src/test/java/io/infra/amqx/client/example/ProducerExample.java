/*
 * Wires a SimpleAmqProducer to a JmsTemplate on an embedded, non-persistent ActiveMQ broker. It
 * sends one record with a user header to a queue, reads it back through the same converter and
 * prints the returned id and the received record. The finally block stops the broker even if
 * sending fails.
 */
package io.infra.amqx.client.example;

import io.infra.amqx.client.converter.MappingJackson2MessageConverter;
import io.infra.amqx.client.producer.SimpleAmqProducer;
import io.infra.amqx.client.record.Record;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerFactory;
import org.apache.activemq.broker.BrokerService;
import org.springframework.jms.core.JmsTemplate;

/**
 * Sends a Record through an in-process ActiveMQ broker and reads it back.
 */
public class ProducerExample {

	public static void main(String[] args) throws Exception {
		BrokerService broker = BrokerFactory.createBroker("broker:()/example?persistent=false&useJmx=false", true);
		try {
			JmsTemplate jmsTemplate = new JmsTemplate(new ActiveMQConnectionFactory("vm://example?create=false"));
			// Bounds receive, so an empty queue yields null after 5000 ms instead of blocking
			// forever.
			jmsTemplate.setReceiveTimeout(5000);
			MappingJackson2MessageConverter converter = new MappingJackson2MessageConverter();
			SimpleAmqProducer producer = new SimpleAmqProducer(jmsTemplate, converter);

			Record<String> record = new Record<>();
			record.setBody("Hello from amqx-client");
			record.addHeader("tenant", "acme");
			String id = producer.convertAndSend("example.queue", record);

			Record<?> received = converter.fromMessage(jmsTemplate.receive("example.queue"), null);
			System.out.println("Sent message id: " + id);
			System.out.println("Received: " + received);
		} finally {
			broker.stop();
		}
	}
}
