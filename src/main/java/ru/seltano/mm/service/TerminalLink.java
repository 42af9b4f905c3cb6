/*
 * Opens a fresh connection for each request and returns 9 when the exchange reaches a final
 * outcome, or 10 otherwise. execute reads the "terminal" host:port and the "type" setting, waits
 * out the pause left by the previous request, and picks the transport: serial over USB for RS or
 * COM, direct TCP for IP or TCP, and a PPP worker for anything else. Outcome.exchange delivers
 * each reply line to pass, which adds it to the queue and forwards it to the watchdog with a
 * rising counter. After the exchange armWait sets the pause for the next request. The worker and
 * the connection are then closed even when the exchange fails.
 */
package ru.seltano.mm.service;

import io.usb.ppp.PppLink;
import io.usb.ppp.PppSocket;
import io.usb.ppp.PppStatus;
import io.usb.serial.SerialConnection;

import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Properties;
import java.util.Queue;

import ru.seltano.mm.config.Config;
import ru.seltano.mm.connection.Connection;
import ru.seltano.mm.connection.TcpConnection;
import ru.seltano.mm.logger.Logger;
import ru.seltano.mm.logic.Channel;
import ru.seltano.mm.logic.MessageType;
import ru.seltano.mm.logic.Outcome;

public class TerminalLink implements Payment, Watchdog {
	public static int defaultTimeout = 5000;
	/**
	 * Count of live links, raised in the constructor and lowered in finalize, both under the class
	 * lock.
	 */
	static int instances;
	final Watchdog watchdog;
	final Queue<String> queue;
	final Object tag;
	final Properties config;
	int counter;
	/**
	 * Time before which the next execute sleeps. Starting at now means the first request does not
	 * wait.
	 */
	long waitTil;

	TerminalLink(Watchdog watchdog, Queue<String> queue, Object tag) throws IOException {
		this(watchdog, queue, tag, null);
	}

	TerminalLink(Watchdog watchdog, Queue<String> queue, Object tag, Properties overrides) throws IOException {
		this.watchdog = watchdog;
		this.queue = queue;
		this.tag = tag;

		counter = 0;
		waitTil = nowMillis();
		config = new Config(Boolean.TRUE, "mmconfig.txt");
		if (overrides != null) config.putAll(overrides);

		synchronized (TerminalLink.class) {
			++instances;
		}
	}

	static Channel connect(String terminal, Thread worker, Connection[] connection, Connection conn) throws IOException {
		// A missing terminal setting or a value without ":port" throws here, and execute then
		// returns 10.
		String[] arr = terminal.split(":");
		int port = Integer.parseInt(arr[1]);
		// A serial connection passed in is used as it is. Otherwise TCP is opened with a 5000 ms
		// timeout, or a PPP socket when a worker is running.
		if (conn == null) {
			if (worker == null) {
				conn = TcpConnection.open(new InetSocketAddress(arr[0], port), 5000);
			} else {
				// hand a new socket to the PPP worker and wait until it is connected
				PppSocket.Request request = new PppSocket.Request();
				PppSocket socket = new PppSocket();
				conn = socket;
				request.socket = socket;
				PppSocket.Endpoint endpoint = request.endpoint;
				endpoint.port = port;
				endpoint.address = 0;
				PppSocket.pending.add(request);
				long start = PppLink.now();
				// Polls every 10 ms and gives up after 10 s, returning null so the exchange is
				// skipped; the request is withdrawn and the socket left to the caller to close.
				while (!request.socket.connected) {
					PppLink.sleep(10);
					if (PppLink.elapsed(start) >= 10000L) {
						Logger.e("MM", "PPP expire timeout to connect");
						PppSocket.pending.remove(request);
						connection[0] = conn;
						return null;
					}
				}
			}
		}
		connection[0] = conn;
		return new Channel(conn);
	}

	@Override
	public String GetLastExtAddress() {
		return PppStatus.lastExtAddress;
	}

	@Override
	public void TestSaleCard(String saleCard) {
	}

	long nowMillis() {
		return PppLink.now();
	}

	void armWait(MessageType request) {
		long seconds;
		String key;
		switch (request) {
			case R:
				seconds = 3L;
				key = "InitTimeout";
				break;
			default:
				seconds = 10;
				key = "PostOperTimeout";
		}

		try {
			// A missing, blank or non-numeric setting keeps the default (3 s after a login, 10 s
			// otherwise). Example: PostOperTimeout "4" makes the next request wait 4000 ms.
			seconds = Long.valueOf(config.getProperty(key, ""));
		} catch (NumberFormatException e) {
		}
		waitTil = nowMillis() + 1000 * seconds;

		Logger.v("MM", "waitSet: " + seconds);
	}

	public synchronized boolean send(String req) throws Exception {
		// Maps the result codes of execute to a boolean: only 9 counts as success.
		return execute(req) == 9;
	}

	void sleepRemaining() {
		long remaining = waitTil - nowMillis();
		// A pause longer than 10 s is skipped entirely rather than shortened, and a pause already
		// over is skipped too.
		if (remaining > 0 && remaining <= 10000) {
			Logger.i("MM", "waitFor: " + remaining / 1000);
			SystemClock.sleep(remaining);
		}
	}

	@Override
	public synchronized int execute(String req) throws Exception {
		try {
			int result = 9;
			Outcome res = Outcome.Err;

			// Requests starting with "30" reload the stored settings over the current config,
			// replacing any keys that the file also holds.
			if (req.startsWith("30")) {
				config.putAll(new Config(Boolean.TRUE, "mmconfig.txt"));
			}

			String terminal = config.getProperty("terminal");
			String type = config.getProperty("type", "PPP");

			PppLink.Worker worker = null;
			SerialConnection serial = null;

			sleepRemaining();

			if (type.equalsIgnoreCase("RS") || type.equalsIgnoreCase("COM")) {
				Logger.i("MM", "Device type: RS-COM");
				serial = new SerialConnection((UsbManager) config.get("UsbManager"), (Collection) config.get("UsbList"), config);
			} else {
				if (type.equalsIgnoreCase("IP") || type.equalsIgnoreCase("TCP")) {
					Logger.i("MM", "Device type: " + type);
				} else {
					Logger.i("MM", "Device type: PPP-default");
					worker = PppLink.start((UsbManager) config.get("UsbManager"), (Collection) config.get("UsbList"), config);
				}
			}

			// When the serial port fails to open, nothing is exchanged and the outcome stays Err,
			// giving 10.
			if (serial == null || serial.open()) {
				Logger.i("MM", "Connecting: " + terminal);
				Connection[] cc = new Connection[]{null};
				try {
					Channel channel = connect(terminal, worker, cc, serial);
					Logger.i("MM", "Request: " + req);

					if (channel != null) {
						res = Outcome.exchange(req, channel, this);
					}

					Logger.i("MM", "Worked: " + res);

					// The pause is armed even when no channel was obtained.
					armWait(MessageType.fromRequest(req));
				} finally {
					// The worker is stopped and joined before the connection is closed. The
					// connection is also closed after a PPP connect timeout, because connect
					// stores it before returning null.
					if (worker != null) {
						worker.shutdown();
						worker.join();
					}
					if (cc[0] != null) cc[0].close();
				}
			}

			if (res != Outcome.Final) result = 10;
			return result;
		} catch (Exception e) {
			Logger.e("MM", "EXECEX: " + e.getClass().getName() + " " + e.getMessage());
			return 10;
		}
	}

	@Override
	public void finalize() {
		synchronized (TerminalLink.class) {
			--instances;
		}
	}

	@Override
	public synchronized void pass(Object tag, int id, String data) {
		Logger.i("MM", "Response: " + data);
		if (queue != null)
			queue.add(data);
		// Passed on in this thread, in order: the operation reads the journal as soon as the
		// exchange returns, so a response handed to a thread of its own could come too late.
		if (watchdog != null)
			watchdog.pass(tag, ++counter, data);
	}
}
