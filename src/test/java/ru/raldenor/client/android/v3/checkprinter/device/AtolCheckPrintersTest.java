package ru.raldenor.client.android.v3.checkprinter.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.raldenor.client.android.AppHarness;
import ru.raldenor.client.android.main.MainService;
import ru.raldenor.client.android.v3.record.config.AppSettingsRecord;

/**
 * The checkprinter/* actions through the running app (HTTP server, queue) on the Atol check
 * printers: the driver models on the in-process driver stand-in, the service model on the driver
 * service stand-in, and the app's own test printer.
 */
@RunWith(RobolectricTestRunner.class)
public class AtolCheckPrintersTest {
    /**
     * Package prefix for the modelClassName that device() builds.
     */
    static final String PKG = "ru.raldenor.client.android.v3.checkprinter.device.";
    /**
     * A sale of 2 x 150.00 + 1 x 200.50 = 500.50, paid 300.00 in cash and 200.50 by card, so the
     * payments match the total exactly.
     */
    static final String SALE = "{\"userFIO\":\"Иванова\",\"personList\":[{\"name\":\"Гость 1\",\"itemList\":["
            + "{\"name\":\"Кофе\",\"priceWithDiscount\":150.0,\"quantity\":2.0},"
            + "{\"name\":\"Торт\",\"priceWithDiscount\":200.5,\"quantity\":1.0}]}],"
            + "\"paymentMoneyValue\":300.0,\"paymentElectronicallyValue\":200.5}";
    /**
     * Returns one of the sale's items, 150.00 in cash.
     */
    static final String RETURN = "{\"personList\":[{\"name\":\"Гость 1\",\"itemList\":["
            + "{\"name\":\"Кофе\",\"priceWithDiscount\":150.0,\"quantity\":1.0}]}],\"paymentMoneyValue\":150.0}";
    /**
     * Unlike an empty personList, this check gets as far as the printer: the receipt is cancelled
     * and ЧЕК АННУЛИРОВАН is printed.
     */
    static final String EMPTY_ITEMS = "{\"personList\":[{\"name\":\"Гость 1\",\"itemList\":[]}],\"paymentMoneyValue\":10.0}";
    static final String TEXT = "{\"lineList\":[\"Строка для печати\"],\"needHeader\":true,\"needCut\":true}";
    static final String KITCHEN = "{\"checkNum\":5,\"personList\":[{\"itemList\":[{\"name\":\"Суп\",\"quantity\":2}]}]}";
    // GS1 code: 01 + GTIN-14 with its check digit, 21 + serial
    static final String MARK_HEX = hex("0104600439931256215Zn3gN");

    /**
     * Set by each test and closed in stop().
     */
    private AppHarness app;

    @After
    public void stop() {
        if (app != null) {
            app.close();
        }
    }

    /**
     * Every model saved this way points at the local host on port 5555, whatever the port type,
     * and has printCheckNum turned off.
     */
    static String device(String model, String port) {
        return "{\"name\":\"ККТ\",\"modelClassName\":\"" + PKG + model + "\",\"type\":\"CHECK_PRINTER\",\"portType\":\""
                + port + "\",\"lanAddress\":\"127.0.0.1\",\"lanPort\":5555,\"config\":{\"printCheckNum\":\"false\"}}";
    }

    /**
     * Two uppercase hex digits per ISO-8859-1 byte, e.g. "01" gives 3031.
     */
    static String hex(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.ISO_8859_1)) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * Asserts that the action was refused, showing the whole answer on failure, and returns
     * errorMessage for the caller to match.
     */
    String fails(String action, String data) throws Exception {
        JsonNode r = app.action(action, data);
        assertFalse(action + ": " + r, r.get("isSuccess").asBoolean());
        return r.get("errorMessage").asText();
    }

    static String printed() throws Exception {
        // A missing file reads as empty, so a check for text that was never printed fails on its
        // assertion rather than throwing.
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fptr-printer.txt");
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** A sale on a closed shift opens it, prints both items, and the Z report has their sums. */
    void saleThenZReport() throws Exception {
        // The shift is closed at this point, so the sale's output is preceded by the shift-opening
        // report; the indexOf comparison below checks that order.
        JsonNode sale = app.done("checkprinter/printCheck", SALE);
        long saleDoc = sale.get("documentNumber").asLong();
        assertEquals(500.5, sale.get("receiptSum").asDouble(), 0.001);
        String out = printed();
        assertTrue(out, out.indexOf("ОТЧЕТ ОБ ОТКРЫТИИ СМЕНЫ") < out.indexOf("ФД №" + saleDoc));
        // Each item line is its name, then quantity x price = sum, e.g. 2 x 150.00 = 300.00, and
        // the payments follow ИТОГ in cash-then-card order.
        assertTrue(out, out.matches("(?s).*Кофе\\n +2 x 150.00 +=300.00.*Торт\\n +1 x 200.50 +=200.50.*ИТОГ +=500.50"
                + "\\nНАЛИЧНЫМИ +=300.00\\nБЕЗНАЛИЧНЫМИ +=200.50.*"));

        // The Z report sums the one sale: 300.0 cash, 200.5 card, one receipt.
        JsonNode z = app.done("checkprinter/reportZ", "{}");
        assertEquals(300.0, z.get("sellCashValue").asDouble(), 0.001);
        assertEquals(200.5, z.get("sellElectronicallyValue").asDouble(), 0.001);
        assertEquals(1, z.get("sellReceiptCount").asInt());
        // A second Z report on the now-closed shift is refused.
        assertTrue(fails("checkprinter/reportZ", "{}").startsWith("Z-отчет уже был распечатан"));
    }

    @Test
    public void atolDriverRunsTheShiftAndItsDocuments() throws Exception {
        app = AppHarness.start();
        assertTrue(app.saveDevices(device("AtolCheckPrinter", "LAN")).get("isSuccess").asBoolean());
        saleThenZReport();

        // openSession answers with null data; the new shift opens with 1000.0 in the drawer.
        assertEquals("null", app.done("checkprinter/openSession", "{\"sum\":1000.0,\"userFIO\":\"Иванова\"}").toString());
        app.done("checkprinter/cashIncome", "{\"sum\":500.0}");
        app.done("checkprinter/cashOutcome", "{\"sum\":200.0}");
        // Drawer so far: 1000 + 500 - 200 = 1300. The cash return of 150 leaves 1150, the balance
        // the Z report prints at the end.
        long returnDoc = app.done("checkprinter/printReturnCheck", RETURN).get("documentNumber").asLong();
        // Reads the return's fiscal tags by the document number it got; tag 1020 must equal the
        // return's 150.0.
        JsonNode tags = app.done("checkprinter/getCheckData", "{\"docNumber\":" + returnDoc + "}");
        assertEquals("receipt", tags.get("fiscalDocumentType").asText());
        assertEquals(150.0, tags.get("tagList").get("1020").asDouble(), 0.001);
        // 5000 is more than the 1150 the drawer holds after the return.
        assertTrue(fails("checkprinter/cashOutcome", "{\"sum\":5000.0}").startsWith("Недостаточно наличных"));

        // Each action here only has to succeed; what they print is checked together afterwards.
        for (String action : new String[]{"reportX", "openDrawer", "copyLastDoc", "infoReport", "ofdTest",
                "ofdExchangeReport", "continuePrinting", "loadDeviceInfo"}) {
            app.done("checkprinter/" + action, "{}");
        }
        app.done("checkprinter/printText", TEXT);
        app.done("checkprinter/printPredCheck", SALE);
        app.done("checkprinter/printKitchenReceipt", KITCHEN);
        String out = printed();
        // Each fragment is looked for anywhere in the accumulated output, so only its presence is
        // checked, not its order.
        for (String text : new String[]{"ВНЕСЕНИЕ", "ВЫПЛАТА", "ВОЗВРАТ ПРИХОДА", "ОТЧЕТ БЕЗ ГАШЕНИЯ", "КОПИЯ",
                "ИНФОРМАЦИЯ О ККТ", "ДИАГНОСТИКА СОЕДИНЕНИЯ С ОФД", "СОСТОЯНИИ РАСЧЕТОВ", "Строка для печати",
                "СЧЕТ (ПРЕДЧЕК)", "Суп", "[денежный ящик открыт]"}) {
            assertTrue(text, out.contains(text));
        }
        JsonNode z = app.done("checkprinter/reportZ", "{}");
        // Number 2, because saleThenZReport closed the first shift.
        assertEquals(2, z.get("number").asInt());
        assertEquals(150.0, z.get("sellReturnCashValue").asDouble(), 0.001);
        assertTrue(printed().matches("(?s).*НАЛИЧНЫХ В КАССЕ +=1150.00.*"));
        // This model refuses checkConnection outright.
        assertTrue(fails("checkprinter/checkConnection", "{}").contains("не поддерживает"));
    }

    @Test
    public void atolDriverRegistrationMarksCorrectionAndFnClose() throws Exception {
        app = AppHarness.start();
        app.saveDevices(device("AtolCheckPrinter", "USB"));

        // The current registration is read and then edited in place, so saveRegistration gets
        // every field it had plus the changes.
        JsonNode reg = app.done("checkprinter/getCurrentRegistration", "{}");
        assertTrue(reg.get("correctRegistration").asBoolean());
        // re-registration to FFD 1.2 with marking
        ((com.fasterxml.jackson.databind.node.ObjectNode) reg).put("orgName", "ООО \"Новое имя\"")
                .put("code", "REGISTRATION_CODE_PLACEHOLDER").put("ffdVersion", "FFD_1_2").put("correctReason2", "FfdVersionChanged")
                .put("modeGoodsMarking", true).put("oismHost", "127.0.0.1").put("oismPort", 7778);
        app.done("checkprinter/saveRegistration", reg.toString());
        JsonNode now = app.done("checkprinter/getCurrentRegistration", "{}");
        assertEquals("ООО \"Новое имя\"", now.get("orgName").asText());
        assertEquals("FFD_1_2", now.get("ffdVersion").asText());
        // A code of "1" is refused.
        assertTrue(fails("checkprinter/saveRegistration", "{\"code\":\"1\"}").startsWith("Неверный код"));

        assertEquals("CORRECT", app.done("checkprinter/checkGoodsMarkForSale", "{\"markHex\":\"" + MARK_HEX + "\"}").get("status").asText());
        // This code differs from MARK_HEX in one digit of its GTIN part, and that makes it
        // NOT_CORRECT.
        assertEquals("NOT_CORRECT", app.done("checkprinter/checkGoodsMarkForSale", "{\"markHex\":\"" + hex("0104600439931257215Zn3gN") + "\"}").get("status").asText());
        // a marked item sells once; selling the same code again is refused by the app's M1 rule
        String marked = "{\"personList\":[{\"name\":\"Гость 1\",\"itemList\":[{\"name\":\"Пиво\",\"priceWithDiscount\":120.0,"
                + "\"quantity\":1.0,\"markHex\":\"" + MARK_HEX + "\"}]}],\"paymentMoneyValue\":120.0}";
        // The first sale of the marked item succeeds, and its line carries the [М] label.
        app.done("checkprinter/printCheck", marked);
        assertTrue(printed().contains("1. Пиво [М]"));
        assertTrue(fails("checkprinter/printCheck", marked).startsWith("Некоторые марки являются не валидными"));

        // A self-made sale correction for 99.0 with its base document; the test only requires a
        // document number above 1, since earlier documents in this test came first.
        JsonNode corr = app.done("checkprinter/printCorrectionCheck", "{\"type\":\"sellCorrection\",\"correctionType\":\"self\","
                + "\"correctionDocName\":\"Акт\",\"correctionBaseNumber\":\"7\",\"correctionBaseDate\":\"01.12.2026\",\"moneySum\":99.0,"
                + "\"itemList\":[{\"name\":\"Коррекция\",\"priceWithDiscount\":99.0,\"quantity\":1.0}]}");
        assertTrue(corr.get("documentNumber").asLong() > 1);
        assertTrue(printed().contains("КОРРЕКЦИЯ ПРИХОДА"));
        assertTrue(printed().contains("7 от 01.12.2026"));

        // closeFN is refused while the shift is open, so reportZ has to run first.
        assertTrue(fails("checkprinter/closeFN", "{\"code\":\"CLOSE_FN_CODE_PLACEHOLDER\"}").contains("смена должна быть закрыта"));
        app.done("checkprinter/reportZ", "{}");
        // documents the device has not yet sent to the OFD: device info counts them, the storage stays open
        System.setProperty("fptr.ofdUnsent", "2");
        try {
            app.done("checkprinter/loadDeviceInfo", "{}");
            // loadDeviceInfo stores the counts in the saved device's settings record, which is
            // read here directly through MainService.
            Map<String, String> info = MainService.deviceService.getCheckPrinterDevice(null).getSettingsRecord().deviceInfo;
            assertEquals("2", info.get("ofdUnsentCount"));
            assertTrue(info.toString(), info.containsKey("ofdUnsentDate"));
            assertTrue(fails("checkprinter/closeFN", "{\"code\":\"CLOSE_FN_CODE_PLACEHOLDER\"}").startsWith("Еще не все документы отправлены в ОФД (2)"));
        } finally {
            System.clearProperty("fptr.ofdUnsent");
        }
        // With nothing unsent the storage closes, and from then on checks are refused.
        app.done("checkprinter/closeFN", "{\"code\":\"CLOSE_FN_CODE_PLACEHOLDER\"}");
        assertTrue(fails("checkprinter/printCheck", SALE).contains("ФН закрыт"));
    }

    @Test
    public void checksTheAppRefusesOrTheDeviceRefuses() throws Exception {
        app = AppHarness.start();
        // Nothing answers at this documentation-range address, so saving the device fails to
        // connect and the save itself reports Нет связи.
        JsonNode far = app.saveDevices("{\"name\":\"ККТ\",\"modelClassName\":\"" + PKG + "AtolCheckPrinter\",\"type\":\"CHECK_PRINTER\","
                + "\"portType\":\"LAN\",\"lanAddress\":\"192.0.2.1\",\"lanPort\":5555,\"config\":{}}");
        assertFalse(far.get("isSuccess").asBoolean());
        assertTrue(far.toString(), far.get("errorMessage").asText().startsWith("Нет связи"));

        app.saveDevices(device("AtolCheckPrinter", "UART"));
        // A check with no persons at all is refused by the app with this exact text.
        assertEquals("Список оплаты пустой", fails("checkprinter/printCheck", "{\"personList\":[],\"paymentMoneyValue\":10.0}"));
        assertEquals("Чек не содержит позиций", fails("checkprinter/printCheck", EMPTY_ITEMS));
        // The empty-items check was begun on the device and then cancelled.
        assertTrue(printed().contains("ЧЕК АННУЛИРОВАН"));
        // the receipt was cancelled: the next sale goes through
        app.done("checkprinter/printCheck", SALE);
    }

    @Test
    public void returnIsPrintedAfterASaleOfTheSameTotal() throws Exception {
        app = AppHarness.start();
        app.saveDevices(device("AtolCheckPrinter", "LAN"));
        // A sale made with the RETURN body, 150.00 in cash, so the return below has a sale of the
        // same total before it.
        long saleDoc = app.done("checkprinter/printCheck", RETURN).get("documentNumber").asLong();
        // the app's stored number lags the printer's (the sale's number was not saved)
        AppSettingsRecord settings = MainService.configService.getSettings();
        // The stored number is set one behind the sale's, as if the sale's number had not been
        // saved.
        settings.checkPrinterLastDocNum = String.valueOf(saleDoc - 1);
        MainService.configService.saveSettings(settings);
        // The return must still get the number right after the sale.
        assertEquals(saleDoc + 1, app.done("checkprinter/printReturnCheck", RETURN).get("documentNumber").asLong());
        assertTrue(printed().contains("ВОЗВРАТ ПРИХОДА"));
    }

    @Test
    public void atolExConnectsLazilyAndDisconnectsWhenIdle() throws Exception {
        app = AppHarness.start();
        app.saveDevices(device("AtolExCheckPrinter", "LAN"));
        // The device object the app holds; its fptr field is inspected to see whether the
        // connection is open.
        AtolExCheckPrinter printer = (AtolExCheckPrinter) MainService.deviceService.getCheckPrinterDevice(null);
        // The connection is opened by the first job.
        app.done("checkprinter/printCheck", SALE);
        assertTrue(printer.fptr.isOpened());

        // what MainService's disconnect timer runs
        Method timerWork = MainService.class.getDeclaredMethod("disconnectKkmIfNeed");
        timerWork.setAccessible(true);
        timerWork.invoke(app.service.get());
        assertFalse(printer.fptr.isOpened());

        // The next job reopens the connection by itself, and the Z report has the sale's 300.0
        // cash.
        JsonNode z = app.done("checkprinter/reportZ", "{}");
        assertTrue(printer.fptr.isOpened());
        assertEquals(300.0, z.get("sellCashValue").asDouble(), 0.001);
        app.done("checkprinter/openDrawer", "{}");

        // while the idle check holds the printer (here for 1.5 s), a registration read waits for it
        CountDownLatch held = new CountDownLatch(1);
        // Holds the printer's monitor for 1.5 s; held makes the main thread wait until the lock is
        // taken before it starts timing.
        new Thread(() -> {
            synchronized (printer) {
                held.countDown();
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                }
            }
        }).start();
        held.await();
        long start = System.nanoTime();
        app.done("checkprinter/getCurrentRegistration", "{}");
        // Over 1 s means the registration read waited for the printer's monitor rather than
        // running alongside the holder.
        assertTrue(System.nanoTime() - start > 1_000_000_000L);
    }

    @Test
    public void atolPrinterPrintsChecksAsTextOnly() throws Exception {
        app = AppHarness.start();
        // Adds bluetoothAddress by inserting it just before the config key.
        String bluetooth = device("AtolPrinterCheckPrinter", "BLUETOOTH").replace("\"config\"", "\"bluetoothAddress\":\"00:11:22:33:44:55\",\"config\"");
        // Android 12 asks the user for the Bluetooth permission; until it is granted the device does not connect
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        JsonNode refused = app.saveDevices(bluetooth);
        assertTrue(refused.toString(), refused.path("errorMessage").asText().contains("Bluetooth"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        app.saveDevices(bluetooth);
        // This model answers a check with null data, so there is no document number to read.
        assertEquals("null", app.done("checkprinter/printCheck", SALE).toString());
        // the seller's pinpad slip is a document of its own, and the customer's check one more
        app.done("checkprinter/printCheck", SALE.replace("{\"userFIO\"", "{\"pinpadResultSeller\":[\"СЛИП ПРОДАВЦА\"],\"userFIO\""));
        assertTrue(printed(), printed().matches("(?s).*СЛИП ПРОДАВЦА\\n=+\\n[^=]*ПРОДАЖА[^=]*Торт.*"));
        app.done("checkprinter/printReturnCheck", RETURN);
        app.done("checkprinter/printPredCheck", SALE);
        app.done("checkprinter/printText", TEXT);
        app.done("checkprinter/printKitchenReceipt", KITCHEN);
        app.done("checkprinter/openDrawer", "{}");
        app.done("checkprinter/infoReport", "{}");
        app.done("checkprinter/loadDeviceInfo", "{}");
        String out = printed();
        assertTrue(out, out.contains("ИНФОРМАЦИЯ О ККТ"));
        assertTrue(out, out.contains("ПРОДАЖА") && out.contains("ВОЗВРАТ") && out.contains("Торт") && out.contains("Суп"));
        // Checks are printed as plain text, never as a КАССОВЫЙ ЧЕК.
        assertFalse(out.contains("КАССОВЫЙ ЧЕК"));
        // Every listed action is refused; {"sum":1.0} serves as the body for all of them.
        for (String action : new String[]{"reportZ", "reportX", "openSession", "cashIncome", "cashOutcome",
                "printCorrectionCheck", "ofdTest", "copyLastDoc", "checkConnection"}) {
            assertTrue(action, fails("checkprinter/" + action, "{\"sum\":1.0}").contains("не поддерживает"));
        }
    }

    @Test
    public void atolServiceRunsTheShiftThroughTheDriverService() throws Exception {
        app = AppHarness.start();
        // The driver-service model over USB, held to the same sale and Z report as the driver
        // model.
        app.saveDevices(device("AtolServiceCheckPrinter", "USB"));
        saleThenZReport();

        // Opening with 700.0 prints a cash deposit, ВНЕСЕНИЕ.
        app.done("checkprinter/openSession", "{\"sum\":700.0}");
        assertTrue(printed().contains("ВНЕСЕНИЕ"));
        app.done("checkprinter/cashOutcome", "{\"sum\":100.0}");
        long returnDoc = app.done("checkprinter/printReturnCheck", RETURN).get("documentNumber").asLong();
        assertEquals(150.0, app.done("checkprinter/getCheckData", "{\"docNumber\":" + returnDoc + "}").get("tagList").get("1020").asDouble(), 0.001);
        for (String action : new String[]{"reportX", "openDrawer", "copyLastDoc", "ofdTest", "ofdExchangeReport",
                "continuePrinting", "loadDeviceInfo"}) {
            app.done("checkprinter/" + action, "{}");
        }
        // FFD 1.2: a weighed item given in grams, at VAT 18/118
        MainService.deviceService.getCheckPrinterDevice(null).getSettingsRecord().deviceInfo.put("ffdVersion", "1.2");
        // 0.5 of a 300.0 item is 150.0, which matches the cash paid; quantityRaw gives the same
        // weight as 500 grams.
        app.done("checkprinter/printCheck", "{\"personList\":[{\"name\":\"Гость 1\",\"itemList\":[{\"name\":\"Сыр\",\"priceWithDiscount\":300.0,"
                + "\"quantity\":0.5,\"quantityRaw\":500.0,\"goodsUnitType\":\"WEIGHT\",\"vatType\":\"VAT118\"}]}],\"paymentMoneyValue\":150.0}");
        assertTrue(printed().matches("(?s).*Сыр\\n.*НДС 18/118.*"));
        app.done("checkprinter/printText", TEXT);
        app.done("checkprinter/printPredCheck", SALE);
        app.done("checkprinter/printKitchenReceipt", KITCHEN);
        assertEquals("CORRECT", app.done("checkprinter/checkGoodsMarkForSale", "{\"markHex\":\"" + MARK_HEX + "\"}").get("status").asText());
        // An empty item list is refused on this model too, and the cancelled receipt shows up in
        // the output checked below.
        assertEquals("Чек не содержит позиций", fails("checkprinter/printCheck", EMPTY_ITEMS));
        String out = printed();
        for (String text : new String[]{"ВЫПЛАТА", "ВОЗВРАТ ПРИХОДА", "ОТЧЕТ БЕЗ ГАШЕНИЯ", "КОПИЯ", "СОСТОЯНИИ РАСЧЕТОВ",
                "Строка для печати", "СЧЕТ (ПРЕДЧЕК)", "Суп", "ЧЕК АННУЛИРОВАН"}) {
            assertTrue(text, out.contains(text));
        }
        JsonNode z = app.done("checkprinter/reportZ", "{}");
        assertEquals(150.0, z.get("sellReturnCashValue").asDouble(), 0.001);
        // Registration, correction, closing the storage, the info report and checkConnection are
        // all refused on this model.
        for (String action : new String[]{"infoReport", "printCorrectionCheck", "getCurrentRegistration",
                "saveRegistration", "closeFN", "checkConnection"}) {
            assertTrue(action, fails("checkprinter/" + action, "{}").contains("не поддерживает"));
        }
    }

    @Test
    public void testPrinterAnswersFromTheAppItself() throws Exception {
        app = AppHarness.start();
        // No port or address is given for this model.
        app.saveDevices("{\"name\":\"T\",\"modelClassName\":\"" + PKG + "TestTextCheckPrinter\",\"type\":\"CHECK_PRINTER\",\"config\":{\"ffdVersion\":\"1.0\"}}");
        // Its answers are fixed: the first check is number 12 and the first Z report number 1.
        assertEquals(12, app.done("checkprinter/printCheck", SALE).get("documentNumber").asInt());
        assertEquals(1, app.done("checkprinter/reportZ", "{}").get("number").asInt());
        for (String action : new String[]{"openSession", "cashIncome", "cashOutcome", "reportX", "openDrawer",
                "infoReport", "ofdTest", "copyLastDoc", "printPredCheck", "printKitchenReceipt", "continuePrinting",
                "loadDeviceInfo"}) {
            // One body with a sum and empty person and item lists serves every action in the list.
            app.done("checkprinter/" + action, "{\"sum\":1.0,\"personList\":[],\"itemList\":[]}");
        }
        app.done("checkprinter/printText", TEXT);
        // The remaining actions are refused.
        for (String action : new String[]{"ofdExchangeReport", "checkConnection", "getCheckData", "getCurrentRegistration",
                "saveRegistration", "closeFN", "checkGoodsMarkForSale"}) {
            assertTrue(action, fails("checkprinter/" + action, "{}").contains("не поддерживает"));
        }
    }
}
