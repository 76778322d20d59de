// Stand-in for the valvadex agent, not the agent.
package valvadex.agent.api.trace;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;

public class TxMessage {
	/**
	 * Adds a message step to the context, named by the title's text.
	 */
	public static void trace(TraceContext ctx, String title, String desc) {
		MessageStep step = new MessageStep();
		step.hash = HashUtil.hash(title);
		DataTextAgent.MESSAGE.add(step.hash, title);
		step.start_time = ctx.getElapsedTime();
		step.desc = desc;
		ctx.profile.add(step);
	}
}
