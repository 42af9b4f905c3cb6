/*
 * Talks to the terminal over a TCP socket with no control characters. Each message is a
 * 14-character header (type, id, 10-character terminal id, two hex digits of data length) followed
 * by the data. readCommand parses the header, reads exactly the announced data, and records from
 * the reply a delay before writeCommand may send again. writeCommand waits out that delay and
 * writes header and data in one call.
 */
package ru.raldenor.pinpad.eftpos.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.raldenor.pinpad.eftpos.EftPosCommandRecord;
import ru.raldenor.pinpad.eftpos.out.EftPosOutCommand;

public class EftPosTCPStream implements EftPosStream {
    protected Logger logger;
    private String terminalId;

    private Socket socket;
    private OutputStream out;
    private InputStream in;

    public EftPosTCPStream(String ip, int port, String terminalId) throws IOException {
        logger = LoggerFactory.getLogger(getClass());
        this.terminalId = terminalId;

        logger.info("EftPOS ip: " + ip + ", port: " + port);
        socket = new Socket(ip, port);
        // Blocking reads give up after 30 seconds with SocketTimeoutException.
        socket.setSoTimeout(30000);
        if (!socket.isConnected()) {
            throw new IOException("Не удалось соединиться с пинпадом, хост недоступен: " + ip + ":" + port);
        }

        out = socket.getOutputStream();
        in = socket.getInputStream();
        logger.info("Connected");

    }

    /**
     * Polls until buf is full or timeout milliseconds pass, reading only what available reports; a
     * zero-length read returns at once, so the loop spins. It returns the count read, which can be
     * below buf.length, and stops early at end of stream.
     */
    private int readWithTimeout(InputStream in, byte[] buf, int timeout) throws IOException {
        long endTime = System.currentTimeMillis() + timeout;
        int readBytesCount = 0;

        while (System.currentTimeMillis() < endTime && readBytesCount < buf.length) {
            int len = in.read(buf, readBytesCount, Math.min(in.available(), buf.length - readBytesCount));
            if (len == -1) {
                break;
            } else {
                readBytesCount += len;
            }
        }

        return readBytesCount;
    }

    @Override
    public void close() throws IOException {
        in.close();
        out.close();
        if (socket != null && !socket.isClosed())
            socket.close();
    }

    @Override
    public EftPosCommandRecord readCommand(int startTimeout) throws IOException {
        int bytesReaded = 0;

        byte[] bytes = new byte[14];
        bytesReaded = readWithTimeout(in, bytes, startTimeout);

        // Fewer than 14 header bytes within the timeout counts as no reply.
        if (bytesReaded < bytes.length) {
            return null;
        }

        // The header is decoded with the platform default charset, the data below with cp1251.
        String commandString = new String(bytes);
        logger.info("EFT POS RESP: " + commandString);
        EftPosCommandRecord command = new EftPosCommandRecord();

        command.commandType = commandString.substring(0, 1);
        command.commandId = commandString.substring(1, 2);
        command.terminalId = commandString.substring(2, 12);

        // The length is two hex digits, so at most 255 bytes; e.g. 1A means 26.
        int length = Integer.parseInt(commandString.substring(12, 14), 16);
        if (length > 0) {
            bytes = new byte[length];
            int readedData = readWithTimeout(in, bytes, startTimeout);
            // A header that arrives without its full data is an error rather than a null reply.
            if (readedData < bytes.length) {
                throw new IOException("Не удалось получить ответ от терминала, соединение прервано (2)");
            }
            command.data = new String(bytes, Charset.forName("cp1251"));
            logger.info("EFT POS DATA: " + command.data);
        }

        nextWriteCommandTime = System.currentTimeMillis() + command.getNextOutTimeoutInMillis();

        return command;
    }

    /**
     * Static, so every EftPosTCPStream in the JVM shares one pause, separate from the COM stream's
     * field.
     */
    protected static Long nextWriteCommandTime = System.currentTimeMillis();

    @Override
    public synchronized void writeCommand(EftPosOutCommand cmd) throws IOException {
        if (System.currentTimeMillis() < nextWriteCommandTime) {
            logger.info("Wait before " + nextWriteCommandTime);
        }

        // Spins until the pause set by the last readCommand has passed.
        while (System.currentTimeMillis() < nextWriteCommandTime) {
        }

        logger.info("EFT POS COMMAND >> " + cmd);

        EftPosCommandRecord rec = cmd.process();
        StringBuilder sb = new StringBuilder(rec.commandType + rec.commandId + terminalId);
        // The length field counts characters; cp1251 encodes each as one byte, so it matches the
        // bytes written.
        sb.append(String.format("%02X", rec.data != null ? rec.data.length() : 0));
        if (rec.data != null)
            sb.append(rec.data);

        logger.info("EFT POS SEND: " + sb.toString());
        out.write(sb.toString().getBytes(Charset.forName("cp1251")));
    }
}
