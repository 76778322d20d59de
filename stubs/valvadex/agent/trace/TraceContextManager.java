// Stand-in for the valvadex agent, not the agent: the open transactions, and each thread's own.
package valvadex.agent.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TraceContextManager {
	private static final ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();
	private static final Map<Long, TraceContext> open = new ConcurrentHashMap<Long, TraceContext>();

	public static TraceContext getLocalContext() {
		return local.get();
	}

	/**
	 * A transaction started and not yet ended, from any thread; null for any other txid.
	 */
	public static TraceContext getContext(long txid) {
		return open.get(txid);
	}

	public static void attach(TraceContext ctx) {
		local.set(ctx);
	}

	public static void detach() {
		local.remove();
	}

	public static void register(TraceContext ctx) {
		open.put(ctx.txid, ctx);
	}

	public static void unregister(TraceContext ctx) {
		open.remove(ctx.txid);
	}
}
