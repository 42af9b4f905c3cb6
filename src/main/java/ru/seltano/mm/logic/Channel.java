package ru.seltano.mm.logic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import ru.seltano.mm.connection.Connection;
import ru.seltano.mm.logger.Logger;

/**
 * Sends and receives whole messages on a connection. Sockets carry the bare messages; a serial
 * line wraps each in ENQ/ACK, DLE STX body DLE ETX LRC (XOR of the body), ACK, EOT.
 */
public class Channel {
	public static final Charset CHARSET = Charset.forName("windows-1251");
	static final int ENQ = 0x05, ACK = 0x06, DLE = 0x10, STX = 0x02, ETX = 0x03, EOT = 0x04, NAK = 0x15;
	/** Wait for each handshake byte and for the rest of a started message. */
	static final int STEP_TIMEOUT = 3000;
	static final int TRIES = 3;

	final Connection conn;
	final InputStream in;
	final OutputStream out;

	public Channel(Connection conn) throws IOException {
		this.conn = conn;
		in = conn.getInputStream();
		out = conn.getOutputStream();
	}

	public void send(String message) throws IOException {
		byte[] body = message.getBytes(CHARSET);
		if (!conn.isFramed()) {
			out.write(body);
			out.flush();
			return;
		}
		if (!handshake(ENQ))
			throw new IOException("No ACK to ENQ");
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(DLE);
		frame.write(STX);
		frame.write(body);
		frame.write(DLE);
		frame.write(ETX);
		frame.write(lrc(body));
		if (!handshake(frame.toByteArray()))
			throw new IOException("No ACK to the message");
		out.write(EOT);
		out.flush();
	}

	/** The next message, or null when none starts within timeout ms. */
	public String receive(int timeout) throws IOException {
		return conn.isFramed() ? receiveFramed(timeout) : receivePlain(timeout);
	}

	String receivePlain(int timeout) throws IOException {
		byte[] header = new byte[MessageType.headerLength()];
		if (!readFully(header, timeout, true))
			return null;
		int length;
		try {
			length = Integer.parseInt(new String(header, MessageType.TYPE_LENGTH + MessageType.TID_LENGTH, MessageType.LEN_LENGTH, CHARSET), 16);
		} catch (NumberFormatException e) {
			throw new IOException("Bad message header: " + new String(header, CHARSET));
		}
		byte[] body = new byte[length];
		readFully(body, STEP_TIMEOUT, false);
		return new String(header, CHARSET) + new String(body, CHARSET);
	}

	String receiveFramed(int timeout) throws IOException {
		long deadline = System.currentTimeMillis() + timeout;
		int b;
		do {
			b = readByte(deadline);
			if (b == -2)
				return null;
		} while (b != ENQ);
		out.write(ACK);
		out.flush();
		for (int attempt = 0; attempt < TRIES; attempt++) {
			byte[] body = readFrame(System.currentTimeMillis() + STEP_TIMEOUT);
			if (body == null) {
				out.write(NAK);
				out.flush();
				continue;
			}
			out.write(ACK);
			out.flush();
			// EOT closes the exchange; its absence is no error
			long eotDeadline = System.currentTimeMillis() + STEP_TIMEOUT;
			while ((b = readByte(eotDeadline)) != EOT && b != -2) {
			}
			return new String(body, CHARSET);
		}
		throw new IOException("No valid message after " + TRIES + " tries");
	}

	/** Reads DLE STX body DLE ETX LRC; null when it is cut short or its LRC is wrong. */
	byte[] readFrame(long deadline) throws IOException {
		int b;
		do {
			b = readByte(deadline);
			if (b == -2)
				return null;
		} while (b != STX);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		while ((b = readByte(deadline)) != DLE) {
			if (b == -2)
				return null;
			body.write(b);
		}
		if (readByte(deadline) != ETX)
			return null;
		int sentLrc = readByte(deadline);
		byte[] bytes = body.toByteArray();
		if (sentLrc != (lrc(bytes) & 0xFF)) {
			Logger.e("MM", "Wrong LRC");
			return null;
		}
		return bytes;
	}

	/** Writes the bytes until ACK comes back, up to three times. */
	boolean handshake(int... bytes) throws IOException {
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			b[i] = (byte) bytes[i];
		return handshake(b);
	}

	boolean handshake(byte[] bytes) throws IOException {
		for (int attempt = 0; attempt < TRIES; attempt++) {
			out.write(bytes);
			out.flush();
			long deadline = System.currentTimeMillis() + STEP_TIMEOUT;
			int b;
			while ((b = readByte(deadline)) != -2) {
				if (b == ACK)
					return true;
				if (b == NAK)
					break;
			}
		}
		return false;
	}

	static byte lrc(byte[] body) {
		byte l = 0;
		for (byte b : body)
			l ^= b;
		return l;
	}

	/** One byte, or -2 once the deadline has passed. */
	int readByte(long deadline) throws IOException {
		long left = deadline - System.currentTimeMillis();
		if (left <= 0)
			return -2;
		conn.setTimeout((int) left);
		try {
			int b = in.read();
			if (b < 0)
				throw new IOException("Connection closed by the terminal");
			return b;
		} catch (InterruptedIOException e) {
			return -2;
		}
	}

	/** False when nothing came in time and nothing may be missing; otherwise all or IOException. */
	boolean readFully(byte[] buf, int timeout, boolean mayBeEmpty) throws IOException {
		long deadline = System.currentTimeMillis() + timeout;
		int n = 0;
		while (n < buf.length) {
			int b = readByte(n == 0 ? deadline : Math.max(deadline, System.currentTimeMillis() + STEP_TIMEOUT));
			if (b == -2) {
				if (n == 0 && mayBeEmpty)
					return false;
				throw new IOException("Message cut short");
			}
			buf[n++] = (byte) b;
		}
		return true;
	}
}
