// Stand-in for the valvadex agent, not the agent: starts and ends transactions; an ended one is
// printed to standard out, as the agent would send it.
package valvadex.agent.api.trace;

import java.util.concurrent.atomic.AtomicLong;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.Step;

public class TxTrace {
	private static final AtomicLong lastTxid = new AtomicLong();

	public static TraceContext startTx(String serviceName) {
		TraceContext ctx = new TraceContext();
		ctx.txid = lastTxid.incrementAndGet();
		ctx.serviceName = serviceName;
		TraceContextManager.register(ctx);
		TraceContextManager.attach(ctx);
		return ctx;
	}

	public static void endTx(TraceContext ctx, Throwable error) {
		if (error != null) {
			ctx.error = error;
		}
		TraceContextManager.unregister(ctx);
		TraceContextManager.detach();

		StringBuilder out = new StringBuilder();
		out.append("txid=").append(ctx.txid).append(" service=").append(ctx.serviceName)
				.append(" elapsed=").append(ctx.getElapsedTime()).append(" error=").append(ctx.error).append('\n');
		line(out, "callerPOID", ctx.callerPOID);
		line(out, "transferSPEC_URL1", ctx.transferSPEC_URL1);
		line(out, "transferMTID_CALLERTX", ctx.transferMTID_CALLERTX);
		line(out, "remoteAddr", ctx.remoteAddr);
		for (Step step : ctx.profile.steps) {
			out.append("  @").append(step.start_time).append(' ');
			if (step instanceof MethodStepX) {
				MethodStepX method = (MethodStepX) step;
				out.append(DataTextAgent.METHOD.get(step.hash)).append(" elapsed=").append(method.elapsed);
				if (method.exception != null) {
					out.append(" exception=").append(method.exception);
				}
				out.append('\n');
			} else {
				String desc = ((MessageStep) step).desc;
				out.append(DataTextAgent.MESSAGE.get(step.hash)).append('\n');
				if (desc != null) {
					for (String descLine : desc.split("\n")) {
						out.append("      ").append(descLine).append('\n');
					}
				}
			}
		}
		System.out.print(out);
	}

	private static void line(StringBuilder out, String name, String value) {
		if (value != null) {
			out.append("  ").append(name).append('=').append(value).append('\n');
		}
	}
}
