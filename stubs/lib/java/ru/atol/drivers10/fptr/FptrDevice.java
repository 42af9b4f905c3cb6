/*
 * Stand-in for the fiscal printer itself, the device the driver (ru.atol.drivers10) and its
 * service app talk to; no registry serves either. One in-process device per app files folder: the
 * driver stand-in (Fptr) and the driver service stand-in (DriverService) both reach it, whatever
 * connection settings they were given. It keeps the fiscal state the app reads back (shift and its
 * number, document numbers counting up, receipt sums and payments, cash in the drawer, the
 * registration data and device settings) and appends what a printer would print to
 * <files folder>/fptr-printer.txt.
 */
package ru.atol.drivers10.fptr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.CRC32;

import org.slf4j.LoggerFactory;

public class FptrDevice {

    /** Error the device answers with; code and text go to errorCode()/errorDescription(). */
    public static class DeviceError extends RuntimeException {
        public final int code;

        public DeviceError(int code, String description) {
            super(description);
            this.code = code;
        }
    }

    // error codes (the app reacts to 1, 2, 68, 73, 82 and 83 by number)
    public static final int E_NOT_CONNECTED = 1;
    public static final int E_NO_LINK = 2;
    public static final int E_SHIFT_EXPIRED = 68;
    public static final int E_SHIFT_CLOSED_Z = 73;
    public static final int E_RECEIPT_OPEN = 82;
    public static final int E_SHIFT_OPEN = 83;
    public static final int E_SHIFT_CLOSED = 140;
    public static final int E_RECEIPT_NOT_OPEN = 141;
    public static final int E_EMPTY_RECEIPT = 142;
    public static final int E_NOT_PAID = 143;
    public static final int E_NONCASH_OVERPAY = 144;
    public static final int E_NO_CASH = 145;
    public static final int E_FN_STATE = 146;
    public static final int E_DOC_NOT_FOUND = 147;
    public static final int E_BAD_PARAM = 148;
    public static final int E_NOT_SUPPORTED = 149;
    public static final int E_MARK = 150;

    public static final String NOT_SUPPORTED_TEXT = "Не поддерживается в данной версии";

    public static final int LINE_WIDTH = 42;
    public static final String MODEL_NAME = "ККТ (стенд)";
    public static final String FIRMWARE_VERSION = "1.0.0";
    public static final String CONFIGURATION_VERSION = "1.0";

    // FN states as fnQueryData reports them
    public static final int FN_READY = 1;
    public static final int FN_FISCAL = 3;
    public static final int FN_CLOSED = 7;

    private static final Map<String, FptrDevice> DEVICES = new HashMap<>();

    /** The device of one app: keyed by its files folder, so each app (and each test) has its own. */
    public static synchronized FptrDevice forDirectory(File dir) {
        String key = dir.getAbsolutePath();
        FptrDevice device = DEVICES.get(key);
        if (device == null) {
            device = new FptrDevice(dir);
            DEVICES.put(key, device);
            LoggerFactory.getLogger(FptrDevice.class).info("Fiscal printer stand-in: prints to " + device.printFile);
        }
        return device;
    }

    public static class Item {
        public String name;
        public double price;
        public double quantity;
        public double sum;
        public int tax;            // 1 18%, 2 10%, 3 18/118, 4 10/110, 5 0%, 6 none, 7 20%, 8 20/120
        public int department;
        public int unit;
        public String mark;        // printable form of the marking code, null when none
        public int markStatus;     // planned mark status: 1,2 sold; 3,4 returned
    }

    public static class Doc {
        public long number;
        public String type;        // registration, reRegistration, openShift, closeShift, receipt, correction, ofdReport, closeArchive
        public int receiptType;
        public double total;
        public long shiftNumber;
        public long receiptNumber;
        public Date date;
        public long fiscalSign;
        public List<String> lines = new ArrayList<>();
        public Map<String, Object> tags = new LinkedHashMap<>();

        public String fiscalSignText() {
            return String.format(Locale.ROOT, "%010d", fiscalSign);
        }
    }

    private static class Receipt {
        int type;
        String operator;
        Map<Integer, Object> attrs = new HashMap<>();
        List<Item> items = new ArrayList<>();
        double[] payments = new double[10];
        List<String> lines = new ArrayList<>();
    }

    private static class MarkCheck {
        String mark;
        int status;
        int result;
    }

    private final File printFile;
    private final String serialNumber;
    private final String fnSerialNumber;

    private int fnStatus = FN_FISCAL;
    private Date fnActivated = new Date();
    private final Map<Integer, Object> registration = new TreeMap<>();
    private final Map<Integer, Object> settings = new TreeMap<>();

    private boolean shiftOpen;
    private long shiftNumber;
    private Date shiftOpened;
    private long receiptNumber;
    private double cash;
    private double shiftCashIn;
    private double shiftCashOut;
    private final Map<Integer, double[]> shiftSums = new TreeMap<>();
    private final Map<Integer, Long> shiftCounts = new TreeMap<>();
    private final Map<Integer, Double> shiftDepartments = new TreeMap<>();

    private long lastDocNumber;
    private final List<Doc> docs = new ArrayList<>();
    private Doc lastReceipt;

    private Receipt receipt;
    private List<String> nonFiscal;
    private int drawerOpenings;

    private final Set<String> soldMarks = new HashSet<>();
    private MarkCheck pendingMark;
    private final List<MarkCheck> acceptedMarks = new ArrayList<>();

    private FptrDevice(File dir) {
        this.printFile = new File(dir, "fptr-printer.txt");
        // Factory numbers come from the hash of the folder path, so the same folder gives the same
        // serial and storage number on every run, where a real device carries numbers set at the
        // factory.
        long id = Math.abs((long) dir.getAbsolutePath().hashCode());
        this.serialNumber = String.format(Locale.ROOT, "%014d", id);
        this.fnSerialNumber = String.format(Locale.ROOT, "99%014d", id);

        // the registration the device left the service centre with
        registration.put(1048, "ООО \"Организация\"");
        registration.put(1009, "г. Москва, ул. Примерная, д. 1");
        registration.put(1018, "7700000000");
        registration.put(1187, "Торговый зал");
        registration.put(1037, "0000000001000001");
        registration.put(1060, "www.nalog.gov.ru");
        registration.put(1117, "receipts@example.org");
        registration.put(1046, "ОФД");
        registration.put(1017, "7700000001");
        registration.put(1062, 1L);
        registration.put(1057, 0L);
        registration.put(1209, 105L);
        registration.put(1002, false);
        registration.put(1001, false);
        registration.put(1056, false);
        registration.put(1109, false);
        registration.put(1110, false);
        registration.put(1108, false);
        registration.put(1193, false);
        registration.put(1126, false);
        registration.put(1207, false);
        registration.put(1221, false);
        registration.put(65855, false);
        registration.put(65856, false);
        registration.put(65857, false);

        settings.put(50, 1L);
        settings.put(273, "127.0.0.1");
        settings.put(274, 7777L);
        settings.put(276, 1L);
        settings.put(1000, "127.0.0.1");
        settings.put(1001, 7778L);

        // The device starts out registered, with this preset registration and one registration
        // document already stored as number 1, so fnOperation with operation 0 fails until the
        // storage has been closed; the document is not written to the print file.
        Doc doc = newDoc("registration");
        doc.lines.add(center("ОТЧЕТ О РЕГИСТРАЦИИ"));
        finishDoc(doc, false);
    }

    public File getPrintFile() {
        return printFile;
    }

    // ------------------------------------------------------------------ state read back

    public synchronized boolean isShiftOpen() {
        return shiftOpen;
    }

    /** 0 closed, 1 opened, 2 expired (open longer than 24 hours). */
    public synchronized int getShiftState() {
        if (!shiftOpen) {
            return 0;
        }
        return System.currentTimeMillis() - shiftOpened.getTime() > 24L * 3600 * 1000 ? 2 : 1;
    }

    public synchronized long getShiftNumber() {
        return shiftNumber;
    }

    public synchronized Date getShiftExpiry() {
        return shiftOpened == null ? null : new Date(shiftOpened.getTime() + 24L * 3600 * 1000);
    }

    public synchronized long getReceiptNumber() {
        return receiptNumber;
    }

    public synchronized double getCash() {
        return cash;
    }

    public synchronized double getShiftSum(int receiptType, int paymentType) {
        double[] sums = shiftSums.get(receiptType);
        return sums == null || paymentType < 0 || paymentType >= sums.length ? 0 : sums[paymentType];
    }

    public synchronized long getShiftCount(int receiptType) {
        Long c = shiftCounts.get(receiptType);
        return c == null ? 0 : c;
    }

    public synchronized long getLastDocNumber() {
        return lastDocNumber;
    }

    public synchronized Doc getLastDoc() {
        return docs.isEmpty() ? null : docs.get(docs.size() - 1);
    }

    public synchronized Doc getLastReceipt() {
        return lastReceipt;
    }

    public synchronized Doc getDoc(long number) {
        for (Doc d : docs) {
            if (d.number == number) {
                return d;
            }
        }
        throw new DeviceError(E_DOC_NOT_FOUND, "Документ №" + number + " не найден в ФН");
    }

    public synchronized boolean isReceiptOpen() {
        return receipt != null;
    }

    public synchronized int getFnStatus() {
        return fnStatus;
    }

    public synchronized Date getFnValidity() {
        Calendar c = Calendar.getInstance();
        c.setTime(fnActivated);
        // A fixed 15 months after activation, where a real fiscal storage reports the term of its
        // own model.
        c.add(Calendar.MONTH, 15);
        return c.getTime();
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getFnSerialNumber() {
        return fnSerialNumber;
    }

    public synchronized Map<Integer, Object> getRegistration() {
        return new TreeMap<>(registration);
    }

    public synchronized Object getSetting(int id) {
        if (!settings.containsKey(id)) {
            throw new DeviceError(E_BAD_PARAM, "Неизвестная настройка " + id);
        }
        return settings.get(id);
    }

    public synchronized void setSetting(int id, Object value) {
        settings.put(id, value);
    }

    public synchronized long getFfdVersion() {
        return toLong(registration.get(1209));
    }

    public synchronized boolean isAutonomous() {
        return Boolean.TRUE.equals(registration.get(1002));
    }

    public synchronized int getDrawerOpenings() {
        return drawerOpenings;
    }

    // ------------------------------------------------------------------ shift and cash

    public synchronized Doc openShift(String operator) {
        checkFiscal();
        checkNoReceipt();
        if (shiftOpen) {
            throw new DeviceError(E_SHIFT_OPEN, "Смена открыта - операция невозможна");
        }
        shiftNumber++;
        shiftOpen = true;
        shiftOpened = new Date();
        receiptNumber = 0;
        shiftCashIn = 0;
        shiftCashOut = 0;
        shiftSums.clear();
        shiftCounts.clear();
        shiftDepartments.clear();

        Doc doc = newDoc("openShift");
        doc.lines.add(center("ОТЧЕТ ОБ ОТКРЫТИИ СМЕНЫ"));
        doc.lines.add(row("СМЕНА", "№" + shiftNumber));
        addOperator(doc, operator);
        finishDoc(doc);
        return doc;
    }

    /** Z report: prints the shift totals, then closes the shift. */
    public synchronized Doc closeShift(String operator) {
        checkFiscal();
        checkNoReceipt();
        if (!shiftOpen) {
            throw new DeviceError(E_SHIFT_CLOSED_Z, "Смена закрыта - операция невозможна");
        }
        Doc doc = newDoc("closeShift");
        doc.lines.add(center("ОТЧЕТ О ЗАКРЫТИИ СМЕНЫ"));
        addShiftTotals(doc.lines);
        addOperator(doc, operator);
        shiftOpen = false;
        finishDoc(doc);
        return doc;
    }

    public synchronized void reportX(String operator) {
        checkNoReceipt();
        List<String> lines = new ArrayList<>();
        lines.add(center("ОТЧЕТ БЕЗ ГАШЕНИЯ (X-ОТЧЕТ)"));
        if (shiftOpen) {
            addShiftTotals(lines);
        } else {
            lines.add(row("СМЕНА ЗАКРЫТА", "№" + shiftNumber));
            lines.add(row("НАЛИЧНЫХ В КАССЕ", money(cash)));
        }
        if (operator != null) {
            lines.add(row("КАССИР", operator));
        }
        print(lines);
    }

    public synchronized void cashIn(double sum, String operator) {
        checkCashOperation(sum);
        cash = round2(cash + sum);
        shiftCashIn = round2(shiftCashIn + sum);
        printCashDoc("ВНЕСЕНИЕ", sum, operator);
    }

    public synchronized void cashOut(double sum, String operator) {
        checkCashOperation(sum);
        if (sum > cash + 0.001) {
            throw new DeviceError(E_NO_CASH, "Недостаточно наличных в денежном ящике (" + money(cash) + ")");
        }
        cash = round2(cash - sum);
        shiftCashOut = round2(shiftCashOut + sum);
        printCashDoc("ВЫПЛАТА", sum, operator);
    }

    private void checkCashOperation(double sum) {
        checkFiscal();
        checkNoReceipt();
        checkShiftForSale();
        if (!(sum > 0)) {
            throw new DeviceError(E_BAD_PARAM, "Неверная сумма: " + sum);
        }
    }

    private void printCashDoc(String title, double sum, String operator) {
        List<String> lines = new ArrayList<>();
        lines.add(center(title));
        lines.add(row("СМЕНА", "№" + shiftNumber));
        lines.add(row("СУММА", money(sum)));
        lines.add(row("НАЛИЧНЫХ В КАССЕ", money(cash)));
        if (operator != null) {
            lines.add(row("КАССИР", operator));
        }
        print(lines);
    }

    public synchronized void openDrawer() {
        drawerOpenings++;
        print(java.util.Collections.singletonList("[денежный ящик открыт]"));
    }

    public synchronized void cut() {
        print(java.util.Collections.singletonList("- - - - - - - - отрезка - - - - - - - -"));
    }

    // ------------------------------------------------------------------ receipts

    public synchronized void openReceipt(int type, Map<Integer, Object> attrs, String operator) {
        checkFiscal();
        if (receipt != null) {
            throw new DeviceError(E_RECEIPT_OPEN, "Чек уже открыт");
        }
        if (nonFiscal != null) {
            throw new DeviceError(E_RECEIPT_OPEN, "Открыт нефискальный документ");
        }
        if (typeName(type) == null) {
            throw new DeviceError(E_BAD_PARAM, "Неверный тип чека: " + type);
        }
        checkShiftForSale();
        receipt = new Receipt();
        receipt.type = type;
        receipt.operator = operator;
        if (attrs != null) {
            receipt.attrs.putAll(attrs);
        }
    }

    public synchronized void addItem(Item item) {
        checkReceiptOpen();
        if (item.name == null || item.name.isEmpty()) {
            throw new DeviceError(E_BAD_PARAM, "Не задано наименование позиции");
        }
        if (item.price < 0 || !(item.quantity > 0)) {
            throw new DeviceError(E_BAD_PARAM, "Неверная цена или количество позиции: " + item.name);
        }
        if (item.sum == 0) {
            item.sum = round2(item.price * item.quantity);
        }
        receipt.items.add(item);
        receipt.lines.add(receipt.items.size() + ". " + item.name + (item.mark != null ? " [М]" : ""));
        receipt.lines.add(row("   " + qty(item.quantity) + " x " + money(item.price), "=" + money(item.sum)));
        receipt.lines.add("   " + taxName(item.tax));
    }

    public synchronized void addPayment(int type, double sum) {
        checkReceiptOpen();
        if (type < 0 || type >= receipt.payments.length || !(sum > 0)) {
            throw new DeviceError(E_BAD_PARAM, "Неверная оплата: тип " + type + ", сумма " + sum);
        }
        receipt.payments[type] = round2(receipt.payments[type] + sum);
    }

    public synchronized double getReceiptTotal() {
        checkReceiptOpen();
        double total = 0;
        for (Item i : receipt.items) {
            total += i.sum;
        }
        return round2(total);
    }

    public synchronized Doc closeReceipt() {
        checkReceiptOpen();
        Receipt r = receipt;
        if (r.items.isEmpty()) {
            throw new DeviceError(E_EMPTY_RECEIPT, "Чек не содержит позиций");
        }
        double total = getReceiptTotal();
        double paid = 0;
        for (double p : r.payments) {
            paid += p;
        }
        paid = round2(paid);
        if (paid + 0.001 < total) {
            throw new DeviceError(E_NOT_PAID, "Сумма оплаты " + money(paid) + " меньше итога чека " + money(total));
        }
        double change = round2(paid - total);
        if (change > r.payments[0] + 0.001) {
            throw new DeviceError(E_NONCASH_OVERPAY, "Сумма безналичных оплат превышает итог чека");
        }
        double cashNet = round2(r.payments[0] - change);
        boolean cashOut = r.type == 2 || r.type == 4 || r.type == 8 || r.type == 9;
        if (cashOut && cashNet > cash + 0.001) {
            throw new DeviceError(E_NO_CASH, "Недостаточно наличных в денежном ящике (" + money(cash) + ")");
        }

        // the receipt is fiscalized from here on
        receipt = null;
        cash = round2(cashOut ? cash - cashNet : cash + cashNet);
        receiptNumber++;
        double[] sums = shiftSums.computeIfAbsent(r.type, k -> new double[10]);
        for (int t = 0; t < sums.length; t++) {
            sums[t] = round2(sums[t] + (t == 0 ? cashNet : r.payments[t]));
        }
        shiftCounts.put(r.type, getShiftCount(r.type) + 1);
        for (Item i : r.items) {
            Double d = shiftDepartments.get(i.department);
            shiftDepartments.put(i.department, round2((d == null ? 0 : d) + (cashOut ? -i.sum : i.sum)));
            if (i.mark != null) {
                if (i.markStatus == 3 || i.markStatus == 4) {
                    soldMarks.remove(i.mark);
                } else {
                    soldMarks.add(i.mark);
                }
            }
        }
        acceptedMarks.clear();

        Doc doc = newDoc(r.type >= 7 ? "correction" : "receipt");
        doc.receiptType = r.type;
        doc.total = total;
        doc.receiptNumber = receiptNumber;
        doc.lines.add(center(r.type >= 7 ? "КАССОВЫЙ ЧЕК КОРРЕКЦИИ" : "КАССОВЫЙ ЧЕК"));
        doc.lines.add(center(typeName(r.type)));
        doc.lines.add(row("СМЕНА №" + shiftNumber, "ЧЕК №" + receiptNumber));
        doc.lines.addAll(r.lines);
        doc.lines.add(row("ИТОГ", "=" + money(total)));
        for (int t = 0; t < r.payments.length; t++) {
            if (r.payments[t] > 0) {
                doc.lines.add(row(paymentName(t), "=" + money(r.payments[t])));
            }
        }
        if (change > 0) {
            doc.lines.add(row("СДАЧА", "=" + money(change)));
        }
        Object contact = r.attrs.get(1008);
        if (contact != null) {
            doc.lines.add(row("ЭЛ. АДР. ПОКУПАТЕЛЯ", String.valueOf(contact)));
        }
        Object basis = r.attrs.get(1179);
        if (basis != null) {
            doc.lines.add(row("ОСНОВАНИЕ КОРРЕКЦИИ", String.valueOf(basis)));
        }
        addOperator(doc, r.operator);

        doc.tags.put("1054", calcType(r.type));
        doc.tags.put("1020", total);
        doc.tags.put("1031", r.payments[0]);
        doc.tags.put("1081", r.payments[1]);
        doc.tags.put("1215", r.payments[2]);
        doc.tags.put("1216", r.payments[3]);
        doc.tags.put("1042", receiptNumber);
        if (r.attrs.get(1055) != null) {
            doc.tags.put("1055", r.attrs.get(1055));
        }
        if (contact != null) {
            doc.tags.put("1008", contact);
        }
        List<Map<String, Object>> items = new ArrayList<>();
        for (Item i : r.items) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("1030", i.name);
            m.put("1079", i.price);
            m.put("1023", i.quantity);
            m.put("1043", i.sum);
            m.put("1199", i.tax);
            if (i.mark != null) {
                m.put("markingCode", i.mark);
            }
            items.add(m);
        }
        doc.tags.put("1059", items);
        lastReceipt = doc;
        finishDoc(doc);
        return doc;
    }

    /** Cancels the open receipt, if any; true when there was one. */
    public synchronized boolean cancelReceipt() {
        if (receipt == null) {
            return false;
        }
        List<String> lines = new ArrayList<>();
        lines.add(center(typeName(receipt.type)));
        lines.addAll(receipt.lines);
        lines.add(center("ЧЕК АННУЛИРОВАН"));
        receipt = null;
        acceptedMarks.clear();
        print(lines);
        return true;
    }

    // ------------------------------------------------------------------ text

    public synchronized void beginNonFiscal() {
        if (receipt != null) {
            throw new DeviceError(E_RECEIPT_OPEN, "Чек уже открыт");
        }
        if (nonFiscal != null) {
            // a document still open is printed as it stands before the next one starts
            endNonFiscal(false);
        }
        nonFiscal = new ArrayList<>();
    }

    public synchronized void endNonFiscal(boolean footer) {
        if (nonFiscal == null) {
            return;
        }
        List<String> lines = nonFiscal;
        nonFiscal = null;
        if (footer) {
            lines.add(center(String.valueOf(registration.get(1048))));
        }
        print(lines);
    }

    /** align 0 left, 1 center, 2 right; doubleWidth halves the characters per line. */
    public synchronized void printText(String text, int align, boolean doubleWidth) {
        List<String> lines = layout(text == null ? "" : text, align, doubleWidth ? LINE_WIDTH / 2 : LINE_WIDTH);
        if (receipt != null) {
            receipt.lines.addAll(lines);
        } else if (nonFiscal != null) {
            nonFiscal.addAll(lines);
        } else {
            print(lines);
        }
    }

    public synchronized void printBarcode(String data, String type) {
        printText("[" + type + ": " + data + "]", 1, false);
    }

    // ------------------------------------------------------------------ reports and copies

    public synchronized void printCopy(Doc doc) {
        List<String> lines = new ArrayList<>();
        lines.add(center("КОПИЯ"));
        lines.addAll(doc.lines);
        print(lines);
    }

    public synchronized void printLastDocCopy() {
        Doc doc = getLastDoc();
        if (doc == null) {
            throw new DeviceError(E_DOC_NOT_FOUND, "В ФН нет документов");
        }
        printCopy(doc);
    }

    public synchronized void infoReport() {
        List<String> lines = new ArrayList<>();
        lines.add(center("ИНФОРМАЦИЯ О ККТ"));
        lines.add(row("МОДЕЛЬ", MODEL_NAME));
        lines.add(row("ЗН ККТ", serialNumber));
        lines.add(row("ФН", fnSerialNumber));
        lines.add(row("РН ККТ", String.valueOf(registration.get(1037))));
        lines.add(row("ИНН", String.valueOf(registration.get(1018))));
        lines.add(row("ФФД", ffdText(getFfdVersion())));
        lines.add(row("ПОСЛЕДНИЙ ФД", "№" + lastDocNumber));
        lines.add(row("СМЕНА", shiftOpen ? "ОТКРЫТА №" + shiftNumber : "ЗАКРЫТА"));
        print(lines);
    }

    public synchronized void ofdTestReport() {
        List<String> lines = new ArrayList<>();
        lines.add(center("ДИАГНОСТИКА СОЕДИНЕНИЯ С ОФД"));
        lines.add(row("СЕРВЕР", settings.get(273) + ":" + settings.get(274)));
        // Always reports zero unsent documents, as ofdExchangeReport does below, since nothing is
        // sent to an operator; fnQueryData reads its own count from a system property.
        lines.add(row("НЕОТПРАВЛЕННЫХ ФД", "0"));
        print(lines);
    }

    /** Report on the state of settlements: a fiscal document of its own. */
    public synchronized Doc ofdExchangeReport(String operator) {
        checkFiscal();
        checkNoReceipt();
        Doc doc = newDoc("ofdReport");
        doc.lines.add(center("ОТЧЕТ О ТЕКУЩЕМ СОСТОЯНИИ РАСЧЕТОВ"));
        doc.lines.add(row("НЕПЕРЕДАННЫХ ФД", "0"));
        doc.lines.add(row("ПОСЛЕДНИЙ ФД", "№" + lastDocNumber));
        addOperator(doc, operator);
        finishDoc(doc);
        return doc;
    }

    public synchronized void departmentsReport(String operator) {
        List<String> lines = new ArrayList<>();
        lines.add(center("ОТЧЕТ ПО СЕКЦИЯМ"));
        lines.add(row("СМЕНА", "№" + shiftNumber));
        for (Map.Entry<Integer, Double> e : shiftDepartments.entrySet()) {
            lines.add(row("СЕКЦИЯ " + e.getKey(), "=" + money(e.getValue())));
        }
        if (operator != null) {
            lines.add(row("КАССИР", operator));
        }
        print(lines);
    }

    // ------------------------------------------------------------------ registration

    /** operation 0 registration, 1 re-registration with FN change, 2 re-registration, 3 FN close. */
    public synchronized Doc fnOperation(int operation, Map<Integer, Object> tags, String operator) {
        checkNoReceipt();
        if (shiftOpen) {
            throw new DeviceError(E_SHIFT_OPEN, "Смена открыта - операция невозможна");
        }
        Doc doc;
        if (operation == 0) {
            if (fnStatus != FN_READY) {
                throw new DeviceError(E_FN_STATE, "ФН не готов к регистрации (статус " + fnStatus + ")");
            }
            registration.putAll(tags);
            fnStatus = FN_FISCAL;
            fnActivated = new Date();
            doc = newDoc("registration");
            doc.lines.add(center("ОТЧЕТ О РЕГИСТРАЦИИ"));
        } else if (operation == 1 || operation == 2) {
            checkFiscal();
            registration.putAll(tags);
            doc = newDoc("reRegistration");
            doc.lines.add(center("ОТЧЕТ ОБ ИЗМ. ПАРАМЕТРОВ РЕГИСТРАЦИИ"));
        } else if (operation == 3) {
            checkFiscal();
            fnStatus = FN_CLOSED;
            doc = newDoc("closeArchive");
            doc.lines.add(center("ОТЧЕТ О ЗАКРЫТИИ ФН"));
        } else {
            throw new DeviceError(E_BAD_PARAM, "Неверный тип операции с ФН: " + operation);
        }
        if (operation != 3) {
            doc.lines.add(row("НАИМЕН. ПОЛЬЗ.", String.valueOf(registration.get(1048))));
            doc.lines.add(row("ИНН", String.valueOf(registration.get(1018))));
            doc.lines.add(row("АДРЕС", String.valueOf(registration.get(1009))));
            doc.lines.add(row("МЕСТО РАСЧЕТОВ", String.valueOf(registration.get(1187))));
            doc.lines.add(row("РН ККТ", String.valueOf(registration.get(1037))));
            doc.lines.add(row("СНО", String.valueOf(registration.get(1062))));
            doc.lines.add(row("ФФД", ffdText(getFfdVersion())));
            doc.lines.add(row("ОФД", registration.get(1046) + " " + registration.get(1017)));
        }
        addOperator(doc, operator);
        finishDoc(doc);
        return doc;
    }

    // ------------------------------------------------------------------ marking codes

    /**
     * Starts the check of one marking code. The FN part checks the code's form (GS1: 01 + GTIN-14
     * with a valid check digit, then 21 + serial); the status part, when the device is not
     * autonomous, checks the planned status against the codes this device has sold. Result bits:
     * 1 checked, 2 form correct, 4 status asked, 8 status as planned, 16 autonomous.
     */
    public synchronized boolean beginMarkCheck(String mark, int status) {
        if (mark == null || mark.isEmpty()) {
            throw new DeviceError(E_BAD_PARAM, "Не задан код маркировки");
        }
        MarkCheck check = new MarkCheck();
        check.mark = mark;
        check.status = status;
        boolean valid = isMarkFormValid(mark);
        int result = 1 | (valid ? 2 : 0);
        if (isAutonomous()) {
            result |= 16;
        } else {
            result |= 4;
            boolean sold = soldMarks.contains(mark);
            // Sold codes are kept only in memory and only by this device, so a code sold through
            // another files folder or before a restart counts as not sold.
            boolean planned = (status == 3 || status == 4) ? sold : !sold;
            if (valid && planned) {
                result |= 8;
            }
        }
        check.result = result;
        pendingMark = check;
        return valid;
    }

    /** Result of the check begun last, or -1 when none is pending. */
    public synchronized int getMarkCheckResult() {
        return pendingMark == null ? -1 : pendingMark.result;
    }

    public synchronized String getPendingMark() {
        return pendingMark == null ? null : pendingMark.mark;
    }

    public synchronized void acceptMark() {
        if (pendingMark == null) {
            throw new DeviceError(E_MARK, "Проверка КМ не начата");
        }
        acceptedMarks.add(pendingMark);
        pendingMark = null;
    }

    public synchronized void declineMark() {
        if (pendingMark == null) {
            throw new DeviceError(E_MARK, "Проверка КМ не начата");
        }
        pendingMark = null;
    }

    public synchronized void cancelMarkCheck() {
        pendingMark = null;
    }

    public synchronized void clearMarkResults() {
        acceptedMarks.clear();
    }

    public synchronized int getAcceptedMarkCount() {
        return acceptedMarks.size();
    }

    static boolean isMarkFormValid(String mark) {
        String m = mark;
        while (!m.isEmpty() && (m.charAt(0) == 29 || m.charAt(0) == 232)) {
            m = m.substring(1);
        }
        // A code of at least 19 characters passes the form check with "21" at positions 16 and 17
        // and any serial after it; for example 01 + 14 GTIN digits + 21 + one character is enough.
        if (m.length() < 19 || !m.startsWith("01") || !m.startsWith("21", 16)) {
            return false;
        }
        String gtin = m.substring(2, 16);
        int sum = 0;
        for (int i = 0; i < 13; i++) {
            char c = gtin.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
            sum += (c - '0') * (i % 2 == 0 ? 3 : 1);
        }
        // Weights run 3,1,3,... from the first of the 13 digits; e.g. twelve zeros then 1 gives
        // sum 3, so the check digit must be (10 - 3) % 10 = 7.
        return gtin.charAt(13) - '0' == (10 - sum % 10) % 10;
    }

    // ------------------------------------------------------------------ helpers

    private void checkFiscal() {
        if (fnStatus != FN_FISCAL) {
            throw new DeviceError(E_FN_STATE, fnStatus == FN_CLOSED ? "ФН закрыт - операция невозможна" : "ККТ не зарегистрирована");
        }
    }

    private void checkNoReceipt() {
        if (receipt != null) {
            throw new DeviceError(E_RECEIPT_OPEN, "Чек уже открыт");
        }
    }

    private void checkReceiptOpen() {
        if (receipt == null) {
            throw new DeviceError(E_RECEIPT_NOT_OPEN, "Чек не открыт");
        }
    }

    private void checkShiftForSale() {
        if (!shiftOpen) {
            throw new DeviceError(E_SHIFT_CLOSED, "Смена закрыта - операция невозможна");
        }
        if (getShiftState() == 2) {
            throw new DeviceError(E_SHIFT_EXPIRED, "Смена превысила 24 часа");
        }
    }

    private Doc newDoc(String type) {
        Doc doc = new Doc();
        doc.number = ++lastDocNumber;
        doc.type = type;
        doc.date = new Date();
        doc.shiftNumber = shiftNumber;
        return doc;
    }

    /** Signs the document, adds the fiscal footer, stores and prints it. */
    private void finishDoc(Doc doc) {
        finishDoc(doc, true);
    }

    private void finishDoc(Doc doc, boolean print) {
        // The fiscal sign is a CRC32 of the storage number, document number, type, time and total,
        // not a signature from a fiscal storage, so it is only consistent within this simulation;
        // tag 1077 carries the same value in hexadecimal behind a fixed prefix.
        CRC32 crc = new CRC32();
        String signed = fnSerialNumber + "|" + doc.number + "|" + doc.type + "|" + doc.date.getTime() + "|" + doc.total;
        crc.update(signed.getBytes(StandardCharsets.UTF_8));
        doc.fiscalSign = crc.getValue();
        String when = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(doc.date);
        doc.lines.add(row("ДАТА", when));
        doc.lines.add(row("ЗН ККТ " + serialNumber, "ФН " + fnSerialNumber));
        doc.lines.add(row("ФД №" + doc.number, "ФП " + doc.fiscalSignText()));

        doc.tags.put("fiscalDocumentType", doc.type);
        doc.tags.put("1040", doc.number);
        doc.tags.put("1012", isoDate(doc.date));
        doc.tags.put("1077", String.format(Locale.ROOT, "3104%08X", doc.fiscalSign));
        doc.tags.put("1038", doc.shiftNumber);
        doc.tags.put("1041", fnSerialNumber);
        doc.tags.put("1013", serialNumber);
        doc.tags.put("1037", registration.get(1037));
        doc.tags.put("1018", registration.get(1018));
        doc.tags.put("1048", registration.get(1048));
        docs.add(doc);
        if (print) {
            print(doc.lines);
        }
    }

    private void addOperator(Doc doc, String operator) {
        if (operator != null) {
            doc.lines.add(row("КАССИР", operator));
            doc.tags.put("1021", operator);
        }
    }

    private void addShiftTotals(List<String> lines) {
        lines.add(row("СМЕНА", "№" + shiftNumber));
        for (Map.Entry<Integer, double[]> e : shiftSums.entrySet()) {
            lines.add(typeName(e.getKey()) + ": ЧЕКОВ " + getShiftCount(e.getKey()));
            double[] sums = e.getValue();
            for (int t = 0; t < sums.length; t++) {
                if (sums[t] != 0) {
                    lines.add(row("  " + paymentName(t), "=" + money(sums[t])));
                }
            }
        }
        lines.add(row("ВНЕСЕНИЙ", "=" + money(shiftCashIn)));
        lines.add(row("ВЫПЛАТ", "=" + money(shiftCashOut)));
        lines.add(row("НАЛИЧНЫХ В КАССЕ", "=" + money(cash)));
    }

    private void print(List<String> lines) {
        StringBuilder sb = new StringBuilder();
        for (String l : lines) {
            sb.append(l.replaceAll("\\s+$", "")).append('\n');
        }
        sb.append(repeat('=', LINE_WIDTH)).append('\n');
        // Printing appends plain text to the file; a write error is reported as a lost link, code
        // 2, and the document that was being finished stays stored and numbered even though its
        // text is not written.
        printFile.getParentFile().mkdirs();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(printFile, true), StandardCharsets.UTF_8)) {
            w.write(sb.toString());
        } catch (IOException e) {
            throw new DeviceError(E_NO_LINK, "Ошибка печати: " + e.getMessage());
        }
    }

    public static String typeName(int type) {
        switch (type) {
            case 1: return "ПРИХОД";
            case 2: return "ВОЗВРАТ ПРИХОДА";
            case 4: return "РАСХОД";
            case 5: return "ВОЗВРАТ РАСХОДА";
            case 7: return "КОРРЕКЦИЯ ПРИХОДА";
            case 8: return "КОРРЕКЦИЯ ВОЗВРАТА ПРИХОДА";
            case 9: return "КОРРЕКЦИЯ РАСХОДА";
            case 10: return "КОРРЕКЦИЯ ВОЗВРАТА РАСХОДА";
            default: return null;
        }
    }

    private static int calcType(int type) {
        switch (type) {
            case 2: case 8: return 2;
            case 4: case 9: return 3;
            case 5: case 10: return 4;
            default: return 1;
        }
    }

    public static String paymentName(int type) {
        switch (type) {
            case 0: return "НАЛИЧНЫМИ";
            case 1: return "БЕЗНАЛИЧНЫМИ";
            case 2: return "ПРЕДОПЛАТА (АВАНС)";
            case 3: return "ПОСТОПЛАТА (КРЕДИТ)";
            default: return "ИНАЯ ФОРМА ОПЛАТЫ";
        }
    }

    public static String taxName(int tax) {
        switch (tax) {
            case 1: return "НДС 18%";
            case 2: return "НДС 10%";
            case 3: return "НДС 18/118";
            case 4: return "НДС 10/110";
            case 5: return "НДС 0%";
            case 7: return "НДС 20%";
            case 8: return "НДС 20/120";
            default: return "БЕЗ НДС";
        }
    }

    public static String ffdText(long code) {
        if (code == 100) return "1.0";
        if (code == 105) return "1.05";
        if (code == 110) return "1.1";
        if (code == 120) return "1.2";
        return String.valueOf(code);
    }

    public static String isoDate(Date d) {
        return d == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(d);
    }

    public static long toLong(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        if (o instanceof Boolean) return (Boolean) o ? 1 : 0;
        if (o instanceof String) {
            try {
                return Long.parseLong(((String) o).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    public static double round2(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    static String money(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private static String qty(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.3f", v);
    }

    private static String repeat(char c, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(c);
        return sb.toString();
    }

    static String row(String left, String right) {
        int gap = LINE_WIDTH - left.length() - right.length();
        return gap >= 1 ? left + repeat(' ', gap) + right : left + " " + right;
    }

    static String center(String text) {
        return layout(text, 1, LINE_WIDTH).get(0);
    }

    private static List<String> layout(String text, int align, int width) {
        List<String> out = new ArrayList<>();
        String rest = text;
        do {
            String part = rest.length() > width ? rest.substring(0, width) : rest;
            rest = rest.substring(part.length());
            int pad = width - part.length();
            if (align == 1) {
                part = repeat(' ', pad / 2) + part;
            } else if (align == 2) {
                part = repeat(' ', pad) + part;
            }
            out.add(part);
        } while (!rest.isEmpty());
        return out;
    }
}
