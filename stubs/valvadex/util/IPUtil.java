// Stand-in for the valvadex agent, not the agent.
package valvadex.util;

public class IPUtil {
	/**
	 * The four bytes of a dotted IPv4 address; four zero bytes for anything else.
	 */
	public static byte[] toBytes(String ip) {
		byte[] bytes = new byte[4];
		String[] parts = ip == null ? new String[0] : ip.split("\\.", -1);
		if (parts.length != 4) {
			return bytes;
		}
		try {
			for (int i = 0; i < 4; i++) {
				int part = Integer.parseInt(parts[i]);
				if (part < 0 || part > 255) {
					return new byte[4];
				}
				bytes[i] = (byte) part;
			}
		} catch (NumberFormatException e) {
			return new byte[4];
		}
		return bytes;
	}
}
