/*
 * Stand-in for the io.usb PPP-over-USB socket (io.usb.ppp.PppSocket), which no registry serves: a
 * request put into pending is connected by the running PppLink worker, which carries the bytes to
 * the stand-in terminal (host from system property usb.ppp.terminal, the endpoint's port).
 */
package io.usb.ppp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.seltano.mm.connection.Connection;

public class PppSocket extends Connection {
    /** Requests waiting for the link's worker. */
    public static final Queue<Request> pending = new ConcurrentLinkedQueue<>();

    public volatile boolean connected;
    Socket socket;

    public static class Endpoint {
        public int port;
        /** 0: the far side of the link. */
        public int address;
    }

    public static class Request {
        public PppSocket socket;
        public final Endpoint endpoint = new Endpoint();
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
        socket.setSoTimeout(millis);
    }

    @Override
    public void close() throws IOException {
        connected = false;
        if (socket != null)
            socket.close();
    }
}
