/*
 * Stand-in for the JSON task interface of the fiscal printer driver (ru.atol.drivers10), which no
 * registry serves: Fptr.processJson() and the driver service's processJson(String) both hand their
 * task here. A task is a JSON object with a "type" (openShift, sell, getShiftTotals, ...) and its
 * fields; the answer is the task's data object, worked out on the one FptrDevice. Only the tasks
 * the app sends are known; any other type is answered with "not supported".
 */
package ru.atol.drivers10.fptr;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FptrJsonTasks {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final FptrDevice device;

    public FptrJsonTasks(FptrDevice device) {
        this.device = device;
    }

    public static Map<String, Object> parse(String json) {
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> task = MAPPER.readValue(json, Map.class);
            return task;
        } catch (IOException | RuntimeException e) {
            throw new FptrDevice.DeviceError(FptrDevice.E_BAD_PARAM, "Неверный JSON задания: " + e.getMessage());
        }
    }

    public static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs one task and returns its data object. Errors come as FptrDevice.DeviceError. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> process(Map<String, Object> task) {
        String type = (String) task.get("type");
        String operator = operator(task);
        Map<String, Object> data = new LinkedHashMap<>();
        if (type == null) {
            throw new FptrDevice.DeviceError(FptrDevice.E_BAD_PARAM, "Не задан тип задания");
        }
        synchronized (device) {
            switch (type) {
                case "getShiftStatus": {
                    Map<String, Object> s = new LinkedHashMap<>();
                    int state = device.getShiftState();
                    s.put("state", state == 0 ? "closed" : state == 1 ? "opened" : "expired");
                    s.put("number", device.getShiftNumber());
                    s.put("expiredDateTime", FptrDevice.isoDate(device.getShiftExpiry()));
                    data.put("shiftStatus", s);
                    break;
                }
                case "openShift":
                    data.put("fiscalParams", fiscalParams(device.openShift(operator)));
                    break;
                case "closeShift":
                    data.put("fiscalParams", fiscalParams(device.closeShift(operator)));
                    break;
                case "reportX":
                    device.reportX(operator);
                    break;
                case "getCashDrawerStatus": {
                    Map<String, Object> c = new LinkedHashMap<>();
                    c.put("cashSum", device.getCash());
                    data.put("counters", c);
                    // The drawer is always reported closed here, with a fixed false, unlike the
                    // real driver, which reports the drawer state read from the connected device.
                    data.put("cashDrawerOpened", false);
                    break;
                }
                case "cashIn":
                    device.cashIn(number(task.get("cashSum")), operator);
                    break;
                case "cashOut":
                    device.cashOut(number(task.get("cashSum")), operator);
                    break;
                case "openCashDrawer":
                    device.openDrawer();
                    break;
                case "getShiftTotals":
                    data.put("shiftTotals", shiftTotals());
                    break;
                case "reportOfdExchangeStatus":
                    data.put("fiscalParams", fiscalParams(device.ofdExchangeReport(operator)));
                    break;
                case "reportDepartments":
                    device.departmentsReport(operator);
                    break;
                case "printLastReceiptCopy": {
                    FptrDevice.Doc last = device.getLastReceipt();
                    if (last == null) {
                        throw new FptrDevice.DeviceError(FptrDevice.E_DOC_NOT_FOUND, "В ФН нет чеков");
                    }
                    device.printCopy(last);
                    break;
                }
                case "printFnDocument":
                    device.printCopy(device.getDoc(FptrDevice.toLong(task.get("fiscalDocumentNumber"))));
                    break;
                case "continuePrint":
                    // continuePrint does nothing in this stub, unlike the real driver, which
                    // resumes printing a document that the device had interrupted.
                    break;
                case "nonFiscal":
                    device.beginNonFiscal();
                    printLines((List<Object>) task.get("items"));
                    device.endNonFiscal(Boolean.TRUE.equals(task.get("printFooter")));
                    break;
                case "sell":
                case "sellReturn":
                case "buy":
                case "buyReturn":
                case "sellCorrection":
                case "sellReturnCorrection":
                case "buyCorrection":
                case "buyReturnCorrection":
                    data.put("fiscalParams", receipt(type, task, operator));
                    break;
                case "getFnStatus": {
                    Map<String, Object> s = new LinkedHashMap<>();
                    s.put("fiscalDocumentNumber", device.getLastDocNumber());
                    s.put("fnState", device.getFnStatus() == FptrDevice.FN_FISCAL ? "fiscalMode" : "notFiscal");
                    s.put("shiftNumber", device.getShiftNumber());
                    data.put("fnStatus", s);
                    break;
                }
                case "getFnDocument": {
                    FptrDevice.Doc doc = device.getDoc(FptrDevice.toLong(task.get("fiscalDocumentNumber")));
                    data.put("documentTLV", new LinkedHashMap<>(doc.tags));
                    break;
                }
                case "getDeviceInfo": {
                    Map<String, Object> d = new LinkedHashMap<>();
                    d.put("modelName", FptrDevice.MODEL_NAME);
                    d.put("firmwareVersion", FptrDevice.FIRMWARE_VERSION);
                    d.put("configurationVersion", FptrDevice.CONFIGURATION_VERSION);
                    d.put("receiptLineLength", FptrDevice.LINE_WIDTH);
                    d.put("serial", device.getSerialNumber());
                    d.put("ffdVersion", FptrDevice.ffdText(device.getFfdVersion()));
                    d.put("fnFfdVersion", "1.2");
                    data.put("deviceInfo", d);
                    break;
                }
                case "getRegistrationInfo": {
                    Map<Integer, Object> r = device.getRegistration();
                    Map<String, Object> dev = new LinkedHashMap<>();
                    dev.put("registrationNumber", r.get(1037));
                    dev.put("ffdVersion", FptrDevice.ffdText(FptrDevice.toLong(r.get(1209))));
                    dev.put("autonomous", r.get(1002));
                    dev.put("excise", r.get(1207));
                    dev.put("marking", r.get(65855));
                    dev.put("gambling", r.get(1193));
                    dev.put("lottery", r.get(1126));
                    Map<String, Object> org = new LinkedHashMap<>();
                    org.put("name", r.get(1048));
                    org.put("vatin", r.get(1018));
                    org.put("address", r.get(1009));
                    org.put("email", r.get(1117));
                    Map<String, Object> ofd = new LinkedHashMap<>();
                    ofd.put("name", r.get(1046));
                    ofd.put("vatin", r.get(1017));
                    data.put("device", dev);
                    data.put("organization", org);
                    data.put("ofd", ofd);
                    break;
                }
                case "getDeviceParameters": {
                    List<Map<String, Object>> params = new ArrayList<>();
                    List<Object> keys = (List<Object>) task.get("keys");
                    for (Object k : keys == null ? Collections.emptyList() : keys) {
                        Map<String, Object> p = new LinkedHashMap<>();
                        int key = (int) FptrDevice.toLong(k);
                        p.put("key", key);
                        p.put("value", String.valueOf(device.getSetting(key)));
                        params.add(p);
                    }
                    data.put("deviceParameters", params);
                    break;
                }
                case "ofdExchangeStatus": {
                    Map<String, Object> s = new LinkedHashMap<>();
                    // The OFD exchange queue is always reported empty here, with fixed zeros and a
                    // null date, unlike the real driver, which reads the count of unsent documents
                    // and the first one's number and time from the fiscal storage.
                    s.put("notSentCount", 0);
                    s.put("notSentFirstDocNumber", 0);
                    s.put("notSentFirstDocDateTime", null);
                    data.put("status", s);
                    break;
                }
                case "getFnInfo": {
                    Map<String, Object> s = new LinkedHashMap<>();
                    s.put("serial", device.getFnSerialNumber());
                    s.put("validityDate", FptrDevice.isoDate(device.getFnValidity()));
                    s.put("ffdVersion", "1.2");
                    data.put("fnInfo", s);
                    break;
                }
                case "cancelMarkingCodeValidation":
                    device.cancelMarkCheck();
                    break;
                case "clearMarkingCodeValidationResult":
                    device.clearMarkResults();
                    break;
                case "beginMarkingCodeValidation": {
                    Map<String, Object> params = (Map<String, Object>) task.get("params");
                    if (params == null) {
                        throw new FptrDevice.DeviceError(FptrDevice.E_BAD_PARAM, "Не заданы параметры проверки КМ");
                    }
                    boolean valid = device.beginMarkCheck(markFromBase64((String) params.get("imc")),
                            markStatus((String) params.get("itemEstimatedStatus")));
                    Map<String, Object> off = new LinkedHashMap<>();
                    off.put("fmCheck", true);
                    off.put("fmCheckResult", valid);
                    off.put("fmCheckErrorReason", valid ? "no" : "wrongFormat");
                    data.put("offlineValidation", off);
                    break;
                }
                case "getMarkingCodeValidationStatus": {
                    int result = device.getMarkCheckResult();
                    if (result < 0) {
                        throw new FptrDevice.DeviceError(FptrDevice.E_MARK, "Проверка КМ не начата");
                    }
                    Map<String, Object> err = new LinkedHashMap<>();
                    err.put("code", 0);
                    err.put("description", "Ошибок нет");
                    Map<String, Object> info = new LinkedHashMap<>();
                    info.put("imcCheckFlag", (result & 1) != 0);
                    info.put("imcCheckResult", (result & 2) != 0);
                    info.put("imcStatusInfo", (result & 4) != 0);
                    info.put("imcEstimatedStatusCorrect", (result & 8) != 0);
                    info.put("ecrStandAloneFlag", (result & 16) != 0);
                    Map<String, Object> online = new LinkedHashMap<>();
                    online.put("markOperatorItemStatus", (result & 8) != 0 ? "estimatedStatusCorrect" : "estimatedStatusIncorrect");
                    online.put("markOperatorResponseResult", (result & 4) != 0 ? "correct" : "notChecked");
                    online.put("itemInfoCheckResult", info);
                    data.put("ready", true);
                    data.put("sentImcRequest", (result & 4) != 0);
                    data.put("driverError", err);
                    data.put("onlineValidation", online);
                    break;
                }
                case "acceptMarkingCode":
                    device.acceptMark();
                    break;
                case "declineMarkingCode":
                    device.declineMark();
                    break;
                default:
                    throw new FptrDevice.DeviceError(FptrDevice.E_NOT_SUPPORTED, FptrDevice.NOT_SUPPORTED_TEXT);
            }
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> receipt(String type, Map<String, Object> task, String operator) {
        int receiptType = receiptType(type);
        Map<Integer, Object> attrs = new LinkedHashMap<>();
        Map<String, Object> client = (Map<String, Object>) task.get("clientInfo");
        if (client != null && client.get("emailOrPhone") != null) {
            attrs.put(1008, client.get("emailOrPhone"));
        }
        if (task.get("paymentsPlace") != null) {
            attrs.put(1187, task.get("paymentsPlace"));
        }
        if (task.get("taxationType") != null) {
            attrs.put(1055, task.get("taxationType"));
        }
        if (task.get("correctionBaseNumber") != null) {
            attrs.put(1179, task.get("correctionBaseNumber") + " от " + task.get("correctionBaseDate"));
        }
        if (receiptType >= 7 && task.get("correctionType") == null) {
            throw new FptrDevice.DeviceError(FptrDevice.E_BAD_PARAM, "Не задан тип коррекции");
        }

        printLines((List<Object>) task.get("preItems"));
        device.openReceipt(receiptType, attrs, operator);
        try {
            List<Object> items = (List<Object>) task.get("items");
            for (Object o : items == null ? Collections.emptyList() : items) {
                Map<String, Object> line = (Map<String, Object>) o;
                if ("position".equals(line.get("type"))) {
                    device.addItem(position(line, receiptType));
                } else {
                    printLine(line);
                }
            }
            List<Object> payments = (List<Object>) task.get("payments");
            for (Object o : payments == null ? Collections.emptyList() : payments) {
                Map<String, Object> p = (Map<String, Object>) o;
                device.addPayment(paymentType((String) p.get("type")), number(p.get("sum")));
            }
            FptrDevice.Doc doc = device.closeReceipt();
            printLines((List<Object>) task.get("postItems"));
            return fiscalParams(doc);
        } catch (RuntimeException e) {
            device.cancelReceipt();
            throw e;
        }
    }

    @SuppressWarnings("unchecked")
    private FptrDevice.Item position(Map<String, Object> line, int receiptType) {
        FptrDevice.Item item = new FptrDevice.Item();
        item.name = (String) line.get("name");
        item.price = number(line.get("price"));
        item.quantity = number(line.get("quantity"));
        item.sum = line.get("amount") != null ? FptrDevice.round2(number(line.get("amount"))) : 0;
        Map<String, Object> tax = (Map<String, Object>) line.get("tax");
        item.tax = taxCode(tax == null ? null : (String) tax.get("type"));
        item.department = line.get("department") != null ? (int) FptrDevice.toLong(line.get("department")) : 0;
        item.unit = (int) FptrDevice.toLong(line.get("measurementUnit"));
        Map<String, Object> imc = (Map<String, Object>) line.get("imcParams");
        Map<String, Object> code = (Map<String, Object>) line.get("markingCode");
        if (imc != null && imc.get("imc") != null) {
            item.mark = markFromBase64((String) imc.get("imc"));
            item.markStatus = markStatus((String) imc.get("itemEstimatedStatus"));
        } else if (code != null && code.get("mark") != null) {
            item.mark = markFromBase64((String) code.get("mark"));
            item.markStatus = receiptType == 2 || receiptType == 8 ? 3 : 1;
        }
        return item;
    }

    @SuppressWarnings("unchecked")
    private void printLines(List<Object> lines) {
        if (lines == null) {
            return;
        }
        for (Object o : lines) {
            printLine((Map<String, Object>) o);
        }
    }

    private void printLine(Map<String, Object> line) {
        String type = (String) line.get("type");
        if ("text".equals(type)) {
            String alignment = (String) line.get("alignment");
            int align = "center".equals(alignment) ? 1 : "right".equals(alignment) ? 2 : 0;
            device.printText((String) line.get("text"), align, Boolean.TRUE.equals(line.get("doubleWidth")));
        } else if ("barcode".equals(type)) {
            device.printBarcode((String) line.get("barcode"), String.valueOf(line.get("barcodeType")));
        } else if ("additionalAttribute".equals(type)) {
            if (!Boolean.FALSE.equals(line.get("print"))) {
                device.printText("ДОП. РЕКВИЗИТ: " + line.get("value"), 0, false);
            }
        } else {
            throw new FptrDevice.DeviceError(FptrDevice.E_BAD_PARAM, "Неизвестный тип строки: " + type);
        }
    }

    private Map<String, Object> shiftTotals() {
        Map<String, Object> receipts = new LinkedHashMap<>();
        String[] names = {"sell", "sellReturn", "buy", "buyReturn"};
        int[] types = {1, 2, 4, 5};
        for (int i = 0; i < names.length; i++) {
            Map<String, Object> r = new LinkedHashMap<>();
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("cash", device.getShiftSum(types[i], 0));
            p.put("electronically", device.getShiftSum(types[i], 1));
            p.put("prepaid", device.getShiftSum(types[i], 2));
            p.put("credit", device.getShiftSum(types[i], 3));
            p.put("other", device.getShiftSum(types[i], 4));
            r.put("count", device.getShiftCount(types[i]));
            r.put("payments", p);
            double sum = 0;
            for (int t = 0; t < 5; t++) {
                sum += device.getShiftSum(types[i], t);
            }
            r.put("sum", FptrDevice.round2(sum));
            receipts.put(names[i], r);
        }
        Map<String, Object> totals = new LinkedHashMap<>();
        totals.put("shiftNumber", device.getShiftNumber());
        totals.put("receipts", receipts);
        Map<String, Object> cash = new LinkedHashMap<>();
        cash.put("sum", device.getCash());
        totals.put("cash", cash);
        return totals;
    }

    private Map<String, Object> fiscalParams(FptrDevice.Doc doc) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("fiscalDocumentNumber", doc.number);
        p.put("fiscalDocumentDateTime", FptrDevice.isoDate(doc.date));
        p.put("fiscalDocumentSign", doc.fiscalSignText());
        p.put("shiftNumber", doc.shiftNumber);
        if ("receipt".equals(doc.type) || "correction".equals(doc.type)) {
            p.put("fiscalReceiptNumber", doc.receiptNumber);
            p.put("total", doc.total);
        }
        p.put("fnNumber", device.getFnSerialNumber());
        p.put("registrationNumber", device.getRegistration().get(1037));
        return p;
    }

    @SuppressWarnings("unchecked")
    private static String operator(Map<String, Object> task) {
        Map<String, Object> op = (Map<String, Object>) task.get("operator");
        if (op == null || op.get("name") == null) {
            return null;
        }
        return op.get("vatin") != null ? op.get("name") + " ИНН " + op.get("vatin") : (String) op.get("name");
    }

    private static double number(Object o) {
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        if (o instanceof String) {
            try {
                return Double.parseDouble((String) o);
            } catch (NumberFormatException e) {
                // falls through
            }
        }
        throw new FptrDevice.DeviceError(FptrDevice.E_BAD_PARAM, "Неверное число: " + o);
    }

    private static int receiptType(String type) {
        switch (type) {
            case "sellReturn": return 2;
            case "buy": return 4;
            case "buyReturn": return 5;
            case "sellCorrection": return 7;
            case "sellReturnCorrection": return 8;
            case "buyCorrection": return 9;
            case "buyReturnCorrection": return 10;
            default: return 1;
        }
    }

    private static int paymentType(String type) {
        if ("cash".equals(type)) return 0;
        if ("electronically".equals(type)) return 1;
        if ("prepaid".equals(type)) return 2;
        if ("credit".equals(type)) return 3;
        if ("other".equals(type)) return 4;
        throw new FptrDevice.DeviceError(FptrDevice.E_BAD_PARAM, "Неизвестный тип оплаты: " + type);
    }

    private static int taxCode(String type) {
        if (type == null || "none".equals(type)) return 6;
        switch (type) {
            case "vat0": return 5;
            case "vat10": return 2;
            case "vat18": return 1;
            case "vat20": return 7;
            case "vat110": return 4;
            case "vat118": return 3;
            case "vat120": return 8;
            default:
                throw new FptrDevice.DeviceError(FptrDevice.E_BAD_PARAM, "Неизвестная ставка НДС: " + type);
        }
    }

    private static int markStatus(String status) {
        if ("itemPieceSold".equals(status)) return 1;
        if ("itemDryForSale".equals(status)) return 2;
        if ("itemPieceReturn".equals(status)) return 3;
        if ("itemDryReturn".equals(status)) return 4;
        return 1;
    }

    private static String markFromBase64(String b64) {
        if (b64 == null) {
            throw new FptrDevice.DeviceError(FptrDevice.E_BAD_PARAM, "Не задан код маркировки");
        }
        try {
            return new String(Base64.getMimeDecoder().decode(b64), StandardCharsets.ISO_8859_1);
        } catch (IllegalArgumentException e) {
            throw new FptrDevice.DeviceError(FptrDevice.E_BAD_PARAM, "Код маркировки не в base64");
        }
    }
}
