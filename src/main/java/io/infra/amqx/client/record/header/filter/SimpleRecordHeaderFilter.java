/*
 * Allows every header key on insert, but on extract passes only user-defined properties or keys in
 * an exposed system-property list, which the constructor seeds with three RecordHeaders values.
 */
package io.infra.amqx.client.record.header.filter;

import io.infra.amqx.client.record.header.RecordHeaders;

import java.util.ArrayList;
import java.util.List;

public class SimpleRecordHeaderFilter implements RecordHeaderFilter {

    private List<String> exposedSysProps = new ArrayList<>();

    public SimpleRecordHeaderFilter() {
        exposedSysProps.add(RecordHeaders.SYSPROP_SYSTEM_GA.getValue());
        exposedSysProps.add(RecordHeaders.SYSPROP_MESSAGE_ID.getValue());
        exposedSysProps.add(RecordHeaders.JMSPROP_REDELIVERED.getValue());
    }

    @Override
    public boolean whetherToInsert(final String key) {
        return true;
    }

    @Override
    public boolean whetherToExtract(final String key, final boolean userDefined) {
        return exposedSysProps.contains(key) || userDefined;
    }

    /**
     * Replaces the default list entirely rather than adding to it; the given list itself is kept,
     * not copied.
     */
    public void setExposedSysProps(final List<String> exposedSysProps) {
        this.exposedSysProps = exposedSysProps;
    }
}
