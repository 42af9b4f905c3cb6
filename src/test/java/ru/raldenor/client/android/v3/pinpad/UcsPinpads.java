package ru.raldenor.client.android.v3.pinpad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.fasterxml.jackson.databind.JsonNode;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

import ru.raldenor.client.android.AppHarness;
import ru.raldenor.pinpad.eftpos.stream.EftPosCOMStream;
import ru.raldenor.pinpad.eftpos.stream.EftPosTCPStream;

/** What the UCS pinpad tests share: the USB host's part and the app's pause between operations. */
final class UcsPinpads {

    /** Plugs in the terminal's USB cable (its vendor/product id) and grants the app access, as Android's host does. */
    static void attachUsbTerminal() {
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1947, 40, 2, 0, 0, "UCS", "Terminal", "1.0",
                new UsbConfiguration[0], "0012345678", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0012345678";
                    }
                });
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
    }

    /**
     * EftPosPinpad waits up to 10 s before it writes after the terminal's last answer (a pause the
     * terminal needs between operations); for the stand-in that time has passed.
     */
    static void pauseOver() throws Exception {
        for (Class<?> c : new Class<?>[]{EftPosTCPStream.class, EftPosCOMStream.class}) {
            Field f = c.getDeclaredField("nextWriteCommandTime");
            f.setAccessible(true);
            f.set(null, 0L);
        }
    }

    static JsonNode done(AppHarness app, String action, String data) throws Exception {
        pauseOver();
        JsonNode result = app.action(action, data);
        assertTrue(action + ": " + result, result.get("isSuccess").asBoolean());
        assertTrue(result.get("commandCompleted").asBoolean());
        return result.get("data");
    }
}
