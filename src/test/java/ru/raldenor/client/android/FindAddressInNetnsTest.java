package ru.raldenor.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * /device/findAddress/ and /device/findFreeAddress/ probe the whole subnet of the app's address:
 * run only by src/test/netns/find-address.sh, inside the network namespace that it makes
 * (the app at 10.250.0.2/24, a stand-in ESC/POS printer at 10.250.0.3:6001), never on this
 * machine's own network. The default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class FindAddressInNetnsTest {
    @Test
    public void findsTheDeviceAndAFreeAddress() throws Exception {
        try (AppHarness app = AppHarness.start()) {
            JsonNode found = app.post("/device/findAddress/",
                    "{\"modelClassName\":\"ru.raldenor.client.android.v3.kitchenprinter.device.ESCPOSKitchenPrinter\"}");
            JsonNode list = found.get("data").get("list");
            assertEquals(found.toString(), 1, list.size());
            assertEquals("10.250.0.3", list.get(0).get("host").asText());
            assertEquals(6001, list.get(0).get("port").asInt());

            JsonNode free = app.post("/device/findFreeAddress/", "").get("data");
            assertEquals("10.250.0.50", free.get("ip").asText());
            assertEquals("10.250.0.1", free.get("gateway").asText());
            assertTrue(free.get("mask").asText().startsWith("255.255.255"));
        }
    }
}
