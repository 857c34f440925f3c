/*
 * Checks MappingJackson2MessageConverter against a real in-memory ActiveMQ broker. Each test
 * builds messages with toMessage, sends them through one shared queue and reads them back with
 * fromMessage. The assertions pin down how record headers map to JMS properties, which system
 * headers show after receipt, how the requested body type is resolved, and how a
 * RecordHeaderFilter narrows what is written and read.
 */
package io.infra.amqx.client.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.infra.amqx.client.record.Record;
import io.infra.amqx.client.record.header.RecordHeaders;
import io.infra.amqx.client.record.header.filter.RecordHeaderFilter;
import io.infra.amqx.client.record.header.filter.SimpleRecordHeaderFilter;

import java.util.Collections;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MappingJackson2MessageConverterTest {

	/**
	 * Public fields and the implicit no-arg constructor let Jackson write and read the body
	 * without accessors.
	 */
	public static class Greeting {
		public String text;
		public int count;
	}

	private static BrokerService broker;
	private static Connection connection;
	private static Session session;
	private static MessageProducer producer;
	private static MessageConsumer consumer;

	/**
	 * This is an instance field, so under JUnit's default per-method lifecycle the filters that
	 * headerFilters sets do not carry into the other tests.
	 */
	private final MappingJackson2MessageConverter converter = new MappingJackson2MessageConverter();

	@BeforeAll
	static void startBroker() throws Exception {
		// The broker starts at once inside this JVM. With create=false the client connects to this
		// broker and does not spin up a second one.
		broker = BrokerFactory.createBroker("broker:()/converter?persistent=false&useJmx=false", true);
		connection = new ActiveMQConnectionFactory("vm://converter?create=false").createConnection();
		connection.start();
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		Queue queue = session.createQueue("converter.test");
		producer = session.createProducer(queue);
		consumer = session.createConsumer(queue);
	}

	@AfterAll
	static void stopBroker() throws Exception {
		connection.close();
		broker.stop();
	}

	private static Message sendAndReceive(Message message) throws JMSException {
		producer.send(message);
		// Producer and consumer share one queue, so each call must send exactly one message and
		// take it straight back; if nothing arrives within 5000 ms, receive returns null.
		return consumer.receive(5000);
	}

	private static Record<Greeting> greetingRecord() {
		Greeting greeting = new Greeting();
		greeting.text = "hello";
		greeting.count = 3;
		Record<Greeting> record = new Record<>();
		record.setBody(greeting);
		record.addHeader("tenant", "acme");
		record.addHeader("trace", "t-1");
		return record;
	}

	@Test
	void recordRoundTripsThroughBroker() throws JMSException {
		Record<?> received = converter.fromMessage(sendAndReceive(converter.toMessage(greetingRecord(), session)), Greeting.class);

		Greeting body = (Greeting) received.getBody();
		assertEquals("hello", body.text);
		assertEquals(3, body.count);
		assertEquals("acme", received.getHeader("tenant"));
		assertEquals("t-1", received.getHeader("trace"));
		// User headers come back under their plain names; the USR_ prefix used on the wire is
		// stripped.
		assertFalse(received.getHeaders().containsKey("USR_tenant"));
		assertEquals("io.infra.test.amqx-client-test", received.getHeader(RecordHeaders.SYSPROP_SYSTEM_GA.getValue()));
		assertNotNull(received.getHeader(RecordHeaders.SYSPROP_MESSAGE_ID.getValue()));
		// The redelivered flag comes back as a Boolean false, and the default filter hides the
		// data type header.
		assertEquals(false, received.getHeader(RecordHeaders.JMSPROP_REDELIVERED.getValue()));
		assertFalse(received.getHeaders().containsKey(RecordHeaders.SYSPROP_DATA_TYPE.getValue()));

		// Sending the received record again turns its redelivered header into an ordinary user
		// property, written as the string "false" under the USR_ prefix.
		Message resent = converter.toMessage(received, session);
		assertEquals("false", resent.getStringProperty("USR_" + RecordHeaders.JMSPROP_REDELIVERED.getValue()));
	}

	@Test
	void bodyTypeRules() throws JMSException {
		Message unknownType = converter.toMessage(greetingRecord(), session);
		// A type name that cannot be loaded falls back to the class the caller asks for.
		unknownType.setStringProperty(RecordHeaders.SYSPROP_DATA_TYPE.getValue(), "io.infra.NoSuchType");
		assertTrue(converter.fromMessage(sendAndReceive(unknownType), Greeting.class).getBody() instanceof Greeting);

		Message notAssignable = converter.toMessage(greetingRecord(), session);
		// Greeting cannot be assigned to Map, so the requested Map wins and the JSON is read as a
		// map.
		Object asMap = converter.fromMessage(sendAndReceive(notAssignable), Map.class).getBody();
		assertEquals("hello", ((Map<?, ?>) asMap).get("text"));

		// With no requested type the body is still read, but only as a generic map.
		Object untrusted = converter.fromMessage(sendAndReceive(converter.toMessage(greetingRecord(), session)), null).getBody();
		assertEquals("hello", ((Map<?, ?>) untrusted).get("text"));

		// An empty record writes no data type property and reads back with a null body.
		Message noBody = converter.toMessage(new Record<>(), session);
		assertNull(noBody.getStringProperty(RecordHeaders.SYSPROP_DATA_TYPE.getValue()));
		assertNull(converter.fromMessage(sendAndReceive(noBody), Greeting.class).getBody());
	}

	@Test
	void headerFilters() throws JMSException {
		SimpleRecordHeaderFilter exposeTypeOnly = new SimpleRecordHeaderFilter();
		// When only the data type header is exposed, it shows after receipt while the message id
		// and redelivered headers stay hidden; user headers pass through regardless.
		exposeTypeOnly.setExposedSysProps(Collections.singletonList(RecordHeaders.SYSPROP_DATA_TYPE.getValue()));
		converter.setRecordHeaderFilter(exposeTypeOnly);
		Record<?> received = converter.fromMessage(sendAndReceive(converter.toMessage(greetingRecord(), session)), null);
		assertEquals(Greeting.class.getName(), received.getHeader(RecordHeaders.SYSPROP_DATA_TYPE.getValue()));
		assertFalse(received.getHeaders().containsKey(RecordHeaders.SYSPROP_MESSAGE_ID.getValue()));
		assertFalse(received.getHeaders().containsKey(RecordHeaders.JMSPROP_REDELIVERED.getValue()));
		assertEquals("acme", received.getHeader("tenant"));

		// whetherToInsert decides which user headers reach the message: trace is dropped while
		// tenant is still written as USR_tenant.
		converter.setRecordHeaderFilter(new RecordHeaderFilter() {
			@Override
			public boolean whetherToInsert(String key) {
				return !"trace".equals(key);
			}

			@Override
			public boolean whetherToExtract(String key, boolean userDefined) {
				return userDefined;
			}
		});
		Message message = converter.toMessage(greetingRecord(), session);
		assertNull(message.getStringProperty("USR_trace"));
		assertEquals("acme", message.getStringProperty("USR_tenant"));
	}
}
