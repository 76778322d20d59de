// Stand-in for the valvadex agent, not the agent: the text tables that steps name by hash.
package valvadex.agent.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataTextAgent {
	public static final DataTextAgent MESSAGE = new DataTextAgent();
	public static final DataTextAgent METHOD = new DataTextAgent();

	private final Map<Integer, String> texts = new ConcurrentHashMap<Integer, String>();

	public void add(int hash, String text) {
		texts.put(hash, text);
	}

	public String get(int hash) {
		return texts.get(hash);
	}
}
