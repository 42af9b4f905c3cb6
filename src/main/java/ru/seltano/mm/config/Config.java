package ru.seltano.mm.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import ru.seltano.mm.Storage;

/**
 * Settings read from a properties file of the library's folder (mmconfig.txt). Keys: type (IP/TCP,
 * RS/COM or PPP), terminal (host:port; over PPP only the port counts), tid, InitTimeout and
 * PostOperTimeout (pause in seconds before the next request after a login or another request),
 * ReOpen. A missing file gives the defaults alone.
 */
public class Config extends Properties {
	static final Properties DEFAULTS = new Properties();

	static {
		DEFAULTS.setProperty("type", "PPP");
		DEFAULTS.setProperty("terminal", "0.0.0.0:17002");
	}

	public Config(Boolean external, String name) throws IOException {
		super(DEFAULTS);
		File file = Storage.externalFile(null, Boolean.TRUE.equals(external), name);
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				load(in);
			}
		}
	}
}
