// Stand-in for the valvadex agent, not the agent: its configuration, a properties file at the
// system property valvadex.config (valvadex.conf in the working directory by default).
package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import valvadex.lang.conf.ConfObserver;

public class Configure {
	private static Configure instance;
	private volatile Properties properties = new Properties();

	public static synchronized Configure getInstance() {
		if (instance == null) {
			instance = new Configure();
			instance.load();
		}
		return instance;
	}

	/**
	 * Reads the file again, then runs the observers so that each takes the new values. A missing
	 * file leaves every default.
	 */
	public synchronized void reload() {
		load();
		ConfObserver.run();
	}

	private void load() {
		Properties next = new Properties();
		File file = new File(System.getProperty("valvadex.config", "valvadex.conf"));
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				next.load(in);
			} catch (IOException e) {
				Logger.println("Configure", e);
			}
		}
		properties = next;
	}

	public String getValue(String key, String def) {
		String value = properties.getProperty(key);
		return value == null ? def : value.trim();
	}

	public boolean getBoolean(String key, boolean def) {
		String value = getValue(key, null);
		return value == null ? def : Boolean.parseBoolean(value);
	}
}
