// Stand-in for the valvadex agent, not the agent: the header names that carry the multi-trace ids.
package valvadex.agent.conf;

public class ConfMTrace {
	public static final String _trace_mtrace_poid_key = "valvadex-mtrace-poid";
	public static final String _trace_mtrace_spec_key1 = "valvadex-mtrace-spec1";
	public static final String _trace_mtrace_caller_key = "valvadex-mtrace-caller";
}
