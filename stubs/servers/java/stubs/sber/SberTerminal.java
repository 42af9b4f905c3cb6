/* Stand-in for a Sber bank card terminal reached over LAN (the TTK protocol that SberPinpad speaks
 * through ru.raldenor.pinpad.sber): a TCP server on 127.0.0.1 that reads the client's frames
 * (two-byte length, control byte 0x96, version, TLVs) and answers as a terminal would, with frames
 * of its own (control byte 0x97): first an INF frame with a message for the display, then the
 * result of PUR (purchase), REF (refund), VOI (cancel) or SRV (service: test, totals, reports).
 * It keeps a journal of what it approved: RRN and auth code are worked out per operation, a cancel
 * or refund by RRN must name an approved purchase, totals close the batch. One amount can be set to
 * be declined. No code of the terminal's maker is used.
 *
 * Run: java -cp target/test-classes stubs.sber.SberTerminal [port]
 * Settings (system properties): sber.port (17001), sber.declineAmount (e.g. 13.13, none by
 * default), sber.terminalId (00112233), sber.merchantId (781000123456),
 * sber.card (2200123456781234), sber.cardExpiry (YYMM, 2912).
 */
package stubs.sber;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike a real terminal, this server reads no card and reaches no bank: every answer is worked
 * out locally from the request, the settings and its own journal.
 */
public class SberTerminal implements Closeable {
    static final Charset CP866 = Charset.forName("cp866");
    static final Charset CP1251 = Charset.forName("cp1251");

    // request tags
    static final int CLIENT_MID = 0x01, CLIENT_ECR = 0x02, CLIENT_ERN = 0x03, CLIENT_AMT = 0x04,
            CLIENT_RRN = 0x18, OPER_TYPE = 0x1A, REQUEST_ID = 0x5F0A;
    // answer tags
    static final int SERVER_MID = 0x81, SERVER_ECR = 0x82, SERVER_ERN = 0x83, SERVER_AMT = 0x84,
            PAN = 0x89, AUTH_CODE = 0x8C, DATE = 0x8D, TIME = 0x8E, ISSUER = 0x8F, MERCHANT = 0x90,
            RRN = 0x98, RESPONSE_CODE = 0x9B, CHEQUE = 0x9C, TERMINAL = 0x9D, ERROR_TEXT = 0xA0,
            ERROR_CODE = 0xA5, CARD_EXPDATE = 0x5F06, SERVER_MSG = 0x1F71;

    /** Settings of one terminal. */
    public static class Settings {
        public Long declineAmount = null; // in kopecks
        public String terminalId = "00112233";
        public String merchantId = "781000123456";
        public String card = "2200123456781234";
        public String cardExpiry = "2912";

        public static Settings fromSystemProperties() {
            Settings s = new Settings();
            String decline = System.getProperty("sber.declineAmount");
            if (decline != null && !decline.isEmpty())
                s.declineAmount = Math.round(Double.parseDouble(decline) * 100);
            s.terminalId = System.getProperty("sber.terminalId", s.terminalId);
            s.merchantId = System.getProperty("sber.merchantId", s.merchantId);
            s.card = System.getProperty("sber.card", s.card);
            s.cardExpiry = System.getProperty("sber.cardExpiry", s.cardExpiry);
            return s;
        }
    }

    /** One approved operation of the current batch. */
    static class Operation {
        final String type; // PUR, REF, VOI
        final long amount;
        final String rrn, authCode, origRrn;
        final Date time;
        long refunded;
        boolean voided;

        Operation(String type, long amount, String rrn, String authCode, String origRrn, Date time) {
            this.type = type;
            this.amount = amount;
            this.rrn = rrn;
            this.authCode = authCode;
            this.origRrn = origRrn;
            this.time = time;
        }
    }

    private final Settings settings;
    private final ServerSocket server;
    private final Thread acceptThread;
    private final List<Socket> clients = new ArrayList<>();
    private final Map<String, Operation> batch = new LinkedHashMap<>();
    private int sequence;
    private int batchNumber = 1;

    public static SberTerminal start(int port) throws IOException {
        return start(port, new Settings());
    }

    public static SberTerminal start(int port, Settings settings) throws IOException {
        return new SberTerminal(port, settings);
    }

    private SberTerminal(int port, Settings settings) throws IOException {
        this.settings = settings;
        server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        acceptThread = new Thread(this::acceptLoop, "sber-terminal-" + getPort());
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
        synchronized (clients) {
            for (Socket s : clients)
                s.close();
        }
        try {
            acceptThread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                synchronized (clients) {
                    clients.add(socket);
                }
                Thread t = new Thread(() -> serve(socket), "sber-terminal-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!server.isClosed())
                    log("accept: " + e);
            }
        }
    }

    /** Answers each request frame of one connection until the client closes it. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(300_000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                int length;
                try {
                    length = in.readUnsignedShort();
                } catch (EOFException e) {
                    break;
                }
                byte[] body = new byte[length];
                in.readFully(body);
                if (length < 2 || body[0] != (byte) 0x96) {
                    log("not a client request frame, dropped");
                    continue;
                }
                Map<Integer, byte[]> request = parseTlv(body, 2);
                byte version = body[1];
                for (Map<Integer, byte[]> answer : answer(request)) {
                    out.write(frame(version, answer));
                    out.flush();
                }
            }
        } catch (SocketException e) {
            // closed by close() or by the client
        } catch (IOException | RuntimeException e) {
            log("connection: " + e);
        } finally {
            synchronized (clients) {
                clients.remove(socket);
            }
        }
    }

    /** The frames that answer one request: a display message, then the result. */
    synchronized List<Map<Integer, byte[]>> answer(Map<Integer, byte[]> request) {
        String mid = str(request.get(CLIENT_MID), CP1251);
        log("request " + mid);
        List<Map<Integer, byte[]>> frames = new ArrayList<>();

        Map<Integer, byte[]> info = header(request, "INF");
        info.put(SERVER_MSG, ("SRV".equals(mid) ? "Связь с банком..." : "Приложите карту").getBytes(CP1251));
        frames.add(info);

        Map<Integer, byte[]> result = header(request, mid);
        Date now = new Date();
        result.put(DATE, new SimpleDateFormat("yyyyMMdd").format(now).getBytes(CP1251));
        result.put(TIME, new SimpleDateFormat("HHmmss").format(now).getBytes(CP1251));
        switch (mid) {
            case "PUR":
            case "REF":
            case "VOI":
                // Card operations are answered at once, without waiting for a card as the
                // "Приложите карту" message suggests, and always report the one card from
                // settings.
                card(request, mid, result, now);
                break;
            case "SRV":
                service(request, result, now);
                break;
            default:
                decline(result, "12", "Неизвестная операция: " + mid);
        }
        frames.add(result);
        return frames;
    }

    private Map<Integer, byte[]> header(Map<Integer, byte[]> request, String mid) {
        Map<Integer, byte[]> answer = new LinkedHashMap<>();
        answer.put(SERVER_MID, mid.getBytes(CP1251));
        if (request.containsKey(CLIENT_ECR))
            answer.put(SERVER_ECR, request.get(CLIENT_ECR));
        if (request.containsKey(CLIENT_ERN))
            answer.put(SERVER_ERN, request.get(CLIENT_ERN));
        if (request.containsKey(REQUEST_ID))
            answer.put(REQUEST_ID, request.get(REQUEST_ID));
        answer.put(TERMINAL, settings.terminalId.getBytes(CP1251));
        return answer;
    }

    private void card(Map<Integer, byte[]> request, String mid, Map<Integer, byte[]> result, Date now) {
        String amountStr = str(request.get(CLIENT_AMT), CP1251).trim();
        if (amountStr.isEmpty() || !amountStr.matches("\\d+")) {
            decline(result, "30", "Неверная сумма");
            return;
        }
        long amount = Long.parseLong(amountStr);
        String origRrn = str(request.get(CLIENT_RRN), CP1251);
        if (amount <= 0) {
            decline(result, "13", "Неверная сумма");
            return;
        }
        // Approval here depends only on the amount: the single configured sum is refused with 05,
        // and every other well-formed request is approved. On a real terminal the card's bank
        // decides.
        if (settings.declineAmount != null && settings.declineAmount == amount) {
            decline(result, "05", "Отказано эмитентом");
            return;
        }
        Operation orig = origRrn.isEmpty() ? null : batch.get(origRrn);
        if ("VOI".equals(mid) || !origRrn.isEmpty()) {
            if (orig == null || !"PUR".equals(orig.type) || orig.voided) {
                decline(result, "12", "Операция не найдена: " + origRrn);
                return;
            }
            long left = orig.amount - orig.refunded;
            if ("VOI".equals(mid) ? amount != orig.amount || orig.refunded > 0 : amount > left) {
                decline(result, "13", "Сумма не совпадает с операцией " + origRrn);
                return;
            }
        }

        // The RRN and auth code come from the clock, a per-process counter and a hash, not from a
        // bank host. With the same inputs, the auth code therefore repeats.
        String rrn = String.format("%s%05d", new SimpleDateFormat("yyDDDHH").format(now), ++sequence);
        String authCode = String.format("%06X", (rrn + amount + settings.card).hashCode() & 0xFFFFFF);
        Operation op = new Operation(mid, amount, rrn, authCode, origRrn, now);
        batch.put(rrn, op);
        if (orig != null) {
            if ("VOI".equals(mid))
                orig.voided = true;
            else
                orig.refunded += amount;
        }

        String pan = maskedPan();
        result.put(RESPONSE_CODE, "00".getBytes(CP1251));
        result.put(SERVER_AMT, Long.toString(amount).getBytes(CP1251));
        result.put(RRN, rrn.getBytes(CP1251));
        result.put(AUTH_CODE, authCode.getBytes(CP1251));
        result.put(MERCHANT, settings.merchantId.getBytes(CP1251));
        result.put(PAN, pan.getBytes(CP1251));
        result.put(ISSUER, issuer().getBytes(CP1251));
        result.put(CARD_EXPDATE, settings.cardExpiry.getBytes(CP1251));

        String title = "PUR".equals(mid) ? "ОПЛАТА" : "REF".equals(mid) ? "ВОЗВРАТ" : "ОТМЕНА";
        String slip = header(now)
                + title + "\n"
                + "Сумма: " + money(amount) + " RUB\n"
                + "Карта: " + issuer() + " " + pan + "\n"
                + "Код авторизации: " + authCode + "\n"
                + "RRN: " + rrn + "\n"
                + "ОДОБРЕНО\n";
        String cheque = slip + "КОПИЯ КЛИЕНТА\n~S" + slip + "Подпись клиента не требуется\nКОПИЯ КАССИРА\n";
        result.put(CHEQUE, cheque.getBytes(CP866));
    }

    private void service(Map<Integer, byte[]> request, Map<Integer, byte[]> result, Date now) {
        byte[] oper = request.get(OPER_TYPE);
        char op = oper == null || oper.length == 0 ? 0 : (char) oper[0];
        StringBuilder text = new StringBuilder(header(now));
        switch (op) {
            case '4':
                // The connection test always reports success without contacting anything.
                text.append("ТЕСТ СВЯЗИ С БАНКОМ\nСвязь установлена\n");
                break;
            case '2':
                text.append("СВЕРКА ИТОГОВ\nПакет: ").append(batchNumber).append('\n');
                totals(text);
                // Reconciliation always reports matching totals and only clears the local journal.
                // Nothing is sent out, so the totals are never checked against a bank.
                text.append("Итоги совпали, пакет закрыт\n");
                batch.clear();
                batchNumber++;
                break;
            case '6':
                text.append("КРАТКИЙ ОТЧЕТ\nПакет: ").append(batchNumber).append('\n');
                totals(text);
                break;
            case '5':
                text.append("ПОЛНЫЙ ОТЧЕТ\nПакет: ").append(batchNumber).append('\n');
                for (Operation o : batch.values())
                    text.append(new SimpleDateFormat("dd.MM HH:mm").format(o.time)).append(' ').append(o.type)
                            .append(' ').append(money(o.amount)).append(" RRN ").append(o.rrn)
                            .append(" код ").append(o.authCode).append('\n');
                totals(text);
                break;
            default:
                decline(result, "12", "Операция не поддерживается: " + (op == 0 ? "нет" : String.valueOf(op)));
                return;
        }
        result.put(RESPONSE_CODE, "00".getBytes(CP1251));
        result.put(MERCHANT, settings.merchantId.getBytes(CP1251));
        result.put(CHEQUE, text.toString().getBytes(CP866));
    }

    private void totals(StringBuilder text) {
        long[] count = new long[3], sum = new long[3];
        String[] types = {"PUR", "REF", "VOI"};
        for (Operation o : batch.values())
            for (int i = 0; i < 3; i++)
                if (types[i].equals(o.type)) {
                    count[i]++;
                    sum[i] += o.amount;
                }
        text.append("Оплата: ").append(count[0]).append(" на ").append(money(sum[0])).append('\n')
                .append("Возврат: ").append(count[1]).append(" на ").append(money(sum[1])).append('\n')
                .append("Отмена: ").append(count[2]).append(" на ").append(money(sum[2])).append('\n')
                .append("Итого: ").append(money(sum[0] - sum[1] - sum[2])).append('\n');
    }

    private String header(Date now) {
        return "Терминал: " + settings.terminalId + "\nМерчант: " + settings.merchantId + "\n"
                + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(now) + "\n";
    }

    private static void decline(Map<Integer, byte[]> result, String code, String text) {
        result.put(RESPONSE_CODE, code.getBytes(CP1251));
        result.put(ERROR_CODE, code.getBytes(CP1251));
        result.put(ERROR_TEXT, text.getBytes(CP1251));
    }

    private String maskedPan() {
        String c = settings.card;
        if (c.length() <= 10)
            return c;
        return c.substring(0, 6) + "*".repeat(c.length() - 10) + c.substring(c.length() - 4);
    }

    private String issuer() {
        switch (settings.card.isEmpty() ? ' ' : settings.card.charAt(0)) {
            case '2': return "MIR";
            case '4': return "VISA";
            case '5': return "MASTERCARD";
            default: return "CARD";
        }
    }

    private static String money(long kopecks) {
        return String.format("%d.%02d", kopecks / 100, kopecks % 100);
    }

    private static String str(byte[] value, Charset charset) {
        return value == null ? "" : new String(value, charset);
    }

    // ---- frames and TLVs ----

    /** Length (2 bytes, big-endian, counting what follows), 0x97, version, then the TLVs. */
    static byte[] frame(byte version, Map<Integer, byte[]> tlvs) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (Map.Entry<Integer, byte[]> e : tlvs.entrySet()) {
            int tag = e.getKey();
            if (tag > 0xFF)
                data.write(tag >> 8);
            data.write(tag & 0xFF);
            int len = e.getValue().length;
            if (len > 0xFF) {
                data.write(0x82);
                data.write(len >> 8);
                data.write(len & 0xFF);
            } else if (len > 0x7F) {
                data.write(0x81);
                data.write(len);
            } else {
                data.write(len);
            }
            data.write(e.getValue(), 0, len);
        }
        int size = data.size() + 2;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(size >> 8);
        frame.write(size & 0xFF);
        frame.write(0x97);
        frame.write(version);
        frame.write(data.toByteArray(), 0, data.size());
        return frame.toByteArray();
    }

    /**
     * TLVs from offset on: a tag whose first byte has the low five bits set takes one more byte
     * (more while the high bit is set); a length byte with the high bit set gives the count of
     * length bytes that follow.
     */
    static Map<Integer, byte[]> parseTlv(byte[] data, int offset) {
        Map<Integer, byte[]> tlvs = new LinkedHashMap<>();
        int i = offset;
        while (i < data.length) {
            int tag = data[i++] & 0xFF;
            if ((tag & 0x1F) == 0x1F) {
                int b;
                do {
                    b = data[i++] & 0xFF;
                    tag = (tag << 8) | b;
                } while ((b & 0x80) != 0);
            }
            int len = data[i++] & 0xFF;
            if ((len & 0x80) != 0) {
                int n = len & 0x7F;
                len = 0;
                for (int k = 0; k < n; k++)
                    len = (len << 8) | (data[i++] & 0xFF);
            }
            if (len > data.length - i)
                throw new IllegalArgumentException("TLV " + Integer.toHexString(tag) + " runs past the frame");
            byte[] value = new byte[len];
            System.arraycopy(data, i, value, 0, len);
            i += len;
            tlvs.putIfAbsent(tag, value);
        }
        return tlvs;
    }

    private static void log(String message) {
        System.out.println("[sber-terminal] " + message);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("sber.port", 17001);
        SberTerminal terminal = start(port, Settings.fromSystemProperties());
        log("listening on 127.0.0.1:" + terminal.getPort());
        Thread.currentThread().join();
    }
}
