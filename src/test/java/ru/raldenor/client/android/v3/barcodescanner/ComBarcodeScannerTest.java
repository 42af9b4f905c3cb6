package ru.raldenor.client.android.v3.barcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.raldenor.client.android.AppHarness;
import stubs.usbscanner.UsbScanner;

/** ComBarcodeScanner through /device/action/, with the stand-in USB scanner plugged in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbScanner.Manager.class, UsbScanner.Connection.class})
public class ComBarcodeScannerTest {
    private AppHarness app;

    @After
    public void stop() {
        if (app != null)
            app.close();
    }

    @Test
    public void scansEndingInCarriageReturnComeBackInOrder() throws Exception {
        app = AppHarness.start();
        UsbScanner.attach(RuntimeEnvironment.getApplication());
        app.saveDevices("{\"name\":\"USB\",\"modelClassName\":\"ru.raldenor.client.android.v3.barcodescanner.device.ComBarcodeScanner\","
                + "\"type\":\"BARCODE_SCANNER\",\"config\":{}}");
        // a marking code longer than one USB packet, with its group separators
        String marking = "0104600439931256215Qbag!\u001D93Zjqw\u001D3103000353\u001D8005112000\u001D" + "0".repeat(20);
        UsbScanner.scan("4006381333931");
        UsbScanner.scan("Молоко 1л");
        UsbScanner.scan(marking);

        // Each row holds the value and the leading bytes expected in bytesHex. For the Cyrillic
        // text these are single bytes per letter, not UTF-8.
        String[][] expected = {{"4006381333931", "34 30 30 36"}, {"Молоко 1л", "cc ee eb ee ea ee 20 31 eb"}, {marking, "30 31 30 34"}};
        for (String[] e : expected) {
            JsonNode value = app.action("barcodescanner/nextValue", "{}");
            assertTrue(value.toString(), value.get("isSuccess").asBoolean());
            assertEquals(e[0], value.get("data").get("scanValue").asText());
            assertTrue(value.get("data").get("bytesHex").asText(), value.get("data").get("bytesHex").asText().startsWith(e[1]));
            // The trailing carriage return (0d) is not part of the reported bytes.
            assertTrue(!value.get("data").get("bytesHex").asText().endsWith("0d"));
        }
        UsbScanner.scan("4006381333931", ""); // a scanner set to send no suffix
        assertEquals("4006381333931", app.done("barcodescanner/nextValue", "{}").get("scanValue").asText());
    }
}
