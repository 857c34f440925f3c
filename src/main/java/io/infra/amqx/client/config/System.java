package io.infra.amqx.client.config;

/**
 * The sending system's identity, read from the JVM system properties
 * <code>amqx.groupId</code> and <code>amqx.appId</code> that the using application sets.
 */
public class System {

	private static final System INSTANCE = new System();

	/**
	 * Both properties are read once, when the class loads, so values set later are not seen; each
	 * is null when unset.
	 */
	private final String groupId = java.lang.System.getProperty("amqx.groupId");
	private final String appId = java.lang.System.getProperty("amqx.appId");

	private System() {
	}

	public static System get() {
		return INSTANCE;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getAppId() {
		return appId;
	}

}
