// Stand-in for the valvadex agent, not the agent: a method's step, named by a METHOD hash.
package valvadex.lang.step;

public class MethodStepX extends Step {
	public int elapsed;
	public String exception;
}
