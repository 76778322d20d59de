// Stand-in for the valvadex agent, not the agent.
package valvadex.io;

public class DataInputX {
	/**
	 * The big-endian int in the four bytes from offset.
	 */
	public static int toInt(byte[] buf, int offset) {
		return ((buf[offset] & 0xff) << 24) | ((buf[offset + 1] & 0xff) << 16) | ((buf[offset + 2] & 0xff) << 8)
				| (buf[offset + 3] & 0xff);
	}
}
