/*
 * Reads barcode scans from a USB scanner on two background threads that the constructor starts.
 * BarcodeConnector wakes every second and, while isConnected is false, finds a matching device,
 * gets permission, picks a bulk IN endpoint and claims its interface. StreamReader polls that
 * endpoint, joins chunks into whole scans and queues them through onReceiveNextValue, and
 * getNextValue removes the oldest one. The threads share isConnected, usbConnection and
 * mInEndpoint; onDestroy interrupts both threads, which ends their loops.
 */
package ru.raldenor.client.android.v3.barcodescanner.device;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import ru.raldenor.client.android.v3.barcodescanner.record.BarcodeScannerScanRecord;
import ru.raldenor.client.android.v3.barcodescanner.record.BarcodeScannerSupportRecord;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.record.config.DeviceSettingsRecord;
import ru.raldenor.client.android.v3.services.CommandQueue;
import ru.raldenor.client.android.v3.utils.HexUtil;
import ru.raldenor.client.android.v3.utils.StringUtils;

public class ComBarcodeScanner extends AbstractBarcodeScanner {

    /**
     * Holds scans in arrival order; adds and removals take the lock on ComBarcodeScanner.class,
     * which every instance shares.
     */
    public List<BarcodeScannerScanRecord> currentValue = new ArrayList<>();

    public Thread connectThread = null;
    public Thread readThread = null;

    /**
     * True only after connect has claimed the interface; while it is false the reader gets no data
     * and the connector retries connect each second.
     */
    public volatile Boolean isConnected = false;
    public List<Integer> scannerVendorIdList = Arrays.asList(0x0C2E, 0x1EAB, 0x05E0, 0x26F1, 0xE851, 0x2DD6, 0x27DD);
    private volatile UsbDeviceConnection usbConnection;
    private volatile UsbEndpoint mInEndpoint;

    /**
     * Optional vendor ID from config, parsed as a decimal integer, so a non-numeric value makes
     * the constructor throw NumberFormatException. It stays null when the key is empty.
     */
    public Integer vendorId;

    public ComBarcodeScanner(Context context, DeviceSettingsRecord settingsRecord, CommandQueue commandQueue) throws IOException, ClientException {
        super(context, settingsRecord, commandQueue);

        if (!StringUtils.isEmpty(settingsRecord.config.get("vendorId"))) {
            vendorId = Integer.parseInt(settingsRecord.config.get("vendorId"));
        }

        readThread = new Thread(new StreamReader());
        readThread.start();
        connectThread = new Thread(new BarcodeConnector());
        connectThread.start();
    }

    @Override
    public BarcodeScannerSupportRecord getSupportRecord() {
        // Returns the record without setting needStartEnd or notify, so the inherited start and
        // stop fail and notifyScan does nothing.
        return new BarcodeScannerSupportRecord();
    }

    @Override
    public BarcodeScannerScanRecord getNextValue() throws ClientException {
        int i = 0;
        while (++i <= 300) {
            if (currentValue.size() > 0) {
                break;
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
                break;
            }
        }
        synchronized(ComBarcodeScanner.class) {
            if (currentValue.size() != 0) {
                BarcodeScannerScanRecord res = currentValue.get(0);
                currentValue.remove(0);
                return res;
            }
            return null;
        }
    }

    public void onReceiveNextValue(byte[] bytes) throws Exception {
        // A trailing carriage return is dropped before decoding, so bytes 31 32 0D give the value
        // 12, with bytesHex built from the first two bytes. The array must not be empty; the
        // reader only passes buffers that hold at least one chunk.
        if (bytes[bytes.length-1] == 0x0D) {
            bytes = Arrays.copyOf(bytes, bytes.length - 1);
        }

        String value = new String(bytes, "cp1251");
        logger.info("Scan value: " + value);
        BarcodeScannerScanRecord bsr = new BarcodeScannerScanRecord();
        bsr.bytesHex = HexUtil.convertBytesToHex(bytes);
        bsr.scanValue = value;

        synchronized(ComBarcodeScanner.class) {
            currentValue.add(bsr);
        }
    }

    @Override
    public void onDestroy() {
        // Interrupting ends each thread at its next sleep, and the connector also disconnects on
        // its way out.
        if (connectThread != null) {
            connectThread.interrupt();
            connectThread = null;
        }

        if (readThread != null) {
            readThread.interrupt();
            readThread = null;
        }

        isConnected = false;

        logger.info("Barcode disconnected");
    }

    private void sleep(int millis) throws ClientException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt(); // the connector's loop ends at its own sleep
        }
    }

    public class StreamReader implements Runnable {
        @Override
        public void run() {
            long startTime = new Date().getTime();
            ByteArrayOutputStream buffer = null;
            while (true) {
                // The sleep is skipped only after a chunk that did not finish a scan, so the rest
                // is read at once.
                boolean needSleep = true;
                try {
                    byte[] readValue = readNext();
                    // Example: chunk 12 and then chunk 34 followed by 0x0D build one buffer, which
                    // is passed on as a single scan when the 0x0D arrives.
                    if  (readValue.length > 0) {
                        if (buffer == null) {
                            buffer = new ByteArrayOutputStream();
                            startTime = new Date().getTime();
                        }

                        buffer.write(readValue);
                        // a scan ends with a carriage return or one second after its first bytes
                        if (readValue[readValue.length-1] == 0x0D || new Date().getTime() > (startTime + 1000)) {
                            onReceiveNextValue(buffer.toByteArray());
                            buffer = null;
                        } else {
                            needSleep = false;
                        }
                    } else if (buffer != null && new Date().getTime() > (startTime + 1000)) {
                        // a scan without a carriage return ends when no more bytes come
                        onReceiveNextValue(buffer.toByteArray());
                        buffer = null;
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
                if (needSleep) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        logger.info("Stream end");
                        break;
                    }
                }
            }
        }

        private byte[] readNext() {
            if (mInEndpoint == null || !isConnected) {
                return new byte[0];
            }

            // Reads at most one packet and waits up to 10 000 ms; the result is cut to the bytes
            // actually received.
            int len = mInEndpoint.getMaxPacketSize();
            if (len > 0) {
                byte[] buffer = new byte[len];
                long startTime = System.currentTimeMillis();
                int readed = usbConnection.bulkTransfer(mInEndpoint, buffer, len, 10000);
                if (readed > 0) {
                    buffer = Arrays.copyOf(buffer, readed);
                    logger.info(" << (" + readed + "): " + HexUtil.convertBytesToHex(buffer));
                    return buffer;
                }
                else if (readed == -1 && (System.currentTimeMillis() - startTime) < 1000L) {
                    logger.info("Disconnected barcode, try reconnect");
                    isConnected = false;
                }
            }

            return new byte[0];
        }
    }

    public class BarcodeConnector implements Runnable {

        @Override
        public void run() {
            // Checks once per second; an interrupt during the wait disconnects and ends the
            // thread.
            while (true) {
                if (!isConnected) {
                    try {
                        connect();
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }

                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    disconnectIfNeed();
                    logger.info("Connector end");
                    break;
                }
            }
        }

        public void connect() throws ClientException {
            try {
                // Clears any earlier connection and endpoint first, because the loop below picks
                // an endpoint only while mInEndpoint is null and would otherwise keep a stale one.
                disconnectIfNeed();

                UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                UsbDevice usbDevice;
                UsbInterface usbInterface;
                usbDevice = findDevice(usbManager, vendorId);
                if (usbDevice == null) {
                    return;
                }
                if (!usbManager.hasPermission(usbDevice)) {
                    // Without permission only a request is made; once access is granted, a later
                    // pass carries on with the connection.
                    usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(context, 0, new Intent("7"), 0));
                    return;
                }
                // The scanner must expose a CDC data class interface; findInterface throws if
                // there is none.
                usbInterface = findInterface(usbDevice, UsbConstants.USB_CLASS_CDC_DATA);
                for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && mInEndpoint == null) {
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            mInEndpoint = endpoint;
                        }
                    }
                }
                if (mInEndpoint == null) {
                    sleep(2000);
                    throw new IOException("No write endpoint: " + usbDevice);
                }
                usbConnection = usbManager.openDevice(usbDevice);
                if (usbConnection == null) {
                    sleep(2000);
                    throw new IOException("Can't open USB connection:" + usbDevice.getDeviceName());
                }
                // The interface is claimed with force set. If that fails, the connection is closed
                // and the endpoint cleared so that the next pass starts fresh.
                if (!usbConnection.claimInterface(usbInterface, true)) {
                    usbConnection.releaseInterface(usbInterface);
                    usbConnection.close();
                    usbConnection = null;
                    mInEndpoint = null;
                    throw new IOException("Can't claim USB interface");
                }

                logger.info("barcode connected");
                // Set last so the reader does not read before the connection is fully set up.
                isConnected = true;
            }
            catch (Exception e) {
                logger.error(e.getMessage(), e);
                // Every failure is wrapped in a ClientException that carries a generic scanner
                // access message and the cause's text; the connector logs it and tries again.
                throw new ClientException(null, "Ошибка обращения к сканеру", e.getMessage(), null);
            }
        }

        private void disconnectIfNeed() {
            isConnected = false;
            if (usbConnection != null) {
                usbConnection.close();
            }
            mInEndpoint = null;
            usbConnection = null;
        }

        private UsbDevice findDevice(UsbManager manager, Integer vendorId) throws ClientException {
            // Devices whose manufacturer or product names match the listed exclusions are skipped
            // and not counted.
            HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
            int cnt = 0;
            for (UsbDevice device : deviceList.values()) {
                if ((("Quectel".equals(device.getManufacturerName()) && "EC25-EUX".equals(device.getProductName())) ||
                        ("SUNMI Printer".equals(device.getProductName()))) || // SUNMI
                        (device.getManufacturerName() != null && (
                                device.getManufacturerName().contains("VeriFone") || // Verifone
                                device.getManufacturerName().contains("Verifone") ||  // Verifone
                                device.getManufacturerName().contains("PAX") ||  // PAX
                                device.getManufacturerName().contains("Ingenico")  // Ingenico
                        ))) {

                } else {
                    cnt++;
                    logger.info("USB Device: " + device.getManufacturerName() + ", " +
                            device.getProductName() + ", vendorId = " + device.getVendorId() + ", productId = " + device.getProductId());
                    // For each counted device, the configured vendorId is checked first, then the
                    // built-in vendor list, then a product name containing barcode in any case.
                    // The first device in the map's iteration order that meets any of these is
                    // returned.
                    if (vendorId != null && device.getVendorId() == vendorId) {
                        return device;
                    }
                    if (scannerVendorIdList.contains(device.getVendorId())) {
                        return device;
                    }
                    if (device.getProductName() != null && device.getProductName().toLowerCase().contains("barcode")) {
                        return device;
                    }
                }
            }
            // When nothing matched, it pauses 2 s and then throws if other devices were present,
            // or returns null if there were none, so connect returns quietly.
            sleep(2000);
            if (cnt > 0) {
                throw new ClientException("Сканер штрих-кодов не найден. VendorId: " + vendorId);
            }
            return null;
        }

        private UsbInterface findInterface(UsbDevice device, int interfaceClass) throws ClientException {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface anInterface = device.getInterface(i);
                if (anInterface.getInterfaceClass() == interfaceClass) {
                    return anInterface;
                }
            }
            // No interface of the wanted class: it pauses 2 s and then fails, and connect is tried
            // again on the connector's next pass.
            sleep(2000);
            logger.error("USB Device: " + device.getDeviceName());
            throw new ClientException("Сканер штрих-кодов не найден");
        }
    }
}
