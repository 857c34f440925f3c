/*
 * Holds a message body of type T together with a mutable map of named headers.
 */
package io.infra.amqx.client.record;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a message keeping user defined headers and user body.
 *
 * @param <T> Body class
 */
public class Record<T> {

	private Map<String, Object> header;
	private T body;
	
	public Record() {
		header = new HashMap<>();
	}

	/**
	 * A repeated key replaces the earlier value.
	 */
	public void addHeader(String k, Object v) {
		this.header.put(k, v);
	}
	
	public Object getHeader(String k) {
		return this.header.get(k);
	}
	
	/**
	 * Callers get a read-only view that still shows later addHeader calls.
	 */
	public Map<String, Object> getHeaders() {
		return Collections.unmodifiableMap(header);
	}
	
	@Override
	public String toString() {
		return "Record(header="+header+", body="+getBody()+")";
	}

	public T getBody() {
		return body;
	}

	public void setBody(T body) {
		this.body = body;
	}
	
}
