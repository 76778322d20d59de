// Stand-in for the valvadex agent, not the agent: a step of text, named by a MESSAGE hash.
package valvadex.lang.step;

public class MessageStep extends Step {
	public String desc;
}
