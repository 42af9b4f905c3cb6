/* Stand-in for a network ESC/POS receipt printer (the kind ESCPOSCheckPrinter / ESCPOSKitchenPrinter
 * reach over TCP, default port 6001, 9100 on many printers): listens on a port, takes one print job per
 * connection, decodes its ESC/POS bytes (EscPosDecoder) and writes the job out as text to stdout, to an
 * optional file, and to a list tests can read. */
package stubs.escpos;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Usage: {@code java stubs.escpos.EscPosPrinter [port]} (or -Dport=; default 6001),
 * -Dout=file appends each job there too, -Dencoding= decodes text with that charset instead of the
 * one the job's ESC t code page names. In tests: {@code EscPosPrinter p = EscPosPrinter.start(0);}
 * then {@link #port()}, {@link #awaitJobs(int, long)}, {@link #close()}.
 */
public class EscPosPrinter implements Closeable {
    private final ServerSocket server;
    private final List<String> jobs = new ArrayList<>();
    private final Path out;
    private final String encoding;
    private final boolean echo;
    private final Thread acceptThread;
    private volatile boolean closed;

    private EscPosPrinter(int port, Path out, String encoding, boolean echo) throws IOException {
        this.out = out;
        this.encoding = encoding;
        this.echo = echo;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(System.getProperty("host", "127.0.0.1")), port));
        acceptThread = new Thread(this::acceptLoop, "escpos-printer-" + port());
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /** Starts a printer on 127.0.0.1:port (0 = any free port). */
    public static EscPosPrinter start(int port) throws IOException {
        return new EscPosPrinter(port, null, null, true);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("port", "6001"));
        String out = System.getProperty("out");
        EscPosPrinter p = new EscPosPrinter(port, out != null ? Paths.get(out) : null, System.getProperty("encoding"), true);
        System.out.println("ESC/POS printer stand-in on 127.0.0.1:" + p.port());
        Thread.currentThread().join();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The text of every job printed so far, oldest first. */
    public synchronized List<String> jobs() {
        return new ArrayList<>(jobs);
    }

    /** Waits (up to timeoutMs) until at least count jobs were printed; returns all jobs so far. */
    public synchronized List<String> awaitJobs(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (jobs.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return new ArrayList<>(jobs);
    }

    public synchronized void clear() {
        jobs.clear();
    }

    /**
     * Stops listening. Waits for the accept thread to leave: the listening socket is released only
     * then, so a connection made after close() returns is refused, as with a printer switched off.
     */
    @Override
    public void close() throws IOException {
        closed = true;
        server.close();
        try {
            acceptThread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                if (closed) {
                    s.close(); // came in while the printer was being switched off
                    return;
                }
                Thread t = new Thread(() -> takeJob(s), "escpos-job");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void takeJob(Socket s) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (Socket socket = s; InputStream in = socket.getInputStream()) {
            socket.setSoTimeout(30000);
            in.transferTo(bytes);
        } catch (IOException e) {
            // keep what arrived before the connection broke
        }
        if (bytes.size() == 0) {
            return; // a connection probe, not a job
        }
        String text = new EscPosDecoder(encoding).decode(bytes.toByteArray());
        synchronized (this) {
            jobs.add(text);
            String block = "--- ESC/POS job " + jobs.size() + " (port " + port() + ") ---\n" + text + "\n";
            if (echo) {
                System.out.print(block);
            }
            if (out != null) {
                try {
                    Files.write(out, block.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                } catch (IOException e) {
                    System.err.println("escpos stand-in: cannot write " + out + ": " + e);
                }
            }
            notifyAll();
        }
    }
}
