/*
 * Checks that WeaveConf's static switches follow Configure.reload. A temporary file is named
 * through the valvadex.config system property, read, rewritten and read again. The shared setting
 * is restored in finally so later tests read their own configuration.
 */
package valvadex.spring.rabbitmq;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvadex.agent.Configure;

class WeaveConfTest {

	@Test
	void switchesComeFromTheConfigurationAndFollowItsChanges(@TempDir Path dir) throws Exception {
		// Kept so that finally can point the other tests back at their configuration file.
		String shared = System.getProperty("valvadex.config");
		Path file = dir.resolve("valvadex.conf");
		try {
			Files.write(file, ("trace_rabbit_enabled=false\ntrace_spring_rabbit_step_message_enabled=true\n"
					+ "trace_spring_rabbit_step_message_listener_enabled=true\n"
					+ "trace_spring_rabbit_step_message_delivery_enabled=true\n").getBytes(StandardCharsets.UTF_8));
			System.setProperty("valvadex.config", file.toString());
			Configure.getInstance().reload();
			assertFalse(WeaveConf.trace_rabbit_enabled);
			assertTrue(WeaveConf.trace_spring_rabbit_step_message_enabled);
			assertTrue(WeaveConf.trace_spring_rabbit_step_message_listener_enabled);
			assertTrue(WeaveConf.trace_spring_rabbit_step_message_delivery_enabled);
			// Missing from the file: headers are not traced.
			assertFalse(WeaveConf.trace_rabbit_header_enabled);

			// The rewrite drops every earlier key, so those switches fall back to their defaults:
			// trace_rabbit_enabled true, and the step-message switches false, as the assertions
			// show.
			Files.write(file, "trace_rabbit_header_enabled=true\n".getBytes(StandardCharsets.UTF_8));
			Configure.getInstance().reload();
			assertTrue(WeaveConf.trace_rabbit_enabled);
			assertFalse(WeaveConf.trace_spring_rabbit_step_message_enabled);
			assertFalse(WeaveConf.trace_spring_rabbit_step_message_listener_enabled);
			assertTrue(WeaveConf.trace_rabbit_header_enabled);
		} finally {
			System.setProperty("valvadex.config", shared);
			Configure.getInstance().reload();
		}
	}
}
