/*
 * Helpers shared by the UCS pinpad tests: attaching the USB terminal to Robolectric's UsbManager,
 * clearing the wait the streams keep between writes, and a full run of the pinpad's jobs. done
 * clears that wait before every action, so allJobs can send its operations back to back. The RRNs
 * of its three payments carry into the returns, cancels and reports that follow, so the steps only
 * pass in this order.
 */
package ru.raldenor.client.android.v3.pinpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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
        // The serial reader returns 0012345678, the same serial the builder gets and the terminal
        // id allJobs expects.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1947, 40, 2, 0, 0, "UCS", "Terminal", "1.0",
                new UsbConfiguration[0], "0012345678", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0012345678";
                    }
                });
        // true grants the app permission on the device, so no permission request is needed.
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
    }

    /**
     * EftPosPinpad waits up to 10 s before it writes after the terminal's last answer (a pause the
     * terminal needs between operations); for the stand-in that time has passed.
     */
    static void pauseOver() throws Exception {
        // nextWriteCommandTime is static on both stream classes, hence set(null, ...), and is set
        // through reflection. 0 puts the next allowed write in the past. Both are reset because a
        // test may use either LAN or USB.
        for (Class<?> c : new Class<?>[]{EftPosTCPStream.class, EftPosCOMStream.class}) {
            Field f = c.getDeclaredField("nextWriteCommandTime");
            f.setAccessible(true);
            f.set(null, 0L);
        }
    }

    /**
     * Clears the wait first, then runs the action through AppHarness.done, which returns the data
     * node.
     */
    static JsonNode done(AppHarness app, String action, String data) throws Exception {
        pauseOver();
        return app.done(action, data);
    }

    /** Every job the pinpad does, each checked against the terminal's journal. */
    static void allJobs(AppHarness app, boolean loginAnswersTid) throws Exception {
        // checkConnection logs in; its terminalId is checked only when loginAnswersTid is true.
        JsonNode login = done(app, "pinpad/checkConnection", "{}");
        if (loginAnswersTid)
            assertEquals("0012345678", login.get("terminalId").asText());

        // The RRN of each payment is kept at the index of its amount.
        String[] rrn = new String[3];
        String[] amounts = {"125.50", "40.00", "7.25"};
        for (int i = 0; i < 3; i++) {
            JsonNode pay = done(app, "pinpad/pay", "{\"amount\":" + amounts[i] + "}");
            assertTrue(pay.toString(), pay.get("success").asBoolean());
            assertTrue(pay.get("RRN").asText().matches("\\d{12}"));
            assertEquals("0012345678", pay.get("termNum").asText());
            assertTrue(pay.get("authCode").asText().matches("\\d{6}"));
            assertTrue(pay.get("checkBuyer").asText().contains("Сумма: " + amounts[i] + " RUB"));
            assertTrue(pay.get("checkSeller").asText().contains("ОДОБРЕНО"));
            rrn[i] = pay.get("RRN").asText();
        }
        // Each row: action, amount, targeted RRN, and a word the buyer receipt must contain. 20.0
        // is a partial return of the 125.50 payment, and the cancels take their payments' full
        // amounts.
        String[][] byRrn = {
                {"pinpad/returnpay", "20.0", rrn[0], "ВОЗВРАТ"},
                {"pinpad/cancelpay", "40.0", rrn[1], "ОТМЕНА"},
                {"pinpad/cancelPayOnFail", "7.25", rrn[2], "ОТМЕНА"},
        };
        for (String[] row : byRrn) {
            JsonNode answer = done(app, row[0], "{\"amount\":" + row[1] + ",\"RRN\":\"" + row[2] + "\"}");
            assertTrue(row[0], answer.get("success").asBoolean());
            // Each answer carries a new RRN of its own.
            assertNotEquals(row[2], answer.get("RRN").asText());
            assertTrue(row[0] + ": " + answer, answer.get("checkBuyer").asText().contains(row[3]));
        }

        // The short total is 125.50 - 20.00 = 105.50, since the 40.00 and 7.25 payments were
        // cancelled. After reportZ the short report shows 0 on 0.00, so the order of these rows
        // matters.
        String[][] reports = {
                {"pinpad/copyDocByReferenceNumber", "RRN: " + rrn[0]},
                {"pinpad/reportShort", "Итого: 105.50"},
                {"pinpad/reportLong", "ОТМЕНА"},
                {"pinpad/reportZ", "СВЕРКА ИТОГОВ"},
                {"pinpad/reportShort", "Оплата: 0 на 0.00"},
        };
        for (String[] row : reports) {
            // Every report is sent the first RRN; copyDocByReferenceNumber uses it to reprint that
            // payment's receipt.
            JsonNode report = done(app, row[0], "{\"referenceNumber\":\"" + rrn[0] + "\"}");
            assertTrue(row[0] + ": " + report, report.get("checkStr").asText().contains(row[1]));
        }
    }
}
