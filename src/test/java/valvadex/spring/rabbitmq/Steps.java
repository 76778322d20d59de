package valvadex.spring.rabbitmq;

import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;

/**
 * Reads a traced transaction's message steps in the tests.
 */
public class Steps {
	/**
	 * The description of the context's message step with this title; null when it has none.
	 */
	public static String desc(TraceContext ctx, String title) {
		for (Step step : ctx.profile.steps) {
			if (step instanceof MessageStep && step.hash == HashUtil.hash(title)) {
				return ((MessageStep) step).desc;
			}
		}
		return null;
	}
}
