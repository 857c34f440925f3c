package io.infra.amqx.client.record.header.filter;

public interface RecordHeaderFilter {

    public boolean whetherToInsert(String key);

    /**
     * Decides whether a message property or JMS header is read out of a message into a record.
     */
    public boolean whetherToExtract(String key, boolean userDefined);
}
