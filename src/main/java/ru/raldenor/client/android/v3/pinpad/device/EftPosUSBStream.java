/*
 * Opens a USB serial device matched by a custom probe table and serves it as the byte stream that
 * EftPosCOMStream works on. Writes go straight to the port, and every read goes through
 * readWithTimeout, which trims a fresh buffer to the bytes actually received. waitResponse and
 * waitCommandResponse poll the port until a control byte appears or their deadline passes.
 * waitCommandResponse then keeps reading until a DLE…ETX frame with a byte after ETX has arrived.
 * The port field is set only when the constructor succeeds; if permission is missing, the
 * constructor requests it and throws, so the caller must construct again.
 */
package ru.raldenor.client.android.v3.pinpad.device;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.raldenor.pinpad.eftpos.stream.EftPosCOMStream;

public class EftPosUSBStream extends EftPosCOMStream {

    /**
     * Holds the first port of the first matching driver; every write, read and close goes through
     * it.
     */
    private UsbSerialPort port;

    public EftPosUSBStream(Context context, String terminalId) throws IOException {
        super(terminalId);

        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        ProbeTable customTable = new ProbeTable();
        // Only the single vendor/product pair in this table is probed, and it is driven as a CDC
        // ACM serial device, so other attached USB devices are never found.
        customTable.addProduct(1947, 40, CdcAcmSerialDriver.class);
        UsbSerialProber prober = new UsbSerialProber(customTable);

        List<UsbSerialDriver> availableDrivers = prober.findAllDrivers(manager);
        if (!availableDrivers.isEmpty()) {
            // When several matching devices are attached, the first one the prober returns is
            // used.
            UsbSerialDriver driver = availableDrivers.get(0);
            UsbDeviceConnection connection = manager.openDevice(driver.getDevice());
            if (connection == null) {
                // openDevice returns null when the app lacks permission. The request is
                // asynchronous, so the constructor throws right away, and a new instance must be
                // created after the user grants access.
                PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("ru.raldenor.client.android.USB_PERMISSION"), 0);
                manager.requestPermission(driver.getDevice(), usbPermissionIntent);
                throw new IOException("Разрешите доступ к устройству и повторите запрос");
            }

            port = driver.getPorts().get(0);
            try {
                port.open(connection);
                // 9600 baud, 8 data bits, 1 stop bit, no parity.
                port.setParameters(9600, 8, 1, UsbSerialPort.PARITY_NONE);
            } catch (IOException e) {
                // Closing the connection lets go of the device, so a later attempt can claim it.
                connection.close();
                throw e;
            }
            logger.info("connected");

        } else {
            throw new IOException("Устройство не найдено");
        }
    }

    @Override
    public void close() throws IOException {
        port.close();
        logger.info("Close port");
    }

    @Override
    protected void writeDataToPort(byte[] message) throws IOException {
        // Each write may block for up to 10000 ms before the port gives up.
        port.write(message, 10000);
    }

    @Override
    protected void readDataBeforeWriteCommandIfExists() throws IOException {
        // A 10 ms read drains bytes left over from an earlier exchange, so they are not taken for
        // the reply to the next command; they are only logged, then discarded.
        byte[] responseData = readWithTimeout(8192, 10);
        if (responseData.length > 0) {
            logger.info("Some data available before write command.");
            logger.info(" << (" + responseData.length + "): " + convertBytesToHex(responseData));
        }
    }

    @Override
    protected boolean waitResponse(SpecialSymbol responseCode, int timeout) throws IOException {
        logger.info("wait " + responseCode.name() + ", timeout: " + timeout);
        long timeStart = System.currentTimeMillis();
        // Each read inside the loop may itself block for up to timeout ms, so the total wait can
        // exceed timeout. For example, with 1000 a read started at 999 ms can run to about 2000
        // ms.
        while (System.currentTimeMillis() < timeStart + timeout) {
            byte[] data = readWithTimeout(8192, timeout);
            if (data.length > 0) {
                for (int i = 0; i < data.length; i++) {
                    // A matching byte anywhere in the chunk counts, even inside other data; the
                    // rest of that chunk is not kept.
                    if (data[i] == responseCode.getCode()) {
                        logger.info(" << " + convertBytesToHex(data) + " " + responseCode.name());
                        return true;
                    }
                }
                logger.info(" << " + convertBytesToHex(data));
            }
        }
        return false;
    }

    @Override
    protected List<Byte> waitCommandResponse(int timeout1, int timeout2) throws IOException {
        logger.info("wait ENQ DLE STX or EOT, timeout: " + timeout1);
        List<Byte> waitCodes = Arrays.asList(SpecialSymbol.ENQ.getCode(), SpecialSymbol.DLE.getCode(), SpecialSymbol.STX.getCode(), SpecialSymbol.EOT.getCode());
        List<Byte> response = new ArrayList<Byte>();
        long timeStart = System.currentTimeMillis();
        boolean waitCodeExists = false;
        while (System.currentTimeMillis() < timeStart + timeout1) {
            byte[] data = readWithTimeout(8192, timeout1);
            if (data.length > 0) {
                // The chunk is labelled by its first byte only, which need not be the wait code
                // found below.
                logger.info(" << " + convertBytesToHex(data) + " " + getSymbolByCode(data[0]));
                for (int i = 0; i < data.length; i++) {
                    // Once a wait code is seen, the flag stays set, so that byte and every later
                    // byte of the chunk are collected and earlier bytes are dropped; for example,
                    // chunk 00 10 02 41 yields 10 02 41.
                    if (waitCodes.contains(data[i]))
                        waitCodeExists = true;

                    if (waitCodeExists)
                        response.add(data[i]);
                }
                if (waitCodeExists)
                    break;
            }
        }

        // An empty list means no wait code arrived before timeout1.
        if (response.size() == 0) {
            return response;
        } else if (response.get(0) == SpecialSymbol.ENQ.getCode() || response.get(0) == SpecialSymbol.EOT.getCode()) {
            // Only a chunk that starts with ENQ or EOT is one; a frame whose LRC byte is 05 or 04
            // is read on below.
            return response;
        } else {
            logger.info("read command, timeout: " + timeout2);
            timeStart = System.currentTimeMillis();
            while (System.currentTimeMillis() < timeStart + timeout2) {
                // Short 100 ms reads are appended until a frame looks complete or timeout2 passes.
                byte[] data = readWithTimeout(8192, 100);
                if (data.length > 0) {
                    logger.info(" << " + convertBytesToHex(data));
                    for (int i = 0; i < data.length; i++) {
                        response.add(data[i]);
                    }
                    int startIndex = response.indexOf(SpecialSymbol.DLE.getCode());
                    int finishIndex = response.indexOf(SpecialSymbol.ETX.getCode());
                    // The indices refer to the first DLE and the first ETX in the whole collected
                    // list, and their order is not checked. The pre-increment requires at least
                    // one byte after ETX: for DLE STX 41 ETX the ETX sits at index 3, so the size
                    // must exceed 4.
                    if (startIndex > -1 && finishIndex > -1 && response.size() > ++finishIndex) {
                        break;
                    }
                }
            }

            if (response.size() > 0) {
                // When STX is present, everything before the first STX is cut off. The result is
                // a subList view backed by the collected list.
                if (response.contains(SpecialSymbol.STX.getCode())) {
                    int startIndex = response.indexOf(SpecialSymbol.STX.getCode());
                    response = response.subList(startIndex, response.size());
                }
            }

            return response;
        }
    }

    /**
     * A new byteCount-sized buffer is allocated on each call. A zero or negative count yields an
     * empty array, so callers only need to test the length.
     */
    private byte[] readWithTimeout(int byteCount, int timeout) throws IOException {
        byte[] buffer = new byte[byteCount];
        int readCount = port.read(buffer, timeout);
        if (readCount <= 0)
            return new byte[0];
        else
            return Arrays.copyOf(buffer, readCount);
    }

}
