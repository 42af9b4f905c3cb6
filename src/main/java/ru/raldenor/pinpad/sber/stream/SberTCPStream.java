/*
 * Opens a TCP connection and exchanges Buffer frames over it. readBufFromSocket first collects the
 * two-byte length prefix and then that many body bytes, both through readWithTimeout, and hands
 * the rejoined frame to Buffer for parsing. writeBufferToSocket sends the bytes from
 * Buffer.makeFrame. The constructor sets up the socket and streams that the other methods and
 * close rely on.
 */
package ru.raldenor.pinpad.sber.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.raldenor.pinpad.sber.Utils;

public class SberTCPStream implements AbstractSberStream {
    public final static int maxTTKBufSize = 65000;

    protected Logger logger;
    private OutputStream out;
    private InputStream in;
    private Socket socket;

    public SberTCPStream(String ip, int port) throws IOException {
        this.logger = LoggerFactory.getLogger(this.getClass());
        this.logger.info("Sber TTK2 ip: " + ip + ", port: " + port);
        this.socket = new Socket(ip, port);
        // A blocking read on this socket throws SocketTimeoutException after 30 seconds.
        this.socket.setSoTimeout(30000);
        if (!this.socket.isConnected()) {
            throw new IOException("Не удалось соединиться с пинпадом, хост недоступен: " + ip + ":" + port);
        }
        this.out = this.socket.getOutputStream();
        this.in = this.socket.getInputStream();
        this.logger.info("Connected");
    }


    @Override
    public Buffer readBufFromSocket(final int timeout) throws IOException {
        byte[] b = new byte[Short.BYTES], ttkBuf;
        int readLen, ttkLength;
        Buffer buff = null;

        // If the whole prefix does not arrive before the timeout, the method returns null rather
        // than throwing.
        if (readWithTimeout(this.in, b, timeout) == Short.BYTES) {
            // Masking turns the signed short into 0..65535, so a prefix of FF FF means 65535 body
            // bytes.
            ttkLength = Buffer.deserializeTTKLength(b) & 0xFFFF;
            this.logger.info("BUFFER LENGTH: " + ttkLength);
            ttkBuf = new byte[ttkLength];
            readLen = readWithTimeout(this.in, ttkBuf, timeout);
            if (readLen < ttkLength) {
                throw new IOException("Не удалось получить ответ от терминала, соединение прервано (2)");
            } else {
                // The prefix is put back in front of the body because the Buffer constructor reads
                // the control char and version at offsets 2 and 3.
                byte[] byteBuff = new byte[Short.BYTES + ttkLength];
                System.arraycopy(b, 0, byteBuff, 0, Short.BYTES);
                System.arraycopy(ttkBuf, 0, byteBuff, Short.BYTES, ttkLength);
                this.logger.info("<<" + Utils.printHexBinary(byteBuff));
                buff = (new Buffer(byteBuff));
            }
        }

        return buff;
    }

    /**
     * Fills b from the start and returns how many bytes arrived before the deadline passed, the
     * array filled or the stream ended. Each read asks only for what available() reports, so the
     * loop polls until the deadline rather than blocking on the socket.
     */
    private int readWithTimeout(InputStream in, byte[] b, int timeout) throws IOException {
        int retval = 0;
        int readLen;
        long timeEnd = System.currentTimeMillis() + timeout;

        while ((System.currentTimeMillis() < timeEnd) && (retval < b.length)) {
            readLen = in.read(b, retval, Math.min(in.available(), b.length - retval));
            // End of stream stops the loop with a partial count, which the callers treat as a
            // failed read.
            if (readLen == -1) {
                break;
            } else {
                retval += readLen;
            }
        }

        return retval;
    }

    @Override
    public void writeBufferToSocket(Buffer buff) throws IOException {

        byte[] data = buff.makeFrame();
        this.socket.getOutputStream().write(data, 0, data.length);
        logger.info(">> " + Utils.printHexBinary(data));
    }

    @Override
    public void close() throws IOException {
        this.in.close();
        this.out.close();
        if (this.socket != null) {
            if (!this.socket.isClosed()) {
                this.socket.close();
            }
        }
    }
}
