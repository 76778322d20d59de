// Stand-in for the valvadex agent, not the agent: its trace settings that this plug-in reads.
package valvadex.agent.conf;

import java.util.HashSet;
import java.util.Set;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class ConfTrace {
	/**
	 * The comma-separated keys of trace_http_header_ignore_keys, whose values are never recorded.
	 */
	public static KeySet trace_http_header_ignore_keys;

	static {
		config();
		ConfObserver.add("ConfTrace", new Runnable() {
			@Override
			public void run() {
				config();
			}
		});
	}

	static void config() {
		trace_http_header_ignore_keys = new KeySet(Configure.getInstance().getValue("trace_http_header_ignore_keys", ""));
	}

	public static class KeySet {
		private final Set<String> keys = new HashSet<String>();

		KeySet(String commaSeparated) {
			for (String key : commaSeparated.split(",")) {
				if (key.trim().length() > 0) {
					keys.add(key.trim());
				}
			}
		}

		public boolean hasKey(String key) {
			return keys.contains(key);
		}
	}
}
