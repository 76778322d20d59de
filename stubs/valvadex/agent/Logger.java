// Stand-in for the valvadex agent, not the agent: its log, written to standard error.
package valvadex.agent;

public class Logger {
	public static void println(String id, Throwable t) {
		System.err.println("[valvadex] " + id + ": " + t);
	}
}
