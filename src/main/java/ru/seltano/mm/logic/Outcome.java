package ru.seltano.mm.logic;

import java.io.IOException;

import ru.seltano.mm.service.TerminalLink;
import ru.seltano.mm.service.Watchdog;

/**
 * How one exchange ended: Final when the terminal gave its last word on the request, Timeout when
 * it fell silent first, Err when no exchange took place.
 */
public enum Outcome {
	Err, Timeout, Final;

	/** Wait after the terminal said it is busy (card, PIN, host). */
	public static int busyTimeout = 60000;

	/**
	 * Sends the request and hands every message that comes back to the watchdog, until the one
	 * that ends the operation: the last print line, an error, "not found", "log in first", or the
	 * login answer to a login.
	 */
	public static Outcome exchange(String req, Channel channel, Watchdog w) throws IOException {
		MessageType sent = MessageType.fromRequest(req);
		channel.send(req);
		int timeout = TerminalLink.defaultTimeout;
		int id = 0;
		while (true) {
			String message = channel.receive(timeout);
			if (message == null)
				return Timeout;
			MessageType type = MessageType.fromResponse(message);
			w.pass(null, ++id, message);
			switch (type) {
				case PrLast:
				case Rubad:
				case RfnoRef:
				case RfnoLog:
					return Final;
				case Logok:
					if (sent == MessageType.R)
						return Final;
					timeout = TerminalLink.defaultTimeout;
					break;
				case Initial:
				case PinReq:
				case Online:
				case Hold:
				case Console:
					timeout = Math.max(busyTimeout, TerminalLink.defaultTimeout);
					break;
				default:
					timeout = TerminalLink.defaultTimeout;
			}
		}
	}
}
