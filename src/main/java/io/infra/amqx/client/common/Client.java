package io.infra.amqx.client.common;

/**
 * Marks the library's client APIs, such as the producer.
 */
public interface Client {

}
