/*
 * Stand-in for the fiscal printer driver's Fptr class (ru.atol.drivers10), which no registry
 * serves. Written from the app's calls only: parameters are set and read by the numeric ids the app
 * uses, each command hands them to the in-process FptrDevice of the app (one per files folder), and
 * what the device prints goes to <files folder>/fptr-printer.txt. Every connection kind (LAN at
 * 127.0.0.1, USB, Bluetooth, UART) reaches that one device; a LAN address other than this machine
 * gets "no link". Input parameters are consumed by the next command; its results stay readable until
 * the command after it.
 */
package ru.atol.drivers10.fptr;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Parameters set through setParam collect in the input map, and each command goes through run,
 * which clears output, checks the open flag when the command needs the device, calls into the
 * shared FptrDevice and clears input in its finally block. A DeviceError thrown by the device or
 * by a required-parameter check becomes the error code and text plus a -1 return, while success
 * resets them and returns 0. The getParam readers look in output first and fall back to input, so
 * a value just set can be read back until a command runs. Connection settings are staged by
 * setSingleSetting, become active in applySingleSettings and are checked in open, but no setting
 * changes which device the commands reach.
 */
public class Fptr implements IFptr {

    /**
     * A fixed string, where the driver reports the version of the library it loaded.
     */
    private static final String VERSION = "10.0.0 (стенд)";

    private final FptrDevice device;
    private final Map<String, String> pendingSettings = new HashMap<>();
    private final Map<String, String> settings = new HashMap<>();
    private final Map<Integer, Object> input = new HashMap<>();
    private final Map<Integer, Object> output = new HashMap<>();
    private boolean opened;
    private String operator;
    private int errorCode;
    private String errorDescription = "Ошибок нет";

    private interface Command {
        void run();
    }

    public Fptr(Context context) {
        File dir = context != null ? context.getFilesDir() : new File(System.getProperty("java.io.tmpdir"));
        this.device = FptrDevice.forDirectory(dir);
    }

    // ------------------------------------------------------------------ connection

    @Override
    public String version() {
        return VERSION;
    }

    @Override
    public void destroy() {
        opened = false;
        input.clear();
        output.clear();
    }

    @Override
    public synchronized boolean isOpened() {
        return opened;
    }

    @Override
    public synchronized void setSingleSetting(String key, String value) {
        pendingSettings.put(key, value);
    }

    @Override
    public synchronized int applySingleSettings() {
        String port = pendingSettings.get("Port");
        if (port != null && !port.matches("[0-3]")) {
            return fail(FptrDevice.E_BAD_PARAM, "Неверный порт: " + port);
        }
        settings.putAll(pendingSettings);
        pendingSettings.clear();
        return ok();
    }

    @Override
    public synchronized int open() {
        String port = settings.containsKey("Port") ? settings.get("Port") : "1";
        if ("2".equals(port)) {
            String host = settings.get("IPAddress");
            // Only a host name or address string that equals one of these three counts as this
            // machine: no lookup is made, so another name that resolves locally still fails, and
            // no network connection is tried even when the address matches.
            if (!("127.0.0.1".equals(host) || "localhost".equals(host) || "::1".equals(host))) {
                return fail(FptrDevice.E_NO_LINK, "Нет связи с ККТ по адресу " + host + ":" + settings.get("IPPort"));
            }
        } else if ("3".equals(port) && isEmpty(settings.get("MACAddress"))) {
            return fail(FptrDevice.E_NO_LINK, "Не задан адрес Bluetooth-устройства");
        } else if ("0".equals(port) && isEmpty(settings.get("ComFile"))) {
            return fail(FptrDevice.E_NO_LINK, "Не задан последовательный порт");
        }
        opened = true;
        return ok();
    }

    @Override
    public synchronized int close() {
        opened = false;
        return ok();
    }

    @Override
    public synchronized int errorCode() {
        return errorCode;
    }

    @Override
    public synchronized String errorDescription() {
        return errorDescription;
    }

    // ------------------------------------------------------------------ parameters

    @Override
    public synchronized void setParam(int paramId, int value) {
        input.put(paramId, (long) value);
    }

    @Override
    public synchronized void setParam(int paramId, long value) {
        input.put(paramId, value);
    }

    @Override
    public synchronized void setParam(int paramId, double value) {
        input.put(paramId, value);
    }

    @Override
    public synchronized void setParam(int paramId, boolean value) {
        input.put(paramId, value);
    }

    @Override
    public synchronized void setParam(int paramId, String value) {
        input.put(paramId, value);
    }

    @Override
    public synchronized void setParam(int paramId, byte[] value) {
        input.put(paramId, value);
    }

    @Override
    public synchronized void setParam(int paramId, Date value) {
        input.put(paramId, value);
    }

    private Object param(int id) {
        return output.containsKey(id) ? output.get(id) : input.get(id);
    }

    @Override
    public synchronized long getParamInt(int paramId) {
        return FptrDevice.toLong(param(paramId));
    }

    @Override
    public synchronized boolean getParamBool(int paramId) {
        Object v = param(paramId);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return FptrDevice.toLong(v) != 0;
    }

    @Override
    public synchronized double getParamDouble(int paramId) {
        Object v = param(paramId);
        return v instanceof Number ? ((Number) v).doubleValue() : 0;
    }

    @Override
    public synchronized String getParamString(int paramId) {
        Object v = param(paramId);
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ROOT).format((Date) v);
        }
        return String.valueOf(v);
    }

    @Override
    public synchronized Date getParamDateTime(int paramId) {
        Object v = param(paramId);
        return v instanceof Date ? (Date) v : null;
    }

    @Override
    public synchronized byte[] getParamByteArray(int paramId) {
        Object v = param(paramId);
        return v instanceof byte[] ? (byte[]) v : new byte[0];
    }

    // ------------------------------------------------------------------ command frame

    private synchronized int run(boolean needsDevice, Command command) {
        output.clear();
        try {
            if (needsDevice && !opened) {
                return fail(FptrDevice.E_NOT_CONNECTED, "Соединение с ККТ не установлено");
            }
            command.run();
            return ok();
        } catch (FptrDevice.DeviceError e) {
            return fail(e.code, e.getMessage());
        } finally {
            input.clear();
        }
    }

    private int ok() {
        errorCode = 0;
        errorDescription = "Ошибок нет";
        return 0;
    }

    private int fail(int code, String description) {
        errorCode = code;
        errorDescription = description;
        return -1;
    }

    private Object required(int id) {
        Object v = input.get(id);
        if (v == null) {
            throw new FptrDevice.DeviceError(FptrDevice.E_BAD_PARAM, "Не задан обязательный параметр " + id);
        }
        return v;
    }

    private long requiredInt(int id) {
        return FptrDevice.toLong(required(id));
    }

    private double requiredDouble(int id) {
        Object v = required(id);
        if (!(v instanceof Number)) {
            throw new FptrDevice.DeviceError(FptrDevice.E_BAD_PARAM, "Неверное значение параметра " + id);
        }
        return ((Number) v).doubleValue();
    }

    /** Document tags (ids below 65536) among the parameters set. */
    private Map<Integer, Object> tags() {
        Map<Integer, Object> tags = new LinkedHashMap<>();
        for (Map.Entry<Integer, Object> e : input.entrySet()) {
            if (e.getKey() < 65536) {
                tags.put(e.getKey(), e.getValue());
            }
        }
        return tags;
    }

    // ------------------------------------------------------------------ queries and settings

    @Override
    public int queryData() {
        return run(true, () -> {
            long type = requiredInt(65587);
            if (type == 1) {
                output.put(65613, device.getCash());
            } else if (type == 2) {
                output.put(65604, FptrDevice.CONFIGURATION_VERSION);
            } else if (type == 7) {
                output.put(65613, device.getShiftSum((int) requiredInt(65545), (int) requiredInt(65564)));
            } else if (type == 14) {
                output.put(65592, (long) device.getShiftState());
                output.put(65599, device.getShiftNumber());
                if (device.getShiftExpiry() != null) {
                    output.put(65590, device.getShiftExpiry());
                }
            } else if (type == 16) {
                output.put(65559, device.getSerialNumber());
            } else if (type == 17) {
                output.put(65603, FptrDevice.MODEL_NAME);
                output.put(65604, FptrDevice.FIRMWARE_VERSION);
            } else if (type == 18) {
                output.put(65601, (long) FptrDevice.LINE_WIDTH);
            } else if (type == 26) {
                output.put(65625, device.getShiftCount((int) requiredInt(65545)));
            } else {
                throw new FptrDevice.DeviceError(FptrDevice.E_NOT_SUPPORTED, FptrDevice.NOT_SUPPORTED_TEXT);
            }
        });
    }

    @Override
    public int fnQueryData() {
        return run(true, () -> {
            long type = requiredInt(65622);
            if (type == 1) {
                // -Dfptr.ofdUnsent=N: documents not yet sent to the OFD (default none), the first dated now
                long unsent = Long.getLong("fptr.ofdUnsent", 0L);
                output.put(65625, unsent);
                if (unsent > 0) {
                    output.put(65590, new Date());
                }
            } else if (type == 2) {
                output.put(65648, (long) device.getFnStatus());
                output.put(65559, device.getFnSerialNumber());
            } else if (type == 4) {
                FptrDevice.Doc doc = device.getLastReceipt();
                if (doc == null) {
                    throw new FptrDevice.DeviceError(FptrDevice.E_DOC_NOT_FOUND, "В ФН нет чеков");
                }
                putDoc(doc);
                output.put(65545, (long) doc.receiptType);
                output.put(65600, doc.total);
            } else if (type == 5) {
                FptrDevice.Doc doc = device.getLastDoc();
                if (doc == null) {
                    throw new FptrDevice.DeviceError(FptrDevice.E_DOC_NOT_FOUND, "В ФН нет документов");
                }
                putDoc(doc);
            } else if (type == 7) {
                output.put(65627, 120L);
                output.put(65628, 120L);
                output.put(65629, device.getFfdVersion());
            } else if (type == 8) {
                output.put(65590, device.getFnValidity());
            } else if (type == 9) {
                output.putAll(device.getRegistration());
            } else {
                throw new FptrDevice.DeviceError(FptrDevice.E_NOT_SUPPORTED, FptrDevice.NOT_SUPPORTED_TEXT);
            }
        });
    }

    private void putDoc(FptrDevice.Doc doc) {
        output.put(65598, doc.number);
        output.put(65626, doc.fiscalSignText());
        output.put(65590, doc.date);
    }

    @Override
    public int readDeviceSetting() {
        return run(true, () -> output.put(65651, device.getSetting((int) requiredInt(65650))));
    }

    @Override
    public int writeDeviceSetting() {
        return run(true, () -> device.setSetting((int) requiredInt(65650), required(65651)));
    }

    @Override
    public int utilFormTlv() {
        return run(false, () -> output.put(65624, formTlv(tags())));
    }

    @Override
    public int processJson() {
        return run(true, () -> {
            FptrJsonTasks tasks = new FptrJsonTasks(device);
            Map<String, Object> data = tasks.process(FptrJsonTasks.parse(String.valueOf(required(65645))));
            output.put(65645, FptrJsonTasks.toJson(data));
        });
    }

    // ------------------------------------------------------------------ shift, cash, reports

    @Override
    public int operatorLogin() {
        return run(true, () -> {
            Object name = required(1021);
            Object inn = input.get(1203);
            operator = inn != null ? name + " ИНН " + inn : String.valueOf(name);
        });
    }

    @Override
    public int openShift() {
        return run(true, () -> device.openShift(operator));
    }

    @Override
    public int report() {
        return run(true, () -> {
            long type = requiredInt(65546);
            if (type == 0) {
                device.closeShift(operator);
            } else if (type == 1) {
                device.reportX(operator);
            } else if (type == 2) {
                device.printLastDocCopy();
            } else if (type == 5) {
                device.infoReport();
            } else if (type == 6) {
                device.ofdTestReport();
            } else if (type == 7) {
                device.printCopy(device.getDoc(requiredInt(65598)));
            } else if (type == 9) {
                device.departmentsReport(operator);
            } else if (type == 11) {
                device.ofdExchangeReport(operator);
            } else {
                throw new FptrDevice.DeviceError(FptrDevice.E_NOT_SUPPORTED, FptrDevice.NOT_SUPPORTED_TEXT);
            }
        });
    }

    @Override
    public int cashIncome() {
        return run(true, () -> device.cashIn(requiredDouble(65613), operator));
    }

    @Override
    public int cashOutcome() {
        return run(true, () -> device.cashOut(requiredDouble(65613), operator));
    }

    @Override
    public int fnOperation() {
        return run(true, () -> {
            int operation = (int) requiredInt(65647);
            Map<Integer, Object> tags = tags();
            for (int id : new int[]{65855, 65856, 65857}) {
                if (input.containsKey(id)) {
                    tags.put(id, input.get(id));
                }
            }
            device.fnOperation(operation, tags, operator);
        });
    }

    // ------------------------------------------------------------------ receipts

    @Override
    public int openReceipt() {
        return run(true, () -> {
            int type = (int) requiredInt(65545);
            Map<Integer, Object> attrs = tags();
            if (input.containsKey(65572)) {
                attrs.put(65572, input.get(65572));
            }
            Object basis = input.get(1174);
            if (basis instanceof byte[]) {
                Map<Integer, byte[]> parts = parseTlv((byte[]) basis);
                String number = parts.containsKey(1179) ? new String(parts.get(1179), tlvCharset()) : "";
                String date = "";
                if (parts.containsKey(1178) && parts.get(1178).length == 4) {
                    long secs = le(parts.get(1178));
                    date = new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(new Date(secs * 1000));
                }
                attrs.put(1179, number + " от " + date);
            }
            device.openReceipt(type, attrs, operator);
        });
    }

    @Override
    public int registration() {
        return run(true, () -> {
            FptrDevice.Item item = new FptrDevice.Item();
            item.name = (String) required(65631);
            item.price = requiredDouble(65632);
            item.quantity = requiredDouble(65633);
            item.tax = input.containsKey(65569) ? (int) FptrDevice.toLong(input.get(65569)) : 6;
            item.department = (int) FptrDevice.toLong(input.get(65568));
            item.unit = (int) FptrDevice.toLong(input.get(65851));
            Object mark = input.get(65760);
            if (mark instanceof byte[]) {
                item.mark = new String((byte[]) mark, StandardCharsets.ISO_8859_1);
                item.markStatus = (int) FptrDevice.toLong(input.get(65846));
            }
            device.addItem(item);
        });
    }

    @Override
    public int payment() {
        return run(true, () -> device.addPayment((int) requiredInt(65564), requiredDouble(65565)));
    }

    @Override
    public int closeReceipt() {
        return run(true, () -> device.closeReceipt());
    }

    @Override
    public int cancelReceipt() {
        return run(true, () -> device.cancelReceipt());
    }

    @Override
    public int checkDocumentClosed() {
        return run(true, () -> {
            output.put(65644, !device.isReceiptOpen());
            // the stand-in prints at once, so nothing is left to print
            output.put(65709, true);
        });
    }

    @Override
    public int continuePrint() {
        // Does nothing but reset the error, where the driver would resume printing a document that
        // stopped partway; the device prints everything at once, so nothing is ever left waiting.
        return run(true, () -> {
        });
    }

    // ------------------------------------------------------------------ text and hardware

    @Override
    public int beginNonfiscalDocument() {
        return run(true, device::beginNonFiscal);
    }

    @Override
    public int endNonfiscalDocument() {
        return run(true, () -> device.endNonFiscal(false));
    }

    @Override
    public int printText() {
        return run(true, () -> {
            Object text = input.get(65536);
            int align = (int) FptrDevice.toLong(input.get(65538));
            boolean doubleWidth = Boolean.TRUE.equals(input.get(65540));
            device.printText(text == null ? "" : String.valueOf(text), align, doubleWidth);
        });
    }

    @Override
    public int printBarcode() {
        return run(true, () -> {
            String data = String.valueOf(required(65576));
            long type = FptrDevice.toLong(input.get(65577));
            device.printBarcode(data, type == 11 ? "QR" : "ШК " + type);
        });
    }

    @Override
    public int cut() {
        return run(true, device::cut);
    }

    @Override
    public int openDrawer() {
        return run(true, device::openDrawer);
    }

    // ------------------------------------------------------------------ marking codes

    @Override
    public int cancelMarkingCodeValidation() {
        return run(true, device::cancelMarkCheck);
    }

    @Override
    public int clearMarkingCodeValidationResult() {
        return run(true, device::clearMarkResults);
    }

    @Override
    public int beginMarkingCodeValidation() {
        return run(true, () -> {
            Object mark = required(65760);
            if (!(mark instanceof byte[])) {
                throw new FptrDevice.DeviceError(FptrDevice.E_BAD_PARAM, "Код маркировки должен быть массивом байт");
            }
            int status = input.containsKey(65846) ? (int) FptrDevice.toLong(input.get(65846)) : 1;
            boolean valid = device.beginMarkCheck(new String((byte[]) mark, StandardCharsets.ISO_8859_1), status);
            output.put(65847, valid ? 1L : 0L);
            output.put(65848, 0L);
        });
    }

    @Override
    public int getMarkingCodeValidationStatus() {
        return run(true, () -> {
            int result = device.getMarkCheckResult();
            if (result < 0) {
                throw new FptrDevice.DeviceError(FptrDevice.E_MARK, "Проверка КМ не начата");
            }
            output.put(65850, true);
            output.put(65878, (result & 8) != 0);
            output.put(65849, (long) ((result & 8) != 0 ? 1 : 2));
            output.put(65887, FptrDevice.isoDate(new Date()));
            output.put(2109, 0L);
            output.put(2005, 0L);
            output.put(2105, 0L);
            output.put(65886, (long) result);
        });
    }

    @Override
    public int acceptMarkingCode() {
        return run(true, device::acceptMark);
    }

    @Override
    public int declineMarkingCode() {
        return run(true, device::declineMark);
    }

    @Override
    public int checkMarkingCodeValidationsReady() {
        return run(true, () -> output.put(65850, true));
    }

    // ------------------------------------------------------------------ TLV

    private static Charset tlvCharset() {
        try {
            return Charset.forName("IBM866");
        } catch (RuntimeException e) {
            return StandardCharsets.UTF_8;
        }
    }

    /** tag and length as 2-byte little endian; strings in CP866, numbers and dates (unix time) as 4 bytes. */
    static byte[] formTlv(Map<Integer, Object> tags) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<Integer, Object> e : tags.entrySet()) {
            Object v = e.getValue();
            byte[] value;
            if (v instanceof byte[]) {
                value = (byte[]) v;
            } else if (v instanceof Date) {
                value = le4(((Date) v).getTime() / 1000);
            } else if (v instanceof Boolean) {
                value = new byte[]{(byte) ((Boolean) v ? 1 : 0)};
            } else if (v instanceof Number) {
                value = le4(((Number) v).longValue());
            } else {
                value = String.valueOf(v).getBytes(tlvCharset());
            }
            int tag = e.getKey();
            out.write(tag & 0xff);
            out.write((tag >> 8) & 0xff);
            out.write(value.length & 0xff);
            out.write((value.length >> 8) & 0xff);
            out.write(value, 0, value.length);
        }
        return out.toByteArray();
    }

    static Map<Integer, byte[]> parseTlv(byte[] data) {
        Map<Integer, byte[]> parts = new LinkedHashMap<>();
        int i = 0;
        while (i + 4 <= data.length) {
            int tag = (data[i] & 0xff) | (data[i + 1] & 0xff) << 8;
            int len = (data[i + 2] & 0xff) | (data[i + 3] & 0xff) << 8;
            i += 4;
            if (i + len > data.length) {
                break;
            }
            byte[] value = new byte[len];
            System.arraycopy(data, i, value, 0, len);
            parts.put(tag, value);
            i += len;
        }
        return parts;
    }

    private static byte[] le4(long v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    private static long le(byte[] b) {
        long v = 0;
        for (int i = b.length - 1; i >= 0; i--) {
            v = (v << 8) | (b[i] & 0xff);
        }
        return v;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
