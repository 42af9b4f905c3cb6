package ru.raldenor.client.android;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: runs the app inside Robolectric, Android's host here, until killed (README:
 * {@code mvn -Prun test}). AppHarness starts it as Android would; this keeps the main looper going.
 * -Drun.seconds=N stops after N seconds (0 = forever). What a device would have, a run may ask for:
 * -Drun.bluetooth=NAME@ADDRESS pairs a Bluetooth device (the first start looks there for an Atol
 * printer); -Drun.usb=VENDOR:PRODUCT plugs in a USB device (ids in decimal) and permits it.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        String bluetooth = System.getProperty("run.bluetooth");
        if (bluetooth != null) {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bluetooth.substring(bluetooth.indexOf('@') + 1));
            shadowOf(device).setName(bluetooth.substring(0, bluetooth.indexOf('@')));
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        }
        String usb = System.getProperty("run.usb");
        if (usb != null) {
            String[] ids = usb.split(":");
            UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", Integer.parseInt(ids[0]), Integer.parseInt(ids[1]),
                    2, 0, 0, "USB", "Device", "1.0", new UsbConfiguration[0], null, false, false, false, false, false)
                    .build(new IUsbSerialReader.Stub() {
                        @Override
                        public String getSerial(String packageName) {
                            return "0001";
                        }
                    });
            UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
            shadowOf(manager).addOrUpdateUsbDevice(device, true);
        }
        try (AppHarness app = AppHarness.start()) {
            System.out.println("RunApp: the app is running: http://127.0.0.1:4800, https://127.0.0.1:4900 (kill to stop)");
            System.out.flush();
            long seconds = Long.getLong("run.seconds", 0L);
            long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
            while (System.currentTimeMillis() < end) {
                AppHarness.idle(1000);
            }
        }
    }

    /** Plain-java entry: java -cp <test class path> ru.raldenor.client.android.RunApp */
    public static void main(String[] args) {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result r = JUnitCore.runClasses(RunApp.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
