package ru.seltano.mm.connection;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A byte link to the terminal: TCP, a serial line over USB, or a socket over PPP.
 */
public abstract class Connection implements Closeable {

	public abstract InputStream getInputStream() throws IOException;

	public abstract OutputStream getOutputStream() throws IOException;

	/** Longest wait of one read in ms; a read that waits longer throws InterruptedIOException. */
	public abstract void setTimeout(int millis) throws IOException;

	/**
	 * True for a serial line: there each message goes as ENQ/ACK, DLE STX body DLE ETX LRC, ACK,
	 * EOT. Sockets carry the bare messages.
	 */
	public boolean isFramed() {
		return false;
	}

	@Override
	public abstract void close() throws IOException;
}
