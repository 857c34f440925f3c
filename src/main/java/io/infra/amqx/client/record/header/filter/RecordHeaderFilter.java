package io.infra.amqx.client.record.header.filter;

public interface RecordHeaderFilter {

    public boolean whetherToInsert(String key);

    /**
     * Decides whether a header key is read back out of a record.
     */
    public boolean whetherToExtract(String key, boolean userDefined);
}
