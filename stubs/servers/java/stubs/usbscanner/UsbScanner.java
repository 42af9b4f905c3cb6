/* Stand-in for a USB barcode scanner (a device: a CDC data interface with a bulk IN endpoint that
 * sends each scan as text ending in CR), plugged into the Android host that Robolectric plays:
 * attach() puts the device in UsbManager's list (ShadowUsbManager); the shadows below answer the
 * app's permission request as a user pressing "OK" would, and serve the app's bulk reads with the
 * scans given to scan(text) or, in a run, the lines added to the file that the system property
 * usbscanner.input names. Tests and runs register the two shadows with
 * @Config(shadows = {UsbScanner.Manager.class, UsbScanner.Connection.class}). */
package stubs.usbscanner;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

public final class UsbScanner {
    public static final int VENDOR_ID = 0x0C2E;
    public static final int PRODUCT_ID = 0x0B6A;
    private static final int PACKET = 64;
    private static final Charset CP1251 = Charset.forName("windows-1251");

    /** bytes on their way to the host, one USB packet each */
    private static final LinkedBlockingQueue<byte[]> packets = new LinkedBlockingQueue<>();
    private static int inputLinesRead;

    private UsbScanner() {
    }

    /** Plugs the scanner in (no permission granted yet); returns the device. */
    public static UsbDevice attach(Context context) {
        packets.clear();
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0);
        UsbInterface data = new UsbInterface(0, 0, "Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration config = new UsbConfiguration(1, "Scanner", 0x80, 250);
        config.setInterfaces(new Parcelable[]{data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/007", VENDOR_ID, PRODUCT_ID, 0, 0, 0,
                "Scanner Inc.", "USB Barcode Scanner", "1.0", new UsbConfiguration[]{config}, "SC0001",
                false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SC0001";
                    }
                });
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        ((ShadowUsbManager) Shadow.extract(manager)).addOrUpdateUsbDevice(device, false);
        return device;
    }

    /** The scanner reads a code: its text goes to the host in packets, ending in CR. */
    public static void scan(String text) {
        scan(text, "\r");
    }

    /** A scan ending in the suffix that the scanner is set to send (some send none). */
    public static void scan(String text, String suffix) {
        byte[] bytes = (text + suffix).getBytes(CP1251);
        for (int from = 0; from < bytes.length; from += PACKET) {
            packets.add(Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + PACKET)));
        }
    }

    /** New lines of the usbscanner.input file, each a scan. */
    private static synchronized void readInputFile() {
        String path = System.getProperty("usbscanner.input");
        if (path == null || !new File(path).isFile()) {
            return;
        }
        try {
            List<String> lines = Files.readAllLines(new File(path).toPath());
            for (; inputLinesRead < lines.size(); inputLinesRead++) {
                scan(lines.get(inputLinesRead));
            }
        } catch (Exception e) {
            // a half-written file is read again next time
        }
    }

    /** The host's answer to a permission request: the user allows it. */
    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            grantPermission(device);
        }
    }

    /** A transfer on an open connection to the scanner. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
                return length; // the scanner takes and ignores what the host sends
            }
            readInputFile();
            try {
                byte[] packet = packets.poll(Math.max(1, Math.min(timeout, 200)), TimeUnit.MILLISECONDS);
                if (packet == null) {
                    return 0;
                }
                int n = Math.min(length, packet.length);
                System.arraycopy(packet, 0, buffer, 0, n);
                return n;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }
    }
}
