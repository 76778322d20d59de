// Stand-in for the valvadex agent, not the agent: what runs after the configuration is read again.
package valvadex.lang.conf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import valvadex.agent.Logger;

public class ConfObserver {
	private static final Map<String, Runnable> observers = new ConcurrentHashMap<String, Runnable>();

	public static void add(String title, Runnable observer) {
		observers.put(title, observer);
	}

	public static void run() {
		for (Map.Entry<String, Runnable> e : observers.entrySet()) {
			try {
				e.getValue().run();
			} catch (Throwable t) {
				Logger.println(e.getKey(), t);
			}
		}
	}
}
