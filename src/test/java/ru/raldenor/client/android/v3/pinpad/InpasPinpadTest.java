/*
 * Drives InpasPinpad through the app's device actions against the Inpas SDK's terminal, which is
 * steered by system properties: inpas.declineAmount makes 13.13 refused, and inpas.testNoStatus is
 * switched on for one connection check. One test runs the card operations and reports over LAN and
 * follows the shift totals; the other walks through declines and the LAN, USB and Bluetooth link
 * errors. done and pay assert a completed, successful answer and hand back its data or its RRN.
 */
package ru.raldenor.client.android.v3.pinpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.raldenor.client.android.AppHarness;

/** InpasPinpad's jobs through /device/action/ and the queue, over the Inpas SDK stand-in's terminal. */
@RunWith(RobolectricTestRunner.class)
public class InpasPinpadTest {
    private AppHarness app;

    @Before
    public void start() {
        // Set before the app starts and cleared in stop, since system properties are JVM-wide and
        // would otherwise carry into other tests.
        System.setProperty("inpas.declineAmount", "13.13");
        app = AppHarness.start();
    }

    @After
    public void stop() {
        System.clearProperty("inpas.declineAmount");
        // Cleared here too because declinesAndLinksEndInTheirErrors sets it, and a failed
        // assertion would skip its own clear.
        System.clearProperty("inpas.testNoStatus");
        if (app != null)
            app.close();
    }

    /**
     * port is a JSON fragment with portType and its address fields, spliced into the device
     * record.
     */
    private void save(String port) throws Exception {
        app.saveDevices("{\"name\":\"Inpas\",\"modelClassName\":\"ru.raldenor.client.android.v3.pinpad.device.InpasPinpad\","
                + "\"type\":\"BANK_PINPAD\"," + port + ",\"config\":{\"terminalID\":\"10203040\",\"printSellerCheck\":\"true\"}}");
    }

    /**
     * Asserts the command finished successfully with an errorMessage that is null or absent, then
     * returns its data node; the action name and the whole answer go into the failure messages.
     */
    private JsonNode done(String action, String data) throws Exception {
        JsonNode result = app.action(action, data);
        assertTrue(action + ": " + result, result.get("isSuccess").asBoolean());
        assertTrue(result.get("commandCompleted").asBoolean());
        assertTrue(action + ": " + result, result.path("errorMessage").isNull() || result.path("errorMessage").isMissingNode());
        return result.get("data");
    }

    /**
     * Pays and checks the fields the terminal fills: a 12-digit RRN, a 6-digit auth code, the
     * configured terminal id, the masked card and VISA. The amount must appear verbatim in the
     * receipt, so callers pass it with two decimals.
     */
    private String pay(String amount) throws Exception {
        JsonNode pay = done("pinpad/pay", "{\"amount\":" + amount + "}");
        assertTrue(pay.get("success").asBoolean());
        assertTrue(pay.get("RRN").asText().matches("\\d{12}"));
        assertTrue(pay.get("authCode").asText().matches("\\d{6}"));
        assertEquals("10203040", pay.get("termNum").asText());
        assertEquals("411111******1111", pay.get("cardName").asText());
        assertEquals("VISA", pay.get("cardType").asText());
        assertTrue(pay.get("checkBuyer").asText().contains("СУММА: " + amount + " RUB"));
        assertTrue(pay.get("checkSeller").asText().contains("ПОДПИСЬ КАССИРА"));
        assertFalse(pay.get("trxDate").isNull());
        return pay.get("RRN").asText();
    }

    @Test
    public void cardAndServiceOperationsOverLan() throws Exception {
        save("\"portType\":\"LAN\",\"lanAddress\":\"127.0.0.1\",\"lanPort\":27015");
        // Every later total in this test counts from this Z report.
        done("pinpad/reportZ", "{}"); // a new shift
        String first = pay("125.50"), second = pay("40.00");
        pay("7.25");

        // A partial return of 20.0 against the first payment of 125.50.
        JsonNode ret = done("pinpad/returnpay", "{\"amount\":20.0,\"RRN\":\"" + first + "\"}");
        assertTrue(ret.get("checkBuyer").asText().contains("ВОЗВРАТ"));
        // A full cancel of the second payment; its answer keeps the payment's RRN.
        JsonNode cancel = done("pinpad/cancelpay", "{\"amount\":40.0,\"RRN\":\"" + second + "\"}");
        assertEquals(second, cancel.get("RRN").asText());
        assertTrue(cancel.get("checkBuyer").asText().contains("ОТМЕНА"));
        // cancelPayOnFail takes only the amount, here the last payment's 7.25.
        assertTrue(done("pinpad/cancelPayOnFail", "{\"amount\":7.25}").get("checkBuyer").asText().contains("СУММА: 7.25"));

        assertTrue(done("pinpad/checkConnection", "{}").get("success").asBoolean());
        // Order matters because reportZ closes the shift. The first short report counts 125.50 +
        // 40.00 + 7.25 = 172.75. The Z total is 172.75 - 20.00 - 40.00 - 7.25 = 105.50, and the
        // short report after it counts 0.
        String[][] reports = {
                {"pinpad/reportShort", "ОПЛАТ: 3 НА 172.75"},
                {"pinpad/reportLong", first},
                {"pinpad/copyLastDoc", "КОПИЯ"},
                {"pinpad/copyDocByDocNumber", "СУММА: 7.25"},
                {"pinpad/reportZ", "ИТОГО: 105.50"},
                {"pinpad/reportShort", "ОПЛАТ: 0"},
        };
        for (String[] row : reports) {
            JsonNode report = done(row[0], "{}");
            assertTrue(row[0] + ": " + report, report.get("checkStr").asText().contains(row[1]));
        }
        // These two actions are refused by this pinpad, and errorMessage starts with its refusal
        // text.
        for (String action : new String[]{"pinpad/copyDocByReferenceNumber", "pinpad/processingCancel"}) {
            JsonNode answer = app.action(action, "{\"referenceNumber\":\"" + first + "\"}");
            assertTrue(action + ": " + answer, answer.get("errorMessage").asText().startsWith("Данный пинпад не"));
        }
    }

    @Test
    public void declinesAndLinksEndInTheirErrors() throws Exception {
        save("\"portType\":\"LAN\",\"lanAddress\":\"127.0.0.1\",\"lanPort\":27015");
        // 13.13 is the amount set to be declined in start; the answer carries code 16 and still
        // holds data with success false.
        JsonNode declined = app.action("pinpad/pay", "{\"amount\":13.13}");
        assertEquals("16", declined.get("errorCode").asText());
        assertEquals("Отказано", declined.get("errorMessage").asText());
        assertFalse(declined.get("data").get("success").asBoolean());
        // An RRN the terminal never issued is refused with the same message.
        JsonNode unknown = app.action("pinpad/cancelpay", "{\"amount\":1.0,\"RRN\":\"000000000001\"}");
        assertEquals("Отказано", unknown.get("errorMessage").asText());
        // Switched on only around this check; the command still completes, but data.success comes
        // back false.
        System.setProperty("inpas.testNoStatus", "true");
        JsonNode noStatus = app.action("pinpad/checkConnection", "{}");
        assertTrue(noStatus.toString(), noStatus.get("commandCompleted").asBoolean());
        assertFalse(noStatus.get("data").get("success").asBoolean());
        System.clearProperty("inpas.testNoStatus");

        // The reserved .invalid domain never resolves, so the connection cannot be opened.
        save("\"portType\":\"LAN\",\"lanAddress\":\"terminal.invalid\",\"lanPort\":27015");
        JsonNode lost = app.action("pinpad/checkConnection", "{}");
        assertFalse(lost.get("isSuccess").asBoolean());
        assertEquals("Не удалось установить соединение с терминалом", lost.get("errorMessage").asText());

        // With no USB device attached the check fails. After a device is added with permission
        // granted (the true flag), it succeeds, and the device is removed again afterwards.
        save("\"portType\":\"USB\"");
        assertEquals("отсутствует пдключение по USB", app.action("pinpad/checkConnection", "{}").get("errorMessage").asText());
        // The serial reader returns SN1, the same serial the builder is given.
        UsbDevice terminal = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x0101, 2, 0, 0,
                "Terminal", "POS", "1.0", new UsbConfiguration[0], "SN1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(terminal, true);
        assertTrue(done("pinpad/checkConnection", "{}").get("success").asBoolean());
        shadowOf(usb).removeUsbDevice(terminal);

        // Checked twice: first with the adapter off, then enabled with the configured address
        // among the bonded devices.
        save("\"portType\":\"BLUETOOTH\",\"bluetoothAddress\":\"00:11:22:33:44:66\"");
        assertEquals("Адаптер bluetooth не включен", app.action("pinpad/checkConnection", "{}").get("errorMessage").asText());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:11:22:33:44:66")));
        assertTrue(done("pinpad/checkConnection", "{}").get("success").asBoolean());
    }
}
