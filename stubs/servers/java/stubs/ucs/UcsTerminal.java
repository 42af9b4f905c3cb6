/*
 * Stand-in for a UCS (EftPos) card payment terminal: speaks its protocol on TCP (bare messages:
 * type, 10-digit terminal id, body length in two hex digits, body) and, on a second port, the
 * serial framing of its USB/COM line (ENQ/ACK, DLE STX body DLE ETX LRC, ACK, EOT). Answers login,
 * pay, credit, cancel, void, transaction details, reports and Z from the request and its own
 * journal: RRN and auth code worked out per operation, the amount echoed, the receipt printed as
 * lines (two copies parted by a "\r" line). A sum named by the "decline" setting is refused (05).
 *
 * Run: java stubs.ucs.UcsTerminal [port [serialPort]]  (defaults 17002 and 17003), settings as
 * system properties: ucs.tid (0012345678), ucs.mid, ucs.decline (e.g. 13.13), ucs.requireLogin
 * (true: until the first login every request gets "log in first").
 */
package stubs.ucs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Unlike a real terminal, this server reads no card and reaches no bank: answers are built from
 * the request, the settings and the in-memory journal alone.
 */
public class UcsTerminal implements Closeable {
    static final Charset CP1251 = Charset.forName("windows-1251");
    static final int ENQ = 0x05, ACK = 0x06, DLE = 0x10, STX = 0x02, ETX = 0x03, EOT = 0x04, NAK = 0x15;
    static final char ESC = 27;

    final String tid;
    final String mid;
    /** Refused sum in kopecks, -1 for none. */
    final long decline;
    final boolean requireLogin;
    final ServerSocket tcp;
    final ServerSocket serial;
    final List<Socket> clients = new ArrayList<>();
    /** Operations of the open batch (until Z). */
    final List<Op> journal = new ArrayList<>();
    boolean loggedIn;
    int sequence;
    volatile boolean closed;

    static class Op {
        char type;
        long amount;
        /**
         * Every operation carries this one fixed card and expiry, and auth() and receipt() always
         * call it VISA, whatever card a real terminal would have read.
         */
        String rrn, authCode, date, time, responseCode, card = "411111******1111", cardDate = "2812";
        boolean reversed;
    }

    UcsTerminal(int port, int serialPort, Properties settings) throws IOException {
        tid = String.format("%010d", Long.parseLong(settings.getProperty("ucs.tid", "0012345678")));
        mid = String.format("%-15s", settings.getProperty("ucs.mid", "770000000000123")).substring(0, 15);
        String d = settings.getProperty("ucs.decline", "");
        decline = d.isEmpty() ? -1 : new BigDecimal(d).movePointRight(2).longValueExact();
        requireLogin = Boolean.parseBoolean(settings.getProperty("ucs.requireLogin", "true"));
        InetAddress lo = InetAddress.getLoopbackAddress();
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(lo, port));
        serial = new ServerSocket();
        serial.setReuseAddress(true);
        serial.bind(new InetSocketAddress(lo, serialPort));
        thread("ucs-accept", () -> accept(tcp, false));
        // The serial line is imitated on a second loopback TCP port with the same ENQ/ACK/DLE
        // framing; no COM or USB port is opened.
        thread("ucs-accept-serial", () -> accept(serial, true));
    }

    /** Starts on these ports (0: any free) with the settings; close() stops it. */
    public static UcsTerminal start(int port, int serialPort, Properties settings) throws IOException {
        return new UcsTerminal(port, serialPort, settings);
    }

    public int port() {
        return tcp.getLocalPort();
    }

    public int serialPort() {
        return serial.getLocalPort();
    }

    public String tid() {
        return tid;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("ucs.port", 17002);
        int serialPort = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("ucs.serialPort", 17003);
        UcsTerminal t = start(port, serialPort, System.getProperties());
        System.out.println("UCS terminal " + t.tid + " on 127.0.0.1:" + t.port() + ", serial line on 127.0.0.1:" + t.serialPort());
        Thread.currentThread().join();
    }

    @Override
    public void close() throws IOException {
        closed = true;
        tcp.close();
        serial.close();
        synchronized (clients) {
            for (Socket s : clients)
                s.close();
        }
    }

    /** What the terminal was asked and answered, one line each (control characters shown as ^X). */
    static void log(String message) {
        StringBuilder sb = new StringBuilder("UCS ");
        for (char c : message.toCharArray())
            sb.append(c < ' ' ? "^" + (char) (c + '@') : String.valueOf(c));
        System.out.println(sb);
    }

    static void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    void accept(ServerSocket server, boolean framed) {
        while (!closed) {
            try {
                Socket s = server.accept();
                s.setTcpNoDelay(true);
                synchronized (clients) {
                    clients.add(s);
                }
                thread("ucs-session", () -> session(s, framed));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One connection: requests in, answers out, until the other side hangs up. */
    void session(Socket s, boolean framed) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            while (!closed) {
                String request = framed ? receiveFramed(socket, in, out) : receivePlain(in);
                if (request == null)
                    return;
                if (request.isEmpty())
                    continue;
                log("<< " + request);
                for (String answer : answer(request)) {
                    log(">> " + answer);
                    if (framed)
                        sendFramed(socket, in, out, answer);
                    else {
                        out.write(answer.getBytes(CP1251));
                        out.flush();
                    }
                }
            }
        } catch (IOException e) {
            // the other side is gone
        } finally {
            synchronized (clients) {
                clients.remove(s);
            }
        }
    }

    static String receivePlain(InputStream in) throws IOException {
        byte[] header = readN(in, 14);
        if (header == null)
            return null;
        int length = Integer.parseInt(new String(header, 12, 2, CP1251), 16);
        byte[] body = readN(in, length);
        return new String(header, CP1251) + (body == null ? "" : new String(body, CP1251));
    }

    static byte[] readN(InputStream in, int n) throws IOException {
        byte[] buf = new byte[n];
        int got = 0;
        while (got < n) {
            int r = in.read(buf, got, n - got);
            if (r < 0)
                return null;
            got += r;
        }
        return buf;
    }

    /** ENQ -> ACK, DLE STX body DLE ETX LRC -> ACK (NAK when the LRC is wrong), EOT. */
    static String receiveFramed(Socket socket, InputStream in, OutputStream out) throws IOException {
        socket.setSoTimeout(0);
        int b;
        while ((b = in.read()) != ENQ) {
            if (b < 0)
                return null;
        }
        write(out, ACK);
        socket.setSoTimeout(5000);
        try {
            while (true) {
                b = in.read();
                if (b < 0)
                    return null;
                if (b == ENQ) {
                    write(out, ACK);
                    continue;
                }
                if (b != STX)
                    continue;
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                while ((b = in.read()) != DLE) {
                    if (b < 0)
                        return null;
                    body.write(b);
                }
                int etx = in.read();
                int lrc = in.read();
                byte[] bytes = body.toByteArray();
                if (etx != ETX || lrc != (lrc(bytes) & 0xFF)) {
                    write(out, NAK);
                    continue;
                }
                write(out, ACK);
                while ((b = in.read()) != EOT) {
                    if (b < 0)
                        break;
                }
                return new String(bytes, CP1251);
            }
        } catch (SocketTimeoutException e) {
            // a message that was started and not finished: the line is free again
            write(out, EOT);
            return "";
        }
    }

    /** ENQ until ACK, the frame until ACK (three tries each), EOT. */
    static void sendFramed(Socket socket, InputStream in, OutputStream out, String message) throws IOException {
        byte[] body = message.getBytes(CP1251);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(DLE);
        frame.write(STX);
        frame.write(body);
        frame.write(DLE);
        frame.write(ETX);
        frame.write(lrc(body));
        if (!handshake(socket, in, out, new byte[]{ENQ}) || !handshake(socket, in, out, frame.toByteArray()))
            throw new IOException("No ACK from the cash desk");
        write(out, EOT);
        // lets the EOT reach the other side alone, before the next ENQ
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    static boolean handshake(Socket socket, InputStream in, OutputStream out, byte[] bytes) throws IOException {
        for (int attempt = 0; attempt < 3; attempt++) {
            out.write(bytes);
            out.flush();
            long deadline = System.currentTimeMillis() + 2000;
            try {
                while (System.currentTimeMillis() < deadline) {
                    socket.setSoTimeout((int) Math.max(1, deadline - System.currentTimeMillis()));
                    int b = in.read();
                    if (b < 0)
                        throw new IOException("Line closed");
                    if (b == ACK)
                        return true;
                    if (b == NAK)
                        break;
                }
            } catch (SocketTimeoutException e) {
                // try again
            }
        }
        return false;
    }

    static void write(OutputStream out, int b) throws IOException {
        out.write(b);
        out.flush();
    }

    static byte lrc(byte[] bytes) {
        byte l = 0;
        for (byte b : bytes)
            l ^= b;
        return l;
    }

    // ---------------------------------------------------------------- protocol

    String message(String type, String body) {
        return type + tid + String.format("%02X", body.length()) + body;
    }

    /** The terminal's answers to one request, in order. */
    synchronized List<String> answer(String request) {
        List<String> out = new ArrayList<>();
        if (request.length() < 14) {
            out.add(message("5X", "01Неверный формат запроса"));
            return out;
        }
        String type = request.substring(0, 2);
        String reqTid = request.substring(2, 12);
        String body = request.substring(14);
        boolean login = type.equals("30");
        if (!reqTid.equals(tid) && !(login && reqTid.equals("0000000000"))) {
            out.add(message("5X", "06Неверный ID терминала " + reqTid));
            return out;
        }
        if (login) {
            loggedIn = true;
            // the body says what the cash desk wants back: nothing, the state, or also SN and MCC
            String state = journal.size() > 500 ? "1" : "0";
            String answer = body.isEmpty() ? "" : body.substring(0, 1) + state
                    + (body.startsWith("2") ? "SN" + tid.substring(2) + ESC + "5411" : "");
            out.add(message("31", answer));
            return out;
        }
        if (requireLogin && !loggedIn) {
            out.add(message("51", ""));
            return out;
        }
        try {
            switch (type) {
                case "10":
                case "14":
                    payment(type.charAt(1), Long.parseLong(body.substring(0, 12)), out);
                    break;
                case "1A":
                    reverse(body.substring(0, 12), Long.parseLong(body.substring(12, 24)), out);
                    break;
                case "1B":
                    reverse(body.substring(0, 12), -1, out);
                    break;
                case "20":
                    details(body.substring(0, 12), out);
                    break;
                case "25":
                    report(body.startsWith("3"), out);
                    break;
                case "21":
                    out.add(message("22", ""));
                    print(totals("СВЕРКА ИТОГОВ", false), out);
                    // The Z report only prints the totals and empties the local journal; nothing
                    // is reconciled with a bank.
                    journal.clear();
                    break;
                default:
                    out.add(message("5X", "01Неизвестная команда " + type));
            }
        } catch (RuntimeException e) {
            out.clear();
            out.add(message("5X", "01Неверный формат запроса"));
        }
        return out;
    }

    Op newOp(char type, long amount) {
        Date now = new Date();
        Op op = new Op();
        op.type = type;
        op.amount = amount;
        op.date = new SimpleDateFormat("yyyyMMdd").format(now);
        op.time = new SimpleDateFormat("HHmmss").format(now);
        op.rrn = String.format("%s%07d", new SimpleDateFormat("DDDHH").format(now), ++sequence);
        // The auth code is a hash of the RRN, amount and terminal id reduced to six digits,
        // computed here rather than issued by a bank.
        op.authCode = String.format("%06d", Math.floorMod((op.rrn + ":" + amount + ":" + tid).hashCode(), 1000000));
        return op;
    }

    void payment(char type, long amount, List<String> out) {
        Op op = newOp(type, amount);
        // Approval depends only on the amount: the configured decline sum gets 05 and any other
        // sum gets 00.
        op.responseCode = amount == decline ? "05" : "00";
        if (op.responseCode.equals("00"))
            journal.add(op);
        else
            op.authCode = "";
        out.add(message("53", ""));
        out.add(auth(op));
        print(receipt(op, false), out);
    }

    void reverse(String rrn, long amount, List<String> out) {
        Op original = find(rrn);
        if (original == null || original.reversed || original.type == 'A' || original.type == 'B'
                || amount > original.amount) {
            out.add(message("54", ""));
            return;
        }
        Op op = newOp(amount < 0 ? 'B' : 'A', amount < 0 ? original.amount : amount);
        op.responseCode = "00";
        original.reversed = true;
        journal.add(op);
        out.add(auth(op));
        print(receipt(op, false), out);
    }

    void details(String rrn, List<String> out) {
        Op op = find(rrn);
        if (op == null) {
            out.add(message("54", ""));
            return;
        }
        out.add(auth(op));
        print(receipt(op, true), out);
    }

    Op find(String rrn) {
        for (Op op : journal)
            if (op.rrn.equals(rrn.trim()))
                return op;
        return null;
    }

    /** The authorisation response: fixed fields, then auth code, card=expiry, card type, message. */
    String auth(Op op) {
        boolean ok = op.responseCode.equals("00");
        return message("60", op.type + String.format("%012d", op.amount) + "643" + op.date + op.time + mid
                + op.rrn + op.responseCode + op.authCode + ESC + op.card + "=" + op.cardDate + ESC + "VISA" + ESC
                + (ok ? "ОДОБРЕНО" : "ОТКАЗАНО"));
    }

    static String name(char type) {
        switch (type) {
            case '0': return "ОПЛАТА";
            case '4': return "ВОЗВРАТ";
            default: return "ОТМЕНА";
        }
    }

    static String sum(long kopecks) {
        return BigDecimal.valueOf(kopecks, 2).toPlainString();
    }

    List<String> receipt(Op op, boolean copy) {
        List<String> lines = new ArrayList<>();
        if (copy)
            lines.add("КОПИЯ");
        lines.add(name(op.type));
        lines.add("Терминал: " + tid);
        lines.add("Мерчант: " + mid.trim());
        lines.add("Дата: " + op.date.substring(6) + "." + op.date.substring(4, 6) + "." + op.date.substring(0, 4)
                + " " + op.time.substring(0, 2) + ":" + op.time.substring(2, 4) + ":" + op.time.substring(4));
        lines.add("Карта: VISA " + op.card);
        lines.add("Сумма: " + sum(op.amount) + " RUB");
        lines.add("RRN: " + op.rrn);
        if (op.responseCode.equals("00")) {
            lines.add("Код авторизации: " + op.authCode);
            lines.add("ОДОБРЕНО");
        } else {
            lines.add("ОТКАЗАНО (" + op.responseCode + ")");
        }
        List<String> both = new ArrayList<>(lines);
        both.add("\r");
        both.addAll(lines);
        return both;
    }

    List<String> totals(String title, boolean full) {
        List<String> lines = new ArrayList<>();
        lines.add(title);
        lines.add("Терминал: " + tid);
        long[] count = new long[3], total = new long[3];
        for (Op op : journal) {
            int k = op.type == '0' ? 0 : op.type == '4' ? 1 : 2;
            count[k]++;
            total[k] += op.amount;
            if (full)
                lines.add(name(op.type) + " " + op.rrn + " " + sum(op.amount));
        }
        lines.add("Оплата: " + count[0] + " на " + sum(total[0]));
        lines.add("Возврат: " + count[1] + " на " + sum(total[1]));
        lines.add("Отмена: " + count[2] + " на " + sum(total[2]));
        lines.add("Итого: " + sum(total[0] - total[1] - total[2]));
        return lines;
    }

    void report(boolean full, List<String> out) {
        print(totals(full ? "ПОЛНЫЙ ОТЧЕТ" : "КРАТКИЙ ОТЧЕТ", full), out);
    }

    /**
     * Print lines: flag (1 on the last) and text, as many lines a message as fit (joined by "\n");
     * the "\r" that parts two copies goes alone.
     */
    void print(List<String> lines, List<String> out) {
        List<String> texts = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            boolean alone = line.equals("\r");
            if (text.length() > 0 && (alone || text.length() + 1 + line.length() > 250)) {
                texts.add(text.toString());
                text.setLength(0);
            }
            if (alone) {
                texts.add(line);
                continue;
            }
            text.append(text.length() > 0 ? "\n" : "").append(line);
        }
        if (text.length() > 0)
            texts.add(text.toString());
        for (int i = 0; i < texts.size(); i++)
            out.add(message("32", (i == texts.size() - 1 ? "1" : "0") + texts.get(i)));
    }
}
