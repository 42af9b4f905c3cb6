package ru.seltano.mm.service;

import java.io.IOException;
import java.util.Properties;
import java.util.Queue;

/**
 * Creates the library's objects. The properties override mmconfig.txt; "UsbManager" (and
 * "UsbList") go to the USB links.
 */
public class MMFactory {

	/** Raw access: every message goes to the watchdog (with the tag) and into the queue. */
	public Payment getInstance(Watchdog watchdog, Queue<String> queue, Object tag, Properties config) throws IOException {
		return new TerminalLink(watchdog, queue, tag, config);
	}

	/** The operations. */
	public Lazy getInstance(Properties config) throws IOException {
		return new PaymentService(config);
	}
}
