/*
 * Holds the tracing switches for RabbitMQ and Spring Rabbit messaging as static flags read from
 * the agent configuration. The static initializer loads every flag once when the class is first
 * used. It then registers config() with ConfObserver under the plugin title, so the same reload
 * runs whenever that observer calls it. Code reading the flags sees plain static fields, so a
 * reload shows up on its next read.
 */
package valvadex.spring.rabbitmq;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class WeaveConf {
	public static String weaving_plugin_title = "weaving@spring-rabbitmq";
	/**
	 * These initial values match the defaults passed in config().
	 */
	public static boolean trace_rabbit_enabled = true;
	public static boolean trace_rabbit_header_enabled = false;

	public static boolean trace_spring_rabbit_enabled = true;
	/**
	 * The configuration key is spelled exactly like the field, so renaming either one stops
	 * existing settings from applying.
	 */
	public static boolean trace_spring_rabbit_step_mesthod_enabled = true;
	public static boolean trace_spring_rabbit_step_message_enabled = false;
	public static boolean trace_spring_rabbit_step_message_listener_enabled = false;
	public static boolean trace_spring_rabbit_step_message_delivery_enabled = false;
	public static boolean trace_spring_rabbit_step_message_beautify_enabled = true;
	public static boolean trace_spring_rabbit_publish_properties_enabled = false;
	public static boolean trace_spring_rabbit_publish_body_enabled = false;
	public static boolean trace_spring_rabbit_consume_properties_enabled = false;
	public static boolean trace_spring_rabbit_consume_body_enabled = false;

	static {
		// Loads before registering the observer so the flags reflect the configuration from first
		// use.
		config();
		ConfObserver.add(weaving_plugin_title, new Runnable() {
			@Override
			public void run() {
				config();
			}
		});
	}

	/**
	 * Reads each key from the shared Configure instance, passing the same default as the field's
	 * initializer.
	 */
	protected static void config() {
		Configure conf = Configure.getInstance();
		trace_rabbit_enabled = conf.getBoolean("trace_rabbit_enabled", true);
		trace_rabbit_header_enabled = conf.getBoolean("trace_rabbit_header_enabled", false);

		trace_spring_rabbit_enabled = conf.getBoolean("trace_spring_rabbit_enabled", true);
		trace_spring_rabbit_step_mesthod_enabled = conf.getBoolean("trace_spring_rabbit_step_mesthod_enabled", true);
		trace_spring_rabbit_step_message_enabled = conf.getBoolean("trace_spring_rabbit_step_message_enabled", false);
		trace_spring_rabbit_step_message_listener_enabled = conf.getBoolean("trace_spring_rabbit_step_message_listener_enabled", false);
		trace_spring_rabbit_step_message_delivery_enabled = conf.getBoolean("trace_spring_rabbit_step_message_delivery_enabled", false);
		trace_spring_rabbit_step_message_beautify_enabled = conf.getBoolean("trace_spring_rabbit_step_message_beautify_enabled", true);
		trace_spring_rabbit_publish_properties_enabled = conf.getBoolean("trace_spring_rabbit_publish_properties_enabled", false);
		trace_spring_rabbit_publish_body_enabled = conf.getBoolean("trace_spring_rabbit_publish_body_enabled", false);
		trace_spring_rabbit_consume_properties_enabled = conf.getBoolean("trace_spring_rabbit_consume_properties_enabled", false);
		trace_spring_rabbit_consume_body_enabled = conf.getBoolean("trace_spring_rabbit_consume_body_enabled", false);
	}
}
