// Stand-in for the valvadex agent, not the agent: one transaction being traced.
package valvadex.agent.trace;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.Step;

public class TraceContext {
	public long txid;
	public String serviceName;
	public long startTime = System.currentTimeMillis();
	public int method_count;
	public int method_time;
	public String remoteAddr;
	public int remoteIp;
	public Throwable error;
	public String callerPOID;
	public String transferSPEC_URL1;
	public String transferMTID_CALLERTX;
	public final Profile profile = new Profile();

	/**
	 * Milliseconds since the transaction started.
	 */
	public int getElapsedTime() {
		return (int) (System.currentTimeMillis() - startTime);
	}

	public void handleMethodErrorStack(Throwable t) {
		error = t;
	}

	public void setCallerPOID(String value) {
		callerPOID = value;
	}

	public void setTransferSPEC_URL1(String value) {
		transferSPEC_URL1 = value;
	}

	public void setTransferMTID_CALLERTX(String value) {
		transferMTID_CALLERTX = value;
	}

	/**
	 * Every step in the order it was added, and the stack of method steps still open.
	 */
	public static class Profile {
		public final List<Step> steps = new ArrayList<Step>();
		public final Deque<MethodStepX> open = new ArrayDeque<MethodStepX>();

		public synchronized void add(Step step) {
			steps.add(step);
		}

		public synchronized void push(MethodStepX step) {
			steps.add(step);
			open.push(step);
		}

		public synchronized void pop(MethodStepX step) {
			open.remove(step);
		}
	}
}
