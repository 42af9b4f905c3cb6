/*
 * Wraps one connected socket as the terminal link: open connects within a time limit, and the
 * stream and timeout methods act directly on that socket. Framing stays off, so Channel writes and
 * reads bare messages on it.
 */
package ru.seltano.mm.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The terminal over the network (type IP/TCP).
 */
public class TcpConnection extends Connection {
	final Socket socket;

	TcpConnection(Socket socket) {
		this.socket = socket;
	}

	/** Connects, waiting at most timeout ms. */
	public static TcpConnection open(InetSocketAddress address, int timeout) throws IOException {
		Socket socket = new Socket();
		try {
			socket.connect(address, timeout);
			socket.setTcpNoDelay(true);
		} catch (IOException e) {
			// Closes the unconnected socket before rethrowing, so a failed connect does not leave
			// it open.
			socket.close();
			throw e;
		}
		return new TcpConnection(socket);
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	@Override
	public void setTimeout(int millis) throws IOException {
		// A read that outlasts this throws SocketTimeoutException, an InterruptedIOException,
		// which Channel.readByte turns into -2.
		socket.setSoTimeout(millis);
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
