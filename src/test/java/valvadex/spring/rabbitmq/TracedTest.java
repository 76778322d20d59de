package valvadex.spring.rabbitmq;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import valvadex.agent.Configure;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;

/**
 * The tests' shared start: the test configuration read afresh, and an original body that keeps the
 * context it runs in; each test leaves its thread with no context and no body.
 */
public abstract class TracedTest {
	/**
	 * A one-element array, so the lambdas that run as original bodies can write to it.
	 */
	protected final TraceContext[] seen = new TraceContext[1];

	@BeforeEach
	void originalSeesItsContext() {
		// Read afresh, so switches that an earlier test set directly take their configured values
		// again.
		Configure.getInstance().reload();
		OriginMethod.original.set(() -> seen[0] = TraceContextManager.getLocalContext());
	}

	@AfterEach
	void clear() {
		// Both thread locals are cleared, since the next test may run on the same thread.
		TraceContextManager.detach();
		OriginMethod.original.remove();
	}

	/**
	 * The description of the context's message step with this title; null when it has none.
	 */
	protected static String desc(TraceContext ctx, String title) {
		for (Step step : ctx.profile.steps) {
			// Matches by the title's hash and returns the first such step.
			if (step instanceof MessageStep && step.hash == HashUtil.hash(title)) {
				return ((MessageStep) step).desc;
			}
		}
		return null;
	}
}
