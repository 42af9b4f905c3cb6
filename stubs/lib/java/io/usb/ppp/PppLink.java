/*
 * Stand-in for the io.usb PPP-over-USB link (io.usb.ppp.PppLink), which no registry serves: start
 * needs a permitted USB device attached; its worker connects the pending PppSocket requests to the
 * stand-in terminal (host from system property usb.ppp.terminal, 127.0.0.1 by default).
 */
package io.usb.ppp;

import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.net.Socket;
import java.util.Collection;
import java.util.Properties;

import io.usb.UsbTerminal;

public class PppLink {

    public static long now() {
        return System.nanoTime() / 1_000_000L;
    }

    public static long elapsed(long since) {
        return now() - since;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static Worker start(UsbManager manager, Collection<?> list, Properties config) throws IOException {
        if (UsbTerminal.permittedDevice(manager, list) == null)
            throw new IOException("No permitted USB device for PPP");
        Worker worker = new Worker();
        worker.start();
        return worker;
    }

    /** Serves the link while it is up: connects what is pending. */
    public static class Worker extends Thread {
        private volatile boolean running = true;

        Worker() {
            super("ppp-worker");
            setDaemon(true);
        }

        @Override
        public void run() {
            String host = System.getProperty(UsbTerminal.PPP_PROPERTY, "127.0.0.1");
            while (running) {
                PppSocket.Request request = PppSocket.pending.poll();
                if (request == null) {
                    try {
                        sleep(5);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                try {
                    Socket socket = UsbTerminal.connect(host, request.endpoint.port);
                    request.socket.socket = socket;
                    PppStatus.lastExtAddress = socket.getInetAddress().getHostAddress();
                    request.socket.connected = true;
                } catch (IOException e) {
                    // left unconnected: the requester gives up after its own wait
                }
            }
        }

        public void shutdown() {
            running = false;
        }
    }
}
