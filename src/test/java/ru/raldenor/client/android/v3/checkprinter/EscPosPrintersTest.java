package ru.raldenor.client.android.v3.checkprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.raldenor.client.android.AppHarness;
import stubs.escpos.EscPosPrinter;

/**
 * ESCPOSCheckPrinter, ESCPOSKitchenPrinter and FRKitchenPrinter jobs, printed on the stand-in
 * network printer.
 */
@RunWith(RobolectricTestRunner.class)
public class EscPosPrintersTest {
    static final String PKG = "ru.raldenor.client.android.v3.";
    /**
     * Items come to 2 x 250 + 120 = 620, paid as 200 cash plus 420 electronic.
     */
    static final String CHECK = "{\"personList\":[{\"name\":\"Guest 1\",\"itemList\":["
            + "{\"name\":\"Borscht\",\"itemPrice\":250.0,\"priceWithDiscount\":250.0,\"quantity\":2.0},"
            + "{\"name\":\"Mors\",\"itemPrice\":120.0,\"priceWithDiscount\":120.0,\"quantity\":1.0}]}],"
            + "\"paymentMoneyValue\":200.0,\"paymentElectronicallyValue\":420.0,\"userFIO\":\"Ivanov I.\","
            + "\"footerMessages\":[\"QR:https://shop.example/r/1\"]}";
    static final String KITCHEN = "{\"checkNum\":7,\"tableName\":\"Table 5\",\"tableStaffName\":\"Petrov P.\","
            + "\"personList\":[{\"name\":\"Guest 1\",\"itemList\":[{\"name\":\"Pilaf\",\"quantity\":3.0,\"comment\":\"spicy\"}]}]}";

    private EscPosPrinter printer;
    private AppHarness app;

    @Before
    public void start() throws Exception {
        // The printer is started before the app; port() then gives the address that lan() writes
        // into the device.
        printer = EscPosPrinter.start(0);
        app = AppHarness.start();
    }

    @After
    public void stop() throws Exception {
        if (app != null) {
            app.close();
        }
        printer.close();
    }

    /**
     * config is appended verbatim inside the config object, so a non-empty value must begin with a
     * comma. Line width 42, encoding cp866 and code page 17 are the base settings.
     */
    private String lan(String name, String model, String type, String config) {
        return "{\"name\":\"" + name + "\",\"modelClassName\":\"" + PKG + model + "\",\"type\":\"" + type
                + "\",\"portType\":\"LAN\",\"lanAddress\":\"127.0.0.1\",\"lanPort\":" + printer.port()
                + ",\"config\":{\"lineWidth\":\"42\",\"encoding\":\"cp866\",\"codePage\":\"17\",\"scale\":\"1\"" + config + "}}";
    }

    /** Runs the action, expects success, returns the job it printed (null when it printed none). */
    private String printed(String action, String data) throws Exception {
        // Jobs are counted before the action, and the printer is awaited for up to 300 for one
        // more job. Only the newest job is returned, and null means no new job arrived.
        int before = printer.jobs().size();
        JsonNode result = app.action(action, data);
        assertTrue(action + ": " + result, result.get("isSuccess").asBoolean());
        List<String> jobs = printer.awaitJobs(before + 1, 300);
        return jobs.size() > before ? jobs.get(jobs.size() - 1) : null;
    }

    @Test
    public void checkPrinterJobsPrintOnTheNetworkPrinter() throws Exception {
        app.saveDevices(lan("ESC", "checkprinter.device.ESCPOSCheckPrinter", "CHECK_PRINTER", ""));
        String[][] jobs = {
                // action, data, what the printed job must hold
                {"checkprinter/printCheck", CHECK, "ПРОДАЖА", "Borscht", "[QR center: https://shop.example/r/1]"},
                {"checkprinter/printReturnCheck", CHECK, "ВОЗВРАТ", "Mors", "620"},
                {"checkprinter/printPredCheck", CHECK, "СЧЕТ (ПРЕДЧЕК)", "Borscht", "Ivanov I."},
                {"checkprinter/printText", "{\"lineList\":[\"Line one\",\"Line two\"]}", "Line one", "Line two", "[CUT full]"},
                {"checkprinter/printKitchenReceipt", KITCHEN, "Pilaf", "spicy", "Table 5"},
                {"checkprinter/checkConnection", "{}", "ТЕСТ ПОДКЛЮЧЕНИЯ", "Позиция 1", "Фамилия И.О."},
        };
        for (String[] job : jobs) {
            String text = printed(job[0], job[1]);
            assertTrue(job[0] + " printed nothing", text != null);
            for (int k = 2; k < job.length; k++) {
                assertTrue(job[0] + " lacks " + job[k] + ":\n" + text, text.contains(job[k]));
            }
            // Every job must end with a full cut.
            assertTrue(job[0], text.endsWith("[CUT full]"));
        }
        // LAN printer: device info has nothing to ask the printer, so nothing is printed
        assertEquals(null, printed("checkprinter/loadDeviceInfo", "{}"));
    }

    @Test
    public void kitchenPrintersPrint() throws Exception {
        // saveDevices answers with the saved list, which must hold exactly the one kitchen
        // printer.
        JsonNode saved = app.saveDevices(lan("Kitchen", "kitchenprinter.device.ESCPOSKitchenPrinter", "KITCHEN_PRINTER", ",\"printerNum\":\"1\""))
                .get("data").get("deviceList");
        assertEquals(1, saved.size());
        String check = printed("kitchenprinter/checkConnection", "{}");
        assertTrue(check, check.contains("Столик у окна") && check.contains("без сыра") && check.contains("Позиция 2"));
        String receipt = printed("kitchenprinter/printReceipt", KITCHEN);
        assertTrue(receipt, receipt.contains("Pilaf") && receipt.contains("Petrov P.") && receipt.endsWith("[CUT full]"));

        // FRKitchenPrinter prints through the saved check printer, not on its own port
        app.saveDevices("{\"name\":\"Test\",\"modelClassName\":\"" + PKG + "checkprinter.device.TestTextCheckPrinter\",\"type\":\"CHECK_PRINTER\",\"config\":{}}",
                "{\"name\":\"FR\",\"modelClassName\":\"" + PKG + "kitchenprinter.device.FRKitchenPrinter\",\"type\":\"KITCHEN_PRINTER\",\"config\":{}}");
        // FRKitchenPrinter sends no job to the network printer.
        assertEquals(null, printed("kitchenprinter/checkConnection", "{}"));
        assertEquals(null, printed("kitchenprinter/printReceipt", KITCHEN));
    }

    @Test
    public void stoppedPrinterGivesConnectionError() throws Exception {
        app.saveDevices(lan("ESC", "checkprinter.device.ESCPOSCheckPrinter", "CHECK_PRINTER", ""));
        // With the printer closed, printText fails, and the help text names the address and port
        // it tried.
        printer.close();
        JsonNode result = app.action("checkprinter/printText", "{\"lineList\":[\"x\"]}");
        assertFalse(result.get("isSuccess").asBoolean());
        assertEquals("Подключение к сервис-принтеру", result.get("errorTitle").asText());
        assertTrue(result.toString(), result.get("errorHelpText").asText().contains("127.0.0.1:" + printer.port()));
    }
}
