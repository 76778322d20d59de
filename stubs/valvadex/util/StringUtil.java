// Stand-in for the valvadex agent, not the agent.
package valvadex.util;

public class StringUtil {
	/**
	 * Cuts the text to its first max characters.
	 */
	public static String limiting(String text, int max) {
		return text == null || text.length() <= max ? text : text.substring(0, max);
	}
}
