// Stand-in for the valvadex agent's API, not the agent: where the agent merges a woven method,
// these calls stand for the original body. Here the host hands that body in through original.
package valvadex.agent.api.weaving;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.concurrent.Callable;

public class OriginMethod {
	/**
	 * The original body that the next woven call on this thread runs; none runs while it is empty.
	 */
	public static final ThreadLocal<Callable<?>> original = new ThreadLocal<Callable<?>>();

	public static void call() {
		try {
			callException();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new UndeclaredThrowableException(e);
		}
	}

	public static void callException() throws Exception {
		Callable<?> body = original.get();
		if (body != null) {
			body.call();
		}
	}
}
