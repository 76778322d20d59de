// Stand-in for the valvadex agent, not the agent: one step of a transaction's profile.
package valvadex.lang.step;

public abstract class Step {
	public int hash;
	public int start_time;
}
