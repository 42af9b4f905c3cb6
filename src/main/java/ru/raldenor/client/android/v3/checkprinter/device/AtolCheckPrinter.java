/*
 * Drives a fiscal cash register through the single IFptr driver in fptr, which connect() creates
 * and opens and initSettingsAfterConnect() configures. Each operation sets numbered parameters
 * with setParam, calls one driver method, passes failures to checkError and reads answers with
 * getParam*. Sales and returns go through doPrintCheck: cancelCheck, validateCheckRecord,
 * loginOperator, processMarkIfNeed, openCheck, registrationPosition per item, payment, then
 * closeReceipt, waitDocumentClosed and continuePrint, with getLastDocInfo reporting the result.
 * Data that loadDeviceInfo stores in settingsRecord.deviceInfo drives getSupportRecord and the
 * goods-marking path. Shifts, cash, reports, registration and storage closing share the same
 * driver and error handling.
 */
package ru.raldenor.client.android.v3.checkprinter.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.atol.drivers10.fptr.IFptr;
import ru.raldenor.client.android.activities.MainActivity;
import ru.raldenor.client.android.v3.checkprinter.device.atolservice.GetFNDocumentServiceRecord;
import ru.raldenor.client.android.v3.checkprinter.record.CashChangeRecord;
import ru.raldenor.client.android.v3.checkprinter.record.CheckCommandRecord;
import ru.raldenor.client.android.v3.checkprinter.record.CheckCorrectionCommandRecord;
import ru.raldenor.client.android.v3.checkprinter.record.CheckItemPaymentType;
import ru.raldenor.client.android.v3.checkprinter.record.CheckItemRecord;
import ru.raldenor.client.android.v3.checkprinter.record.CheckItemType;
import ru.raldenor.client.android.v3.checkprinter.record.CheckItemVAT;
import ru.raldenor.client.android.v3.checkprinter.record.CheckMarkRequest;
import ru.raldenor.client.android.v3.checkprinter.record.CheckMarkResponse;
import ru.raldenor.client.android.v3.checkprinter.record.CheckMarkStatus;
import ru.raldenor.client.android.v3.checkprinter.record.CheckPersonRecord;
import ru.raldenor.client.android.v3.checkprinter.record.CheckPrinterCheckDataFilter;
import ru.raldenor.client.android.v3.checkprinter.record.CheckPrinterCheckDataRecord;
import ru.raldenor.client.android.v3.checkprinter.record.CheckPrinterCommandRecord;
import ru.raldenor.client.android.v3.checkprinter.record.CheckPrinterSupportRecord;
import ru.raldenor.client.android.v3.checkprinter.record.CorrectionCheckCorrectionType;
import ru.raldenor.client.android.v3.checkprinter.record.CorrectionCheckType;
import ru.raldenor.client.android.v3.checkprinter.record.CorrectionReason;
import ru.raldenor.client.android.v3.checkprinter.record.CorrectionReason2;
import ru.raldenor.client.android.v3.checkprinter.record.CorrectionReasonRecord;
import ru.raldenor.client.android.v3.checkprinter.record.FFDVersion;
import ru.raldenor.client.android.v3.checkprinter.record.FNCloseRecord;
import ru.raldenor.client.android.v3.checkprinter.record.FNRegistrationRecord;
import ru.raldenor.client.android.v3.checkprinter.record.PrintRecord;
import ru.raldenor.client.android.v3.checkprinter.record.ReportCommandRecord;
import ru.raldenor.client.android.v3.checkprinter.record.ResponsePrintCheck;
import ru.raldenor.client.android.v3.checkprinter.record.ZReportRecord;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.record.config.DevicePortType;
import ru.raldenor.client.android.v3.record.config.DeviceSettingsRecord;
import ru.raldenor.client.android.v3.record.print.TextLineAlign;
import ru.raldenor.client.android.v3.record.print.TextLineRecord;
import ru.raldenor.client.android.v3.record.print.TextLineSize;
import ru.raldenor.client.android.v3.record.print.TextLineType;
import ru.raldenor.client.android.v3.record.print.TextLineWeight;
import ru.raldenor.client.android.v3.services.CommandQueue;
import ru.raldenor.client.android.v3.utils.HexUtil;
import ru.raldenor.client.android.v3.utils.StringUtils;
import ru.raldenor.client.android.v3.utils.Utils;

/**
 * context, settingsRecord, logger and printCheckNum are not declared in this class and come from
 * AbstractCheckPrinter. Every public operation below uses fptr, so it needs a successful connect()
 * first.
 */
public class AtolCheckPrinter extends AbstractCheckPrinter {

    /**
     * Holds the driver built in connect(); disconnect() destroys it and sets it back to null. Any
     * call made while it is null throws NullPointerException.
     */
    protected IFptr fptr;
    /**
     * The default VAT for positions that carry no vatType of their own. The constructor fills it,
     * and registrationPosition turns it into a driver code with getVatNumber.
     */
    private CheckItemVAT vat = null;

    public AtolCheckPrinter(Context context, DeviceSettingsRecord settingsRecord, CommandQueue commandQueue) {
        super(context, settingsRecord, commandQueue);
        // settingsRecord.config must not be null, because it is read here and again by connect()
        // and initSettingsAfterConnect().
        String vatValue = settingsRecord.config.get("vat");


        if (!StringUtils.isEmpty(vatValue)) {
            vat = CheckItemVAT.valueOf(vatValue);
        }
        // An empty or missing "vat" setting leaves the field null, so it falls back to NO, which
        // getVatNumber maps to 6.
        if (vat == null) {
            vat = CheckItemVAT.NO;
        }
    }

    @Override
    public CheckPrinterSupportRecord getSupportRecord() {
        // Builds a new record on each call, so changes to deviceInfo made by loadDeviceInfo show
        // up on the next call. The flags set here are fixed; the rest depend on deviceInfo.
        CheckPrinterSupportRecord supportRecord = new CheckPrinterSupportRecord();
        supportRecord.openSession = true;
        supportRecord.cashIncome = true;
        supportRecord.cashOutcome = true;
        supportRecord.checkConnection = true;
        supportRecord.cashBoxOpen = true;
        supportRecord.reportX = true;
        supportRecord.reportZ = true;
        supportRecord.copyLastDoc = true;
        supportRecord.copyDocByNumber = true;
        supportRecord.checkCorrection = false;
        supportRecord.checkCorrection_1_1 = false;
        supportRecord.needUserDataFroCheck = true;
        supportRecord.canSendElectroCheck = true;
        supportRecord.loadDeviceInfo = true;

        // lineWidth is left untouched when deviceInfo is absent or has no "lineWidth" key. A
        // stored value of "48" gives 48, and a value that is not a number gives 32.
        if (settingsRecord.deviceInfo != null && settingsRecord.deviceInfo.containsKey("lineWidth")) {
            try {
                supportRecord.lineWidth = Integer.parseInt(settingsRecord.deviceInfo.get("lineWidth"));
            } catch (NumberFormatException e) {
                logger.error(e.getMessage(), e);
                supportRecord.lineWidth = 32;
            }
        }


        // Only "1.1" and "1.2" are matched exactly. "1.1" enables goodsMarking1 and
        // checkCorrection_1_1, "1.2" enables only checkCorrection_1_1, and any other stored value
        // enables goodsMarking1 and checkCorrection.
        if (settingsRecord.deviceInfo != null && settingsRecord.deviceInfo.containsKey("ffdVersion")) {
            String version = settingsRecord.deviceInfo.get("ffdVersion");

            if ("1.1".equals(version)) {
                supportRecord.goodsMarking1 = true;

                supportRecord.checkCorrection = false;
                supportRecord.checkCorrection_1_1 = true;
            } else if ("1.2".equals(version)) {
                supportRecord.checkCorrection = false;
                supportRecord.checkCorrection_1_1 = true;
            } else {
                supportRecord.goodsMarking1 = true;

                supportRecord.checkCorrection = true;
                supportRecord.checkCorrection_1_1 = false;
            }
        }

        // The flag comes from deviceInfo, and loadDeviceInfo sets it to "true" only when the
        // storage reports FFD 1.2 with marking enabled.
        if (isGoodsMarking2Support()) {
            supportRecord.goodsMarking2 = true;
        }

        if (isGoodsExciseSupport()) {
            supportRecord.goodsExcise = true;
        }

        supportRecord.checkDataByNumber = true;

        return supportRecord;
    }

    /**
     * Compares against the exact string "true", which is what loadDeviceInfo writes; any other
     * text counts as false.
     */
    protected boolean isGoodsMarking2Support() {
        return settingsRecord.deviceInfo != null && "true".equals(settingsRecord.deviceInfo.get("goodsMarking2Support"));
    }

    protected boolean isGoodsExciseSupport() {
        return settingsRecord.deviceInfo != null && "true".equals(settingsRecord.deviceInfo.get("goodsExciseSupport"));
    }

    @Override
    public void onInit() throws ClientException {
        // connect() must come first, because initSettingsAfterConnect writes its settings through
        // the fptr that connect() creates.
        this.connect();
        this.initSettingsAfterConnect();

    }

    @Override
    public void onDestroy() throws ClientException {
        this.disconnect();
    }

    @Override
    public void reConnect() throws ClientException {
        // If disconnect() throws, the method stops before reconnecting. An interrupted two-second
        // pause is only logged, and connecting still goes ahead.
        this.disconnect();

        try {
            Thread.sleep(2000L);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        this.connect();
        this.initSettingsAfterConnect();

    }

    /**
     * Sets the port settings for the configured port type, applies them, and then opens the port
     * in doConnect.
     */
    protected void connect() throws ClientException {
        if (DevicePortType.BLUETOOTH.equals(settingsRecord.portType)) {

            // On Android 12 (API 31) and later, the Bluetooth permissions are requested one at a
            // time. This call then fails before any driver is created, so nothing is connected
            // until connect() runs again after the permission is granted.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                ActivityCompat.requestPermissions(MainActivity.self, new String[]{
                                Manifest.permission.BLUETOOTH_CONNECT},
                        2);
                throw new ClientException("Нет разрешения на работу с Bluetooth: разрешите его и подключите кассу снова");
            } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                ActivityCompat.requestPermissions(MainActivity.self, new String[]{
                                Manifest.permission.BLUETOOTH_SCAN},
                        2);
                throw new ClientException("Нет разрешения на работу с Bluetooth: разрешите его и подключите кассу снова");
            }
        }

        // Every call creates a new driver. Values given to setSingleSetting take effect only when
        // applySingleSettings runs below.
        fptr = new TimedFptr(context);
        fptr.setSingleSetting("LibraryPath", System.getProperty("java.library.path"));

        fptr.setSingleSetting("Model", String.valueOf(500));

        // Port(0-COM_PORT, 1-USB, 2-LAN, 3-BLUETOOTH)
        if (DevicePortType.LAN.equals(settingsRecord.portType)) {
            logger.info("Connect to: " + settingsRecord.lanAddress + ":" + settingsRecord.lanPort);

            fptr.setSingleSetting("Port", String.valueOf(2));
            fptr.setSingleSetting("IPAddress", settingsRecord.lanAddress);
            fptr.setSingleSetting("IPPort", String.valueOf(settingsRecord.lanPort));
        } else if (DevicePortType.USB.equals(settingsRecord.portType)) {
            logger.info("Connect to USB");

            fptr.setSingleSetting("Port", String.valueOf(1));
            fptr.setSingleSetting("UsbDevicePath", "auto");
        } else if (DevicePortType.UART.equals(settingsRecord.portType)) {
            logger.info("Connect to UART");

            fptr.setSingleSetting("Port", String.valueOf(0));
            fptr.setSingleSetting("BaudRate", String.valueOf(115200));
            // UART always uses this fixed device file and baud rate. A portType that matches none
            // of the four branches leaves Port unset.
            fptr.setSingleSetting("ComFile", "/dev/ttyMT1");
        } else if (DevicePortType.BLUETOOTH.equals(settingsRecord.portType)) {
            logger.info("Connect to BLUETOOTH");

            String address = settingsRecord.bluetoothAddress;
            // fptr is already assigned at this point, so a later disconnect() closes and destroys
            // this unopened driver.
            if (address == null) {
                throw new ClientException(null, null, "Устройство не найдено. Проверьте список сопряженных устройств",
                        "Видео-инструкция по сопряжению в разделе \"Помощь\"");
            }
            logger.info("Bluetooth device: " + address);

            fptr.setSingleSetting("Port", String.valueOf(3));
            fptr.setSingleSetting("MACAddress", address);
        }

        // Only "PROTO" selects channel 2; every other value, including a missing key, selects 0.
        // initSettingsAfterConnect reads the same "ofdChannel" key.
        if ("PROTO".equals(settingsRecord.config.get("ofdChannel"))) {
            logger.info("ОФД средвами транспортного протокола (OFD PROTO 1)");
            fptr.setSingleSetting("OfdChannel", String.valueOf(2));
        } else {
            logger.info("ОФД используя настройки ККМ (OFD NONE 2)");
            fptr.setSingleSetting("OfdChannel", String.valueOf(0));
        }

        // checkError throws only when the driver reports errorCode > 0. A negative result with no
        // error code therefore continues to doConnect.
        if (fptr.applySingleSettings() < 0) {
            this.checkError(fptr, true, "Ошибка подключения к кассе");
        }

        logger.info("ATOL PRINTER STARTED");

        // Opening is a separate protected step, so overriding doConnect changes how the port is
        // opened without changing the settings above.
        this.doConnect();
    }

    /**
     * Opens the port and then clears any receipt left open on the device.
     */
    protected void doConnect() throws ClientException {
        if (fptr.open() < 0) {
            this.checkError(fptr, true, "Ошибка подключения к кассе");
        }


        // может оставаться открытый чек
        try {
            // Any exception from cancelling a leftover receipt is logged and swallowed, so it
            // never stops the connection.
            this.cancelCheck("Ошибка подключения к кассе");
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        logger.info("ATOL PRINTER CONNECTED");
    }

    /**
     * A second call finds fptr null and does nothing.
     */
    protected void disconnect() throws ClientException {
        if (fptr != null) {
            logger.info("ATOL PRINTER DISCONNECTED");

            // If close reports an error, checkError throws before destroy, so fptr keeps its
            // instance.
            if (fptr.close() < 0) {
                this.checkError(fptr, true, "Ошибка подключения к кассе");
            }

            fptr.destroy();
            fptr = null;
        }
    }

    /**
     * The driver uses 65650 as a setting number and 65651 as its value, and writeDeviceSetting
     * stores the pair. getCurrentRegistration reads settings back through the same pair.
     */
    protected void initSettingsAfterConnect() {
        fptr.setParam(65650, 9);
        fptr.setParam(65651, 0);
        fptr.writeDeviceSetting();

        // ОФД настройки
        if ("PROTO".equals(settingsRecord.config.get("ofdChannel"))) {
            fptr.setParam(65650, 276);
            fptr.setParam(65651, 5);
            fptr.writeDeviceSetting();

            logger.info("ОФД через транспортный протокол");
        } else if ("ETHERNET".equals(settingsRecord.config.get("ofdChannel"))) {
            fptr.setParam(65650, 276);
            fptr.setParam(65651, 2);
            fptr.writeDeviceSetting();

            logger.info("ОФД через Ethernet");
        } else if ("WIFI".equals(settingsRecord.config.get("ofdChannel"))) {
            fptr.setParam(65650, 276);
            fptr.setParam(65651, 3);
            fptr.writeDeviceSetting();

            logger.info("ОФД через WiFi");
        } else if ("USB".equals(settingsRecord.config.get("ofdChannel"))) {
            fptr.setParam(65650, 276);
            fptr.setParam(65651, 1);
            fptr.writeDeviceSetting();

            logger.info("ОФД через USB (установить EoU модуль)");
        }
    }

    @Override
    public void printPredCheck(CheckCommandRecord check) throws ClientException {
        // Prints a pre-receipt as a nonfiscal document. The body is laid out by PrinterUtils at
        // the lineWidth from getSupportRecord.
        List<TextLineRecord> list = PrinterUtils.buildTextCheck(check, "СЧЕТ (ПРЕДЧЕК)", this.getSupportRecord().lineWidth);

        if (fptr.beginNonfiscalDocument() < 0) {
            checkError(fptr);
        }

        // The header and footer are checked only for null, so an empty list still prints its two
        // blank lines. doPrintCheck skips empty lists.
        if (check.headerMessages != null) {
            printTextLine("");
            for (TextLineRecord textLine : PrinterUtils.buildLines(check.headerMessages)) {
                printFormattedLine(textLine);
            }
            printTextLine("");
        }

        for (TextLineRecord textLine : list) {
            this.printFormattedLine(textLine);
        }

        if (check.footerMessages != null) {
            printTextLine("");
            for (TextLineRecord textLine : PrinterUtils.buildLines(check.footerMessages)) {
                printFormattedLine(textLine);
            }
            printTextLine("");
        }

        // No cut follows the document here, unlike printFormattedText.
        if (fptr.endNonfiscalDocument() < 0) {
            checkError(fptr);
        }
    }

    @Override
    public ResponsePrintCheck printCheck(CheckCommandRecord check, List<String> skipWarn) throws ClientException {
        // BUY maps to 4, SELL_CORRECTION to 7, BUY_CORRECTION to 9, and any other type, including
        // null, to 1. doPrintCheck reads 7–10 as correction receipts, and getNewMarkStatus turns
        // 1, 4, 7 and 9 into mark status 1.
        int checkType = "BUY".equals(check.type) ? 4
                : "SELL_CORRECTION".equals(check.type) ? 7
                : "BUY_CORRECTION".equals(check.type) ? 9
                : 1;
        doPrintCheck(check, checkType, skipWarn);

        // The receipt is already printed at this point, so a failure to read it back is logged and
        // the caller gets null instead of an exception.
        try {
            return this.getLastDocInfo();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);

            return null;
        }
    }

    @Override
    public ResponsePrintCheck printReturnCheck(CheckCommandRecord check, List<String> skipWarn) throws ClientException {
        // BUY_RETURN maps to 5, SELL_RETURN_CORRECTION to 8, BUY_RETURN_CORRECTION to 10, and
        // anything else to 2. All four values make getNewMarkStatus return 3.
        int checkType = "BUY_RETURN".equals(check.type) ? 5
                : "SELL_RETURN_CORRECTION".equals(check.type) ? 8
                : "BUY_RETURN_CORRECTION".equals(check.type) ? 10
                : 2;
        doPrintCheck(check, checkType, skipWarn);


        try {
            return this.getLastDocInfo();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);

            return null;
        }
    }

    @Override
    public ResponsePrintCheck printCorrectionCheck(CheckCorrectionCommandRecord check) throws ClientException {

        // The operator and the correction details must be set before openReceipt, because the
        // details are sent as parameters of the receipt being opened.
        this.loginOperator(check);
        this.passCorrectionInfoBeforeOpenCheck(check);

        // A null or unmatched type sets no value for 65545.
        if (CorrectionCheckType.sellCorrection.equals(check.type)) {
            fptr.setParam(65545, 7);
        } else if (CorrectionCheckType.sellReturnCorrection.equals(check.type)) {
            fptr.setParam(65545, 8);
        } else if (CorrectionCheckType.buyCorrection.equals(check.type)) {
            fptr.setParam(65545, 9);
        } else if (CorrectionCheckType.buyReturnCorrection.equals(check.type)) {
            fptr.setParam(65545, 10);
        }

        // A result of 0 is treated as failure here and in openCheck, while most other calls test
        // only for < 0.
        if (fptr.openReceipt() < 1) {
            this.checkError(fptr);
        }

        try {
            // Positions are sent with a null ffdVersion, so registrationPosition skips industry
            // and mark-status data, and the null mark status is never read.
            if (check.itemList != null) {
                for (CheckItemRecord item : check.itemList) {
                    if (StringUtils.isEmpty(item.name)) {
                        continue; // пустая позиция в чеке. Пропускаем
                    }
                    logger.info("Позиция: " + item.name + ", price=" + item.priceWithDiscount);

                    this.registrationPosition(item, null, null);
                }
            }

            // creditSum is paid with type 1 and moneySum with type 0. Null, zero or negative sums
            // are skipped, and the non-cash part is sent first.
            if (check.creditSum != null && check.creditSum > 0) {
                this.payment(check.creditSum, 1);
            }

            if (check.moneySum != null && check.moneySum > 0) {
                this.payment(check.moneySum, 0);
            }

            // In test mode the receipt is cancelled, yet getLastDocInfo still runs and reports the
            // last document the storage recorded.
            if (Boolean.TRUE.equals(check.testMode)) {
                this.cancelCheck("Ошибка кассы");
            } else {
                if (fptr.closeReceipt() < 0) {
                    this.checkError(fptr);
                }

                // Ждем когда кассовый аппарат пропечатает чек
                if (!this.waitDocumentClosed()) {
                    this.cancelCheck("Ошибка кассы");
                }
                this.continuePrint();
            }


            return this.getLastDocInfo();
        } catch (ClientException e) {
            logger.error(e.getMessage(), e);

            this.cancelCheck("Ошибка кассы");

            throw e;
        }
    }

    /**
     * Checks that the document name, number and date (Utils.parseDate) are present before sending
     * anything. The number is validated but sent as given.
     */
    private void passCorrectionInfoBeforeOpenCheck(CheckCorrectionCommandRecord check) throws ClientException {
        if (StringUtils.isEmpty(check.correctionDocName)) {
            throw new ClientException("Не заполнено наименование документа основания для коррекции");
        }
        if(StringUtils.isEmpty(check.correctionBaseNumber)){
            throw new ClientException("Не заполнен номер документа основания для коррекции");
        }
        Date correctionDate = Utils.parseDate(check.correctionBaseDate);
        if (correctionDate == null) {
            throw new ClientException("Дата документа основания не заполнена или не соответствует формату: ДД.ММ.ГГГГ");
        }
        // 1178 and 1179 must be set before utilFormTlv, which packs them into the byte array read
        // from 65624. That array goes out as 1174 after the 1173 type is set.
        fptr.setParam(1178, correctionDate);
        fptr.setParam(1179, check.correctionBaseNumber);
        fptr.utilFormTlv();
        byte[] correctionInfoReqParam = fptr.getParamByteArray(65624);
        if (CorrectionCheckCorrectionType.self.equals(check.correctionType)) {
            fptr.setParam(1173, 0);
        } else if (CorrectionCheckCorrectionType.instruction.equals(check.correctionType)) {
            fptr.setParam(1173, 1);
        } else {
            throw new ClientException("Неверное значение поля correctionType");
        }
        fptr.setParam(1174, correctionInfoReqParam);
    }

    /**
     * Same packing as passCorrectionInfoBeforeOpenCheck, with different rules. The record itself
     * is required, a base number is required only for the instruction type, and the date is parsed
     * with Utils.parseDateTime.
     */
    private void passCorrection_1_1_InfoBeforeOpenCheck(CorrectionReasonRecord correction) throws ClientException {
        if (correction == null) {
            throw new ClientException("Не указаны данные для коррекции");
        }
        if (CorrectionCheckCorrectionType.instruction.equals(correction.correctionType)) {
            if(StringUtils.isEmpty(correction.correctionBaseNumber)){
                throw new ClientException("Не заполнен номер документа основания для коррекции");
            }
        }
        Date correctionDate = Utils.parseDateTime(correction.correctionBaseDate);
        if (correctionDate == null) {
            throw new ClientException("Дата документа основания не заполнена или не соответствует формату: ДД.ММ.ГГГГ");
        }
        fptr.setParam(1178, correctionDate);
        // Example: type self with an empty number sends the literal "без номера" as 1179.
        fptr.setParam(1179, StringUtils.isEmpty(correction.correctionBaseNumber) ? "без номера" : correction.correctionBaseNumber);
        fptr.utilFormTlv();
        byte[] correctionInfoReqParam = fptr.getParamByteArray(65624);
        if (CorrectionCheckCorrectionType.self.equals(correction.correctionType)) {
            fptr.setParam(1173, 0);
        } else if (CorrectionCheckCorrectionType.instruction.equals(correction.correctionType)) {
            fptr.setParam(1173, 1);
        } else {
            throw new ClientException("Неверное значение поля correctionType");
        }
        fptr.setParam(1174, correctionInfoReqParam);
    }


    /**
     * Prints a sale, return or correction receipt.
     */
    private void doPrintCheck(CheckCommandRecord check, int checkType, List<String> skipWarn) throws ClientException {

        // может оставаться открытый чек
        this.cancelCheck("Ошибка кассы");

        // deviceInfo is loaded on first use so that ffdVersion can be read. If loading throws,
        // nothing is printed, but the leftover-receipt cancel above has already run.
        if (settingsRecord.deviceInfo == null) {
            this.loadDeviceInfo(settingsRecord);
        }
        // Only the exact value "1.2" turns on the marking path in processMarkIfNeed,
        // processMarkEndIfNeed and registrationPosition.
        String ffdVersion = settingsRecord.deviceInfo.get("ffdVersion");

        // The seller's pinpad slip is printed as its own nonfiscal document, followed by a
        // 2.5-second pause. It is skipped for electronic-only receipts.
        if (check.pinpadResultSeller != null && !Boolean.TRUE.equals(check.onlyElectronically)) {
            if (fptr.beginNonfiscalDocument() < 0) {
                this.checkError(fptr);
            }
            for (String textLine : check.pinpadResultSeller) {
                this.printTextLine(textLine);
            }
            if (fptr.endNonfiscalDocument() < 0) {
                this.checkError(fptr);
            }

            try {
                Thread.sleep(2500L);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }

        // These lines are printed with printTextLine before openCheck, so they come out ahead of
        // the fiscal receipt.
        if (check.pinpadResult != null && !Boolean.TRUE.equals(check.onlyElectronically)) {
            for (String textLine : check.pinpadResult) {
                this.printTextLine(textLine);
            }
        }

        // Unlike printPredCheck, an empty header list is skipped as well as a null one.
        if (check.headerMessages != null && check.headerMessages.size() > 0 && !Boolean.TRUE.equals(check.onlyElectronically)) {
            this.printTextLine("");
            for (TextLineRecord textLine : PrinterUtils.buildLines(check.headerMessages)) {
                this.printFormattedLine(textLine);
            }
            this.printTextLine("");
        }


        // Runs after the slips and header are printed but before anything fiscal is sent, so a
        // rejected check leaves no receipt open.
        this.validateCheckRecord(check);

        this.loginOperator(check);

        // Marks are validated, and accepted or declined, before the receipt is opened. An M1 or M2
        // exception thrown here therefore leaves no receipt to cancel.
        int newMarkStatus = getNewMarkStatus(checkType);
        this.processMarkIfNeed(check, newMarkStatus, ffdVersion, skipWarn);

        // Types 7–10 come only from the correction names in printCheck and printReturnCheck. A
        // null correctionRecord makes passCorrection_1_1_InfoBeforeOpenCheck throw.
        if (checkType == 7 || checkType == 8 || checkType == 9 || checkType == 10) {
            this.passCorrection_1_1_InfoBeforeOpenCheck(check.correctionRecord);
        }

        this.openCheck(check, checkType);

        // если есть номер заказа (и приоритет печати номера заказа) и чек не только для отправки клиенту на E-mail
        if (printCheckNum && check.checkNum != null && !Boolean.TRUE.equals(check.onlyElectronically)) {
            this.printTextLine("");
            this.printBoldTextLine("Заказ №" + check.checkNum, 1, 1);
            this.printTextLine("");
        }

        // если есть наличная оплата
        if (check.paymentMoneyValue != null && check.paymentMoneyValue > 0) {
            // The drawer opens before positions and payments are sent, even in test mode, and its
            // result is not checked.
            fptr.openDrawer();
        }

        // Any ClientException from here on cancels the open receipt and is rethrown. An error from
        // the cancel itself is only logged, so the original exception reaches the caller.
        try {
            BigDecimal totalPrice = new BigDecimal(0);

            for (CheckPersonRecord person : check.personList) {
                // Example: a single person named "Гость 1" with no card, phone or comment prints
                // no person lines. Two persons print lines for both.
                if (check.personList.size() > 1 || person.cardNumber != null || person.phone != null || person.comment != null || !"Гость 1".equals(person.name)) {
                    // если только один гость в списке и он называется стандартно (Гость 1) - то он безымянный и в чеке информацию о гостях можно пропустить
                    for (TextLineRecord textLine : PrinterUtils.getPersonInfoTextLines(person, this.getSupportRecord().lineWidth)) {
                        if (!Boolean.TRUE.equals(check.onlyElectronically)) {
                            this.printFormattedLine(textLine);
                        }
                    }
                }

                for (CheckItemRecord item : person.itemList) {
                    logger.info("Позиция: " + item.name + ", price=" + item.priceWithDiscount);

                    this.registrationPosition(item, ffdVersion, newMarkStatus);

                    // totalPrice is only logged and is never sent to the device. Example: price
                    // 100.5 and quantity 2 add 201.0.
                    totalPrice = totalPrice.add(new BigDecimal(item.priceWithDiscount).multiply(new BigDecimal(item.quantity)));
                }
            }

            this.printTextLine("");

            // если есть предоплата
            if (check.paymentPrepaidValue != null && check.paymentPrepaidValue > 0) {
                // Payments go out in a fixed order with their type codes: prepaid as 2, electronic
                // as 1, cash as 0. Null or non-positive sums are skipped.
                this.payment(check.paymentPrepaidValue, 2);
            }

            // если есть безналичная оплата
            if (check.paymentElectronicallyValue != null && check.paymentElectronicallyValue > 0) {
                this.payment(check.paymentElectronicallyValue, 1);
            }


            // если есть оплата наличными
            if (check.paymentMoneyValue != null && check.paymentMoneyValue > 0) {
                this.payment(check.paymentMoneyValue, 0);
            }


            logger.info("Total price = " + totalPrice);


            if (check.footerMessages != null && check.footerMessages.size() > 0 && !Boolean.TRUE.equals(check.onlyElectronically)) {
                this.printTextLine("");
                for (TextLineRecord textLine : PrinterUtils.buildLines(check.footerMessages)) {
                    this.printFormattedLine(textLine);
                }
                this.printTextLine("");
            }

            // Waits until the driver reports every mark validation finished before the receipt is
            // closed.
            processMarkEndIfNeed(check, ffdVersion);

            if (Boolean.TRUE.equals(check.testMode)) {
                this.cancelCheck("Ошибка кассы");
            } else {
                // closeReceipt runs before the wait. If the document does not report closed, the
                // receipt is cancelled, and continuePrint runs in both cases.
                if (fptr.closeReceipt() < 0) {
                    this.checkError(fptr);
                }

                // Ждем когда кассовый аппарат пропечатает чек
                if (!this.waitDocumentClosed()) {
                    // Cancelling after closeReceipt clears a receipt the device still holds open.
                    // cancelCheck tolerates codes 81 and 68 and calls continuePrint for the rest.
                    this.cancelCheck("Ошибка кассы");
                }
                this.continuePrint();
            }
        } catch (ClientException e) {
            logger.error(e.getMessage(), e);

            try {
                this.cancelCheck("Ошибка кассы");
            } catch (ClientException ee) {
                logger.error(ee.getMessage(), ee);
            }

            throw e;
        }
    }

    /**
     * Shares the driver's mark-validation state with checkGoodsMarkForSale, and both are
     * synchronized on this instance. Results are stored on each item as markBytes and
     * markValidationResult for registrationPosition.
     */
    private synchronized void processMarkIfNeed(CheckCommandRecord check, int newMarkStatus, String ffdVersion, List<String> skipWarn) throws ClientException {
        if (!this.isFFDForMarking(ffdVersion)) {
            return; // версия ФФД не требует проверки маркированных товаров
        }
        if (!this.isHasMarkInCheck(check)) {
            return; // чек не содержит маркировок
        }

        if (fptr.cancelMarkingCodeValidation() < 0) {
            this.checkError(fptr, true, "Запуск проверки марок товаров на кассе");
        }
        if (fptr.clearMarkingCodeValidationResult() < 0) {
            this.checkError(fptr, true, "Запуск проверки марок товаров на кассе");
        }

        List<String> warn1list = new ArrayList<>();
        List<String> warn2list = new ArrayList<>();

        // index is 1-based and counts only marked items across all persons. Example: unmarked,
        // marked, marked gives indexes 1 and 2.
        int index = 0;
        for (CheckPersonRecord person : check.personList) {
            for (CheckItemRecord item : person.itemList) {
                if (StringUtils.isEmpty(item.markHex)) {
                    continue;
                }

                index++;
                logger.info("Проверка марки (hex): " + item.markHex);

                boolean needAccept = false;
                // Spaces are removed before hex decoding, so "01 02" decodes the same as "0102".
                item.markBytes = HexUtil.hexToByte(item.markHex.replaceAll(" ", ""));
                long result = processCheckMark(item.markBytes, newMarkStatus, item.goodsUnitType, item.quantityRaw, index);
                logger.info("Результат проверки: " + result);
                item.markValidationResult = result;

                // warn starts as a position prefix, and each result branch adds its text and
                // chooses a list.
                String warn = "Позиция №" + index + '(' + item.name + "): ";

                // Results 0, 3, 16 and 19 go to warn2list and are accepted. Results 1, 17, 5 and 7
                // go to warn1list and are accepted only when skipWarn contains "M1". Result 15 is
                // accepted with no warning, and any other value is declined with none.
                if (item.markValidationResult == 0) {
                    warn += "Проверка КП КМ не выполнена, статус товара ОИСМ не проверен";
                    warn2list.add(warn);
                    needAccept = true;
                }

                if (item.markValidationResult == 1) {
                    warn += "Проверка КП КМ выполнена в ФН с отрицательным результатом, статус товара ОИСМ не проверен";
                    warn1list.add(warn);
                    if (skipWarn != null && skipWarn.contains("M1")) {
                        needAccept = true;
                    }
                }

                if (item.markValidationResult == 3) {
                    warn += "Проверка КП КМ выполнена с положительным результатом, статус товара ОИСМ не проверен";
                    warn2list.add(warn);
                    needAccept = true;
                }

                if (item.markValidationResult == 16) {
                    warn += "Проверка КП КМ не выполнена, статус товара ОИСМ не проверен (ККТ функционирует в автономном режиме)";
                    warn2list.add(warn);
                    needAccept = true;
                }
                if (item.markValidationResult == 17) {
                    warn += "Проверка КП КМ выполнена в ФН с отрицательным результатом, статус товара ОИСМ не проверен (ККТ функционирует в автономном режиме)";
                    warn1list.add(warn);
                    if (skipWarn != null && skipWarn.contains("M1")) {
                        needAccept = true;
                    }
                }

                if (item.markValidationResult == 19) {
                    warn += "Проверка КП КМ выполнена в ФН с положительным результатом, статус товара ОИСМ не проверен (ККТ функционирует в автономном режиме)";
                    warn2list.add(warn);
                    needAccept = true;
                }

                if (item.markValidationResult == 5) {
                    warn += "Проверка КП КМ выполнена с отрицательным результатом, статус товара у ОИСМ некорректен";
                    warn1list.add(warn);
                    if (skipWarn != null && skipWarn.contains("M1")) {
                        needAccept = true;
                    }
                }

                if (item.markValidationResult == 7) {
                    warn1list.add(warn + "Проверка КП КМ выполнена с положительным результатом, статус товара у ОИСМ некорректен");
                    if (skipWarn != null && skipWarn.contains("M1")) {
                        needAccept = true;
                    }
                }

                if (item.markValidationResult == 15) {
                    needAccept = true;
                }

                // Every marked item is either accepted or declined before any exception below is
                // thrown, so the driver's validation session is always completed.
                if (needAccept) {
                    // принимаем марку для отправки на сервер ОИСМ
                    if (fptr.acceptMarkingCode() < 0) {
                        this.checkError(fptr, true, "Запуск проверки марок товаров на кассе");
                    }
                } else {
                    // отклоняем марку от отправки на сервер ОИСМ
                    if (fptr.declineMarkingCode() < 0) {
                        this.checkError(fptr, true, "Запуск проверки марок товаров на кассе");
                    }
                }
            }
        }

        // Example: one item with result 1 and a null skipWarn is declined and raises M1. Sending
        // again with "M1" in skipWarn accepts it instead.
        if (warn1list.size() > 0 && (skipWarn == null || !skipWarn.contains("M1"))) {
            String warnText = "<ul class=\"text-left\">";
            for (String item : warn1list) {
                warnText += "<li>" + item + "</li>";
            }
            warnText += "</ul>";
            throw new ClientException("M1", "Проверка марок кассой", "Некоторые марки являются не валидными. Уберите из чека товар с проблеммной маркой.", warnText);
        }

        // M1 is checked first, so M2 is raised only when M1 is empty or skipped. Its force text
        // lets the client resend with "M2" in skipWarn.
        if (warn2list.size() > 0 && (skipWarn == null || !skipWarn.contains("M2"))) {
            String warnText = "<ul class=\"text-left\">";
            for (String item : warn2list) {
                warnText += "<li>" + item + "</li>";
            }
            warnText += "</ul>";

            ClientException e = new ClientException("M2", "Проверка марок кассой", "Некоторые марки не удалось проверить на валидность. Повторите запрос или разрешите печать чека с текущим результатом (на свой страх и риск).", warnText);
            e.setForceText("Напечатать без проверки");
            throw e;
        }

    }

    /**
     * Returns true as soon as any item across any person has a non-empty markHex.
     */
    private boolean isHasMarkInCheck(CheckCommandRecord check) {
        for (CheckPersonRecord person : check.personList) {
            for (CheckItemRecord item : person.itemList) {
                if (!StringUtils.isEmpty(item.markHex)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Validates a single mark without selling it; the mark is always declined at the end.
     */
    @Override
    public synchronized CheckMarkResponse checkGoodsMarkForSale(CheckMarkRequest request) throws ClientException {
        if (StringUtils.isEmpty(request.markHex)) {
            throw new ClientException("Не указана марка для проверки");
        }

        if (fptr.cancelMarkingCodeValidation() < 0) {
            this.checkError(fptr, true, "Запуск проверки марок товаров на кассе");
        }
        if (fptr.clearMarkingCodeValidationResult() < 0) {
            this.checkError(fptr, true, "Запуск проверки марок товаров на кассе");
        }
        logger.info("Проверка марки (hex): " + request.markHex);

        // Checks with mark status 1, the same status a sale uses, and with index 0 for error
        // messages.
        long result = processCheckMark(HexUtil.hexToByte(request.markHex.replaceAll(" ", "")), 1, request.goodsUnitType, request.goodsValueRaw, 0);

        CheckMarkResponse response = new CheckMarkResponse();
        // Uses the same result groups as processMarkIfNeed. A result outside them leaves
        // response.status null.
        if (result == 0 || result == 3 || result == 16 || result == 19) {
            response.status = CheckMarkStatus.NOT_CHECKED;
        } else if (result == 1 || result == 17 || result == 5 || result == 7) {
            response.status = CheckMarkStatus.NOT_CORRECT;
        } else if (result == 15) {
            response.status = CheckMarkStatus.CORRECT;
        }

        if (fptr.declineMarkingCode() < 0) {
            this.checkError(fptr, true, "Запуск проверки марок товаров на кассе");
        }

        return response;
    }

    /**
     * Sets the mark and its status, runs the driver's asynchronous validation, and polls until the
     * driver returns a result code from 65886.
     */
    private long processCheckMark(byte[] markBytes, int newMarkStatus, String goodsUnitType, Double originalQuantity, int index) throws ClientException {
        fptr.setParam(65826, 256);
        fptr.setParam(65760, markBytes);
        fptr.setParam(65852, 0);

        // Example: VOLUME with quantityRaw 1500 sends quantity 1.5 with unit 41 and a part-sale
        // status (1 becomes 2, 3 becomes 4). WEIGHT uses unit 11. Any other unit, or a missing
        // quantity, sends only the status.
        if ("VOLUME".equals(goodsUnitType) && originalQuantity != null && originalQuantity > 0) {
            Double quantity = Utils.roundTo(originalQuantity / 1000.0, 3);

            fptr.setParam(65633, quantity.doubleValue());
            fptr.setParam(65851, 41);
            fptr.setParam(65846, getMarkStatusForPartSale(newMarkStatus));

        } else if ("WEIGHT".equals(goodsUnitType) && originalQuantity != null && originalQuantity > 0) {
            Double quantity = Utils.roundTo(originalQuantity / 1000.0, 3);

            fptr.setParam(65633, quantity.doubleValue());
            fptr.setParam(65851, 11);
            fptr.setParam(65846, getMarkStatusForPartSale(newMarkStatus));

        } else {
            fptr.setParam(65846, newMarkStatus);
        }

        // The offline values read right after the start are only logged. The returned result comes
        // from the polling loop.
        if (fptr.beginMarkingCodeValidation() < 0) {
            this.checkError(fptr, true, "Проверка марки позиции №" + index);
        }

        long res = fptr.getParamInt(65847);
        long err = fptr.getParamInt(65848);
        logger.info("offline validation result: " + res + ", error: " + err);

        // count grows before each check, so the loop polls up to 181 times with 180 pauses of 300
        // ms, about 54 seconds, before throwing. An interrupt is ignored and polling goes on.
        int count = 0;
        while (true) {
            count++;

            // запрашиваем состояние асинхронной проверки
            fptr.getMarkingCodeValidationStatus();

            if (fptr.getParamBool(65850)) {

                // These status details are only logged.
                Boolean itemEstimatedStatusCorrect = fptr.getParamBool(65878);

                Long itemStatus = fptr.getParamInt(65849);
                String operationDate = fptr.getParamString(65887);
                Long error = fptr.getParamInt(2109);
                Long errorCorrection = fptr.getParamInt(2005);
                Long printReceiptResult = fptr.getParamInt(2105);

                logger.info("результат проверки марки: " + itemEstimatedStatusCorrect + ", " + itemStatus + ", " + operationDate + ", " + error + ", " + errorCorrection + ", " + printReceiptResult);

                return fptr.getParamInt(65886);
            }

            if (count > 180) {
                // около минуты на проверку марки. Потом сдаемся и вываливаем ошибку
                throw new ClientException("Не удается получить ответ по статусу марки. Проверьте связь с системой маркировки.");
            }

            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Must match processMarkIfNeed's conditions, so the readiness wait runs only when validations
     * were actually started.
     */
    private void processMarkEndIfNeed(CheckCommandRecord check, String ffdVersion) {
        if (!this.isFFDForMarking(ffdVersion)) {
            return; // версия ФФД не требует проверки маркированных товаров
        }
        if (!this.isHasMarkInCheck(check)) {
            return; // чек не содержит маркировок
        }

        // Polls with no pause and no limit, and returns only once the driver reports ready.
        do {
            fptr.checkMarkingCodeValidationsReady();
        }
        while (!fptr.getParamBool(65850));

    }

    /**
     * A null or any other version string returns false.
     */
    private boolean isFFDForMarking(String ffdVersion) {
        if ("1.2".equals(ffdVersion)) {
            return true; // версия ФФД требует обработки маркированных товаров
        }

        return false;
    }

    /**
     * Rejects a missing or empty personList, any item without a name, price or quantity, and a
     * check where all three payment values are null. A zero payment passes here and payment skips
     * it later.
     */
    protected void validateCheckRecord(CheckCommandRecord check) throws ClientException {
        if (check.personList == null || check.personList.isEmpty()) {
            throw new ClientException(null, "Ошибка чека", "Список оплаты пустой");
        }

        for (CheckPersonRecord person : check.personList) {
            for (CheckItemRecord item : person.itemList) {
                if (StringUtils.isEmpty(item.name)) {
                    throw new ClientException(null, "Ошибка чека", "Не задано наименование позиции");
                }
                if (item.priceWithDiscount == null) {
                    throw new ClientException(null, "Ошибка чека", "Не задана цена позиции: " + item.name);
                }
                if (item.quantity == null) {
                    throw new ClientException(null, "Ошибка чека", "Не задано количество позиции: " + item.name);
                }
            }
        }


        // Only all-null payments fail. Example: paymentMoneyValue 0.0 with the others null passes.
        if (check.paymentMoneyValue == null && check.paymentElectronicallyValue == null && check.paymentPrepaidValue == null) {
            throw new ClientException(null, "Ошибка чека", "Итоговое значение для оплаты не задано");
        }

    }

    /**
     * Sets the receipt type and optional customer and location tags, then opens the receipt.
     */
    private void openCheck(CheckCommandRecord check, int checkType) throws ClientException {
        fptr.setParam(65545, checkType);

        // контакт покупателя
        if (!StringUtils.isEmpty(check.ofdPhone)) {
            // Example: a 10-digit number that starts with 9 gets a "+7" prefix. The check record
            // is changed in place, and the prefixed 12-character value is not prefixed again on a
            // later call. A phone takes priority over an email.
            if (check.ofdPhone.length() == 10 && check.ofdPhone.startsWith("9")) {
                check.ofdPhone = "+7" + check.ofdPhone;
            }

            fptr.setParam(1008, check.ofdPhone);
        } else if (!StringUtils.isEmpty(check.ofdEmail)) {
            fptr.setParam(1008, check.ofdEmail);
        }

        // только электронный чек
        if (Boolean.TRUE.equals(check.onlyElectronically)) {
            // Only true is ever sent; false or null sends nothing for 65572.
            fptr.setParam(65572, true);
        }

        // адрес отправителя чека и место расчетов
        if (!StringUtils.isEmpty(check.electronicallEmailFrom)) {
            fptr.setParam(1117,check.electronicallEmailFrom);
        }

        if (!StringUtils.isEmpty(check.billingLocation)) {
            fptr.setParam(1187,check.billingLocation);
        }

        if (!StringUtils.isEmpty(check.prevDocSign)) {
            fptr.setParam(1192,check.prevDocSign);
        }

        // система налогообложения
        Integer nalogType = this.getNalogType(check.personList);
        if (nalogType != null) {
            fptr.setParam(1055, nalogType.intValue());
        }

        if (fptr.openReceipt() < 1) {
            this.checkError(fptr);
        }
    }

    /**
     * Takes one tax system for the whole receipt from the items' nalogType and maps it to a bit
     * code.
     */
    private Integer getNalogType(List<CheckPersonRecord> personList) throws ClientException {
        boolean hasPositionWithNalog = false;
        boolean hasPositionWithoutNalog = false;

        for (CheckPersonRecord person : personList) {
            for (CheckItemRecord item : person.itemList) {
                if (StringUtils.isEmpty(item.nalogType)) {
                    hasPositionWithoutNalog = true;
                } else {
                    hasPositionWithNalog = true;
                }
            }
        }

        // Also reached when every person has an empty item list.
        if (!hasPositionWithNalog) {
            return null; // ни у одной позиции не задана система налогообложения
        }

        // Example: one item with "OSN" and one with no value throws here, before the
        // distinct-value check.
        if (hasPositionWithNalog && hasPositionWithoutNalog) {
            throw new ClientException(null, "Ошибка в чеке", "В один чек нельзя добавлять позиции с разной системой налогообложения", "Разбейте чек на несколько. Либо отключите работу с разными системами налогооблажения в настроойках.");
        }

        // At this point every item has a non-empty value, so the set holds only real names.
        Set<String> values = new HashSet<>();
        for (CheckPersonRecord person : personList) {
            for (CheckItemRecord item : person.itemList) {
                values.add(item.nalogType);
            }
        }

        if (values.size() > 1) {
            throw new ClientException(null, "Ошибка в чеке", "В один чек нельзя добавлять позиции с разной системой налогообложения", "Разбейте чек на несколько. Либо отключите работу с разными системами налогооблажения в настроойках.");
        }


        // The codes are powers of two, matching getNalogCodeByType and the bits decoded in
        // getCurrentRegistration. Example: all items "USN_INCOME" gives 2.
        String nalogType = values.iterator().next();
        if ("OSN".equals(nalogType)) {
            return 1;
        }
        if ("USN_INCOME".equals(nalogType)) {
            return 2;
        }
        if ("USN_INCOME_OUTCOME".equals(nalogType)) {
            return 4;
        }
        if ("ENVD".equals(nalogType)) {
            return 8;
        }
        if ("ESN".equals(nalogType)) {
            return 16;
        }
        if ("PATENT".equals(nalogType)) {
            return 32;
        }

        throw new ClientException(null, "Ошибка чека", "Неизвестный тип налога: " + nalogType);
    }

    /**
     * Sends one position: VAT, item and payment kind, department, name, price, quantity and, when
     * present, mark data. It ends with registration().
     */
    private void registrationPosition(CheckItemRecord item, String ffdVersion, Integer newMarkStatus) throws ClientException {
        byte[] industryCodeParams = null;
        // Industry data is packed with utilFormTlv and kept aside. It is attached as 1260 only
        // when the item also has a mark.
        if (this.isFFDForMarking(ffdVersion) && item.industryInfo != null) {
            fptr.setParam(1262, item.industryInfo.fois);
            fptr.setParam(1263, item.industryInfo.date);
            fptr.setParam(1264, item.industryInfo.number);
            fptr.setParam(1265, item.industryInfo.industryAttribute);
            fptr.utilFormTlv();

            industryCodeParams = fptr.getParamByteArray(65624);
        }

        // vat
        CheckItemVAT vatType = vat;
        if (item.vatType != null) {
            vatType = item.vatType;
        }
        int vat = this.getVatNumber(vatType);
        fptr.setParam(65569, vat);

        // type
        if (CheckItemType.GOODS.equals(item.type)) {
            fptr.setParam(1212, 1);
        } else if (CheckItemType.GOODS_EXCISE.equals(item.type)) {
            fptr.setParam(1212, 2);
        } else if (CheckItemType.SERVICE.equals(item.type)) {
            fptr.setParam(1212, 4);
        } else if (CheckItemType.PAYMENT.equals(item.type)) {
            fptr.setParam(1212, 10);
        }

        // paymentType
        if (CheckItemPaymentType.FULL_PREPAYMENT.equals(item.paymentType)) {
            fptr.setParam(1214, 1);
        } else if (CheckItemPaymentType.PREPAYMENT.equals(item.paymentType)) {
            fptr.setParam(1214, 2);
        } else if (CheckItemPaymentType.ADVANCE.equals(item.paymentType)) {
            fptr.setParam(1214, 3);
        } else if (CheckItemPaymentType.FULL_PAYMENT.equals(item.paymentType)) {
            fptr.setParam(1214, 4);
        } else if (CheckItemPaymentType.PARTIAL_PAYMENT.equals(item.paymentType)) {
            fptr.setParam(1214, 5);
        } else if (CheckItemPaymentType.CREDIT.equals(item.paymentType)) {
            fptr.setParam(1214, 6);
        } else if (CheckItemPaymentType.CREDIT_PAYMENT.equals(item.paymentType)) {
            fptr.setParam(1214, 7);
        }

        // A null department leaves 65568 unset.
        if (item.department != null) {
            fptr.setParam(65568, item.department.intValue());
        }

        Double itemPrice = item.priceWithDiscount;
        Double itemQuantity = item.quantity;

        // Example: VOLUME with priceWithDiscountRaw 0.085 and quantityRaw 1500 sends price 85.0
        // and quantity 1.5. WEIGHT also needs a raw price above 0. Outside FFD 1.2 the unit is not
        // sent and the discounted price and quantity are used as they are.
        if (this.isFFDForMarking(ffdVersion)) {
            // для весовых/объемных товаров передаем единицу измерения, цену и количество пересчитываем из исходных значений
            if ("VOLUME".equals(item.goodsUnitType) && item.quantityRaw != null && item.priceWithDiscountRaw != null) {
                itemPrice = Utils.roundTo(item.priceWithDiscountRaw * 1000.0, 2);
                itemQuantity = Utils.roundTo(item.quantityRaw / 1000.0, 3);

                fptr.setParam(65851, 41);
            } else if ("WEIGHT".equals(item.goodsUnitType) && item.quantityRaw != null && item.priceWithDiscountRaw != null && item.priceWithDiscountRaw > 0) {
                itemPrice = Utils.roundTo(item.priceWithDiscountRaw * 1000.0, 2);
                itemQuantity = Utils.roundTo(item.quantityRaw / 1000.0, 3);

                fptr.setParam(65851, 11);
            } else {
                fptr.setParam(65851, 0);
            }
        }

        // Price and quantity must be non-null, because they are unboxed here. doPrintCheck
        // guarantees this through validateCheckRecord; printCorrectionCheck only skips items
        // without a name.
        fptr.setParam(65631, item.name);
        fptr.setParam(65632, itemPrice.doubleValue());
        fptr.setParam(65633, itemQuantity.doubleValue());

        if (!StringUtils.isEmpty(item.markHex)) {

            // For FFD 1.2 this depends on processMarkIfNeed having filled markBytes and
            // markValidationResult, and on a non-null newMarkStatus.
            if (this.isFFDForMarking(ffdVersion)) {
                // заполняем данные, для ФФД поддерживающей документирование маркированных товаров

                if (industryCodeParams != null) {
                    fptr.setParam(1260, industryCodeParams);
                }

                fptr.setParam(65760, item.markBytes);
                fptr.setParam(65846, newMarkStatus.intValue()); // статус нового кода маркировки
                fptr.setParam(65886, item.markValidationResult.longValue()); // результат проверки марки
                fptr.setParam(65852, 0);

            } else {
                // просто передаем марку как обычно

                byte[] markBytes = HexUtil.hexToByte(item.markHex.replaceAll(" ", ""));
                // Outside FFD 1.2 the hex is decoded again here, because processMarkIfNeed did not
                // run to fill markBytes.
                fptr.setParam(65760, markBytes);
            }

        }

        // The parameters set above apply only to this registration() call.
        if (fptr.registration() < 0) {
            this.checkError(fptr);
        }
    }

    /**
     * null and NO map to 6, VAT0 to 5, VAT10 to 2, VAT18 to 1, VAT20 to 7, VAT110 to 4 and VAT118
     * to 3. Any other value throws.
     */
    private int getVatNumber(CheckItemVAT vat) throws ClientException {
        if (vat == null) {
            return 6;
        }

        if (vat.equals(CheckItemVAT.NO)) {
            return 6;
        }
        if (vat.equals(CheckItemVAT.VAT0)) {
            return 5;
        }
        if (vat.equals(CheckItemVAT.VAT10)) {
            return 2;
        }
        if (vat.equals(CheckItemVAT.VAT18)) {
            return 1;
        }

        if (vat.equals(CheckItemVAT.VAT20)) {
            return 7;
        }

        if (vat.equals(CheckItemVAT.VAT110)) {
            return 4;
        }

        if (vat.equals(CheckItemVAT.VAT118)) {
            return 3;
        }

        throw new ClientException(null, "Ошибка чека", "Неизвестный тип налога: " + vat);
    }

    /**
     * The type and sum must both be set before payment(). Callers use 0 for cash, 1 for electronic
     * or credit and 2 for prepaid.
     */
    private void payment(double sum, int paymentType) throws ClientException {
        // тип и сумма оплаты
        fptr.setParam(65564, paymentType);
        fptr.setParam(65565, sum);
        if (fptr.payment() < 0) {
            this.checkError(fptr);
        }
    }

    /**
     * An empty or null list returns before anything is printed or cut.
     */
    @Override
    public void printText(PrintRecord printRecord) throws ClientException {
        if (printRecord.lineList == null || printRecord.lineList.size() <= 0) {
            return;
        }

        // Lines are printed with align 0 and size 2. They are wrapped in a nonfiscal document only
        // when needHeader is true.
        if (Boolean.TRUE.equals(printRecord.needHeader)) {
            if (fptr.beginNonfiscalDocument() < 0) {
                this.checkError(fptr);
            }
        }

        for (String line : printRecord.lineList) {
            this.printTextLine(line, 0, 2);
        }

        if (Boolean.TRUE.equals(printRecord.needHeader)) {
            if (fptr.endNonfiscalDocument() < 0) {
                this.checkError(fptr);
            }
        }

        // The cut runs only on request, and its result is not checked.
        if (Boolean.TRUE.equals(printRecord.needCut)) {
            fptr.cut();
        }
    }

    /**
     * Unlike printText, this always wraps the lines in a nonfiscal document and always cuts
     * afterwards.
     */
    @Override
    public void printFormattedText(List<TextLineRecord> lineList) throws ClientException {
        if (fptr.beginNonfiscalDocument() < 0) {
            this.checkError(fptr);
        }

        for (TextLineRecord line : lineList) {
            this.printFormattedLine(line);
        }

        if (fptr.endNonfiscalDocument() < 0) {
            this.checkError(fptr);
        }
        fptr.cut();
    }

    /**
     * Query 5 of 65622 must succeed, and it supplies the number, fiscal sign and time. Query 4 is
     * optional and is used to classify the document.
     */
    @Override
    public ResponsePrintCheck getLastDocInfo() throws ClientException {
        logger.info("request last doc info");

        fptr.setParam(65622, 5);
        if (fptr.fnQueryData() < 0) {
            this.checkError(fptr);
        }

        ResponsePrintCheck resp = new ResponsePrintCheck();
        resp.documentNumber = fptr.getParamInt(65598);
        resp.fiscalSign = fptr.getParamString(65626);
        resp.dateTime = Utils.toDateTimeString(fptr.getParamDateTime(65590));

        // The type stays "other" when query 4 fails.
        resp.checkType = "other";
        fptr.setParam(65622, 4);
        if (fptr.fnQueryData() == 0) {
            long documentNumber = fptr.getParamInt(65598);
            resp.receiptType = fptr.getParamInt(65545);
            resp.receiptSum = fptr.getParamDouble(65600);

            // Example: query 5 gives 120 and query 4 gives 120, so the type is "receipt". If query
            // 4 gives 118, the type is "other", but receiptType and receiptSum are still filled
            // from query 4.
            resp.checkType = resp.documentNumber.equals(documentNumber) ? "receipt" : "other";
        }

        return resp;
    }

    /**
     * Collects the shift totals before the report command is sent, then prints the report and
     * waits for it to close.
     */
    @Override
    public ZReportRecord reportZ(CheckPrinterCommandRecord shift) throws ClientException {
        ZReportRecord report = new ZReportRecord();

        // Query 14 of 65587 is the same query getShiftIsOpened uses; here the shift number is read
        // from 65599. The queryData results are not checked.
        fptr.setParam(65587, 14);
        fptr.queryData();
        report.number = fptr.getParamInt(65599);

        // Сумма продаж
        report.sellCashValue = getShiftPaymentSum(0, 1);
        // The sum types 0–3 match the payment codes used in doPrintCheck. The operation types 1, 2
        // and 7 match the sell, return and sell-correction receipt types.
        report.sellElectronicallyValue = getShiftPaymentSum(1, 1);
        report.sellPrepaidValue = getShiftPaymentSum(2, 1);
        report.sellCreditValue = getShiftPaymentSum(3, 1);

        // Количество продаж
        report.sellReceiptCount = getShiftReceiptCount(1);

        // Сумма возвратов
        report.sellReturnCashValue = getShiftPaymentSum(0, 2);
        report.sellReturnElectronicallyValue = getShiftPaymentSum(1, 2);
        report.sellReturnPrepaidValue = getShiftPaymentSum(2, 2);
        report.sellReturnCreditValue = getShiftPaymentSum(3, 2);

        // Количество возвратов
        report.sellReturnReceiptCount = getShiftReceiptCount(2);

        // Сумма коррекций приходов
        report.sellCorrectionCashValue = getShiftPaymentSum(0, 7);
        report.sellCorrectionElectronicallyValue = getShiftPaymentSum(1, 7);
        report.sellCorrectionPrepaidValue = getShiftPaymentSum(2, 7);
        report.sellCorrectionCreditValue = getShiftPaymentSum(3, 7);

        // Количество коррекций приходов
        report.sellCorrectionReceiptCount = getShiftReceiptCount(7);

        // The operator is logged in only after the queries, just before the report.
        this.loginOperator(shift);

        fptr.setParam(65546, 0);
        if (fptr.report() < 0) {
            checkError(fptr);
        }

        // checkError throws only if the driver reports an error code, so a report that is not
        // confirmed closed can still return its totals.
        if (!waitDocumentClosed()) {
            checkError(fptr);
        }

        return report;
    }

    /**
     * Counts receipts of one operation type through query 26, with the count read from 65625.
     */
    private Long getShiftReceiptCount(int operationType) {
        fptr.setParam(65587, 26);
        fptr.setParam(65545, operationType);
        fptr.queryData();
        return fptr.getParamInt(65625);
    }

    /**
     * Sums one payment type within one operation type through query 7, with the sum read from
     * 65613.
     */
    private Double getShiftPaymentSum(int sumType, int operationType) {
        fptr.setParam(65587, 7);
        fptr.setParam(65564, sumType);
        fptr.setParam(65545, operationType);
        fptr.queryData();
        return fptr.getParamDouble(65613);
    }

    /**
     * Clears a leftover receipt first, which reportZ does not do.
     */
    @Override
    public void reportX(CheckPrinterCommandRecord shift) throws ClientException {

        // может оставаться открытый чек
        this.cancelCheck("Ошибка печати чека");

        this.loginOperator(shift);

        // Report 1; the other report methods differ mainly in this number and in whether an
        // operator is logged in.
        fptr.setParam(65546, 1);
        if (fptr.report() < 0) {
            checkError(fptr);
        }

        if (!waitDocumentClosed()) {
            checkError(fptr);
        }
    }

    /**
     * Returns true only when this call opened the shift. The code "83" comes from checkError's
     * decimal code string and is treated as already open.
     */
    @Override
    public boolean startShiftIfNeed(CheckPrinterCommandRecord printerCommand) throws ClientException {
        // проверяем - открыта ли уже смена
        if (this.getShiftIsOpened()) {
            return false;
        }
        logger.info("Смена не была открыта, открываем");

        // запускаем смену
        try {
            if (fptr.openShift() < 0) {
                this.checkError(fptr);
            }

            if (!waitDocumentClosed()) {
                checkError(fptr);
            }
            return true;
        } catch (ClientException e) {
            // Only the driver error 83 is swallowed. Every other exception reaches the caller.
            if ("83".equals(e.getCode())) {
                // уже открыта смена
                return false;
            }

            throw e;
        }
    }

    /**
     * Opens a shift, optionally closes the previous one first, and then moves cash so the drawer
     * matches shift.sum.
     */
    @Override
    public ZReportRecord startShift(CashChangeRecord shift) throws ClientException {
        ZReportRecord report = null;

        loginOperator(shift);

        // проверяем - открыта ли уже смена
        boolean isOpened = this.getShiftIsOpened();
        // если нужно - сначала закрываем предыдущую смену
        if (Boolean.TRUE.equals(shift.startFirstShift) && isOpened) {
            // reportZ logs the operator in again on its own. After the Z report the shift is
            // treated as closed and reopened below.
            report = this.reportZ(shift);
            isOpened = false;
        }

        // если надо - запускаем смену
        if (!isOpened) {
            // Here error 83 is logged, and the method still waits for the document and balances
            // the cash.
            if (fptr.openShift() < 0) {
                try {
                    this.checkError(fptr);
                } catch (ClientException e) {
                    if ("83".equals(e.getCode())) {
                        // уже открыта смена
                        logger.error("Смена уже была открыта");
                    } else {
                        throw e;
                    }
                }
            }

            if (!waitDocumentClosed()) {
                checkError(fptr);
            }
        }

        // получаем текущую сумму наличных
        fptr.setParam(65587, 1);
        // Query 1 of 65587 reads the current cash in the drawer from 65613.
        fptr.queryData();
        double currentSum = fptr.getParamDouble(65613);

        // проверяем что сумма совпадает
        if (shift.sum != null && shift.sum > currentSum) {
            // нужно добавить денег в ящик
            Double addSum = Utils.roundTo(shift.sum - currentSum, 2);

            // Example: target 5000 with 4200.5 in the drawer adds 799.5. Target 1000.004 with 1000
            // in the drawer rounds to 0.0 and is skipped. A null shift.sum changes nothing.
            if (addSum > 0) {
                CashChangeRecord record = new CashChangeRecord();
                record.sum = addSum;
                record.userFIO = shift.userFIO;
                record.userPosition = shift.userPosition;
                record.userINN = shift.userINN;
                this.cashIncome(record);
            }
        } else if (shift.sum != null && shift.sum < currentSum) {
            // в ящике наличных больше, чем надо. Инкассируем
            Double outSum = Utils.roundTo(currentSum - shift.sum, 2);

            if (outSum > 0) {
                CashChangeRecord record = new CashChangeRecord();
                record.sum = outSum;
                record.userFIO = shift.userFIO;
                record.userPosition = shift.userPosition;
                record.userINN = shift.userINN;

                this.cashOutcome(record);
            }
        }

        return report;
    }

    /**
     * 65613 holds the amount here, the same number that queryData returns sums in. cashChange.sum
     * must be non-null.
     */
    @Override
    public void cashIncome(CashChangeRecord cashChange) throws ClientException {
        this.loginOperator(cashChange);

        fptr.setParam(65613, cashChange.sum.doubleValue());
        if (fptr.cashIncome() < 0) {
            this.checkError(fptr);
        }

        if (!waitDocumentClosed()) {
            checkError(fptr);
        }
    }

    @Override
    public void cashOutcome(CashChangeRecord cashChange) throws ClientException {
        this.loginOperator(cashChange);

        fptr.setParam(65613, cashChange.sum.doubleValue());
        if (fptr.cashOutcome() < 0) {
            this.checkError(fptr);
        }

        if (!waitDocumentClosed()) {
            checkError(fptr);
        }
    }

    @Override
    public void openDrawer() throws ClientException {
        if (fptr.openDrawer() < 0) {
            this.checkError(fptr);
        }
    }

    /**
     * Report 5 is sent without loginOperator. ofdExchangeReport (11) and ofdTestReport (6) do the
     * same, while reportByDepartment (9) logs the operator in.
     */
    @Override
    public void infoReport(CheckPrinterCommandRecord shift) throws ClientException {
        // оперативные данные не требуют имени и ИНН кассира

        fptr.setParam(65546, 5);
        if (fptr.report() < 0) {
            checkError(fptr);
        }

        if (!waitDocumentClosed()) {
            checkError(fptr);
        }
    }

    @Override
    public void reportByDepartment(CheckPrinterCommandRecord shift) throws ClientException {
        this.loginOperator(shift);
        fptr.setParam(65546, 9);
        if (fptr.report() < 0) {
            checkError(fptr);
        }

        if (!waitDocumentClosed()) {
            checkError(fptr);
        }
    }

    @Override
    public void ofdExchangeReport(CheckPrinterCommandRecord shift) throws ClientException {
        // оперативные данные не требуют имени и ИНН кассира

        fptr.setParam(65546, 11);
        if (fptr.report() < 0) {
            checkError(fptr);
        }

        if (!waitDocumentClosed()) {
            checkError(fptr);
        }
    }

    @Override
    public void ofdTestReport(CheckPrinterCommandRecord shift) throws ClientException {
        // оперативные данные не требуют имени и ИНН кассира

        fptr.setParam(65546, 6);
        if (fptr.report() < 0) {
            checkError(fptr);
        }

        if (!waitDocumentClosed()) {
            checkError(fptr);
        }
    }

    /**
     * Report 2 prints a copy of the last document. Its error path logs through the two-argument
     * checkError.
     */
    @Override
    public void copyLastDoc(CheckPrinterCommandRecord shift) throws ClientException {
        this.loginOperator(shift);

        fptr.setParam(65546, 2);
        if (fptr.report() < 0) {
            checkError(fptr, true);
        }

        if (!waitDocumentClosed()) {
            checkError(fptr);
        }
    }

    @Override
    public void copyDocByDocNumber(ReportCommandRecord report) throws ClientException {
        this.loginOperator(report);

        fptr.setParam(65546, 7);
        // The document number goes in 65598, the same number getLastDocInfo reads back. docNumber
        // must be non-null.
        fptr.setParam(65598, report.docNumber.intValue());
        if (fptr.report() < 0) {
            checkError(fptr);
        }

        if (!waitDocumentClosed()) {
            checkError(fptr);
        }
    }

    /**
     * The unconditional driver call runs first, then the retrying continuePrint helper.
     */
    @Override
    public void continuePrinting() throws ClientException {
        fptr.continuePrint();
        this.continuePrint();
    }

    /**
     * Fetches a stored document by number through the driver's JSON command and returns its
     * "documentTLV" map as the tag list.
     */
    @Override
    public CheckPrinterCheckDataRecord getCheckData(CheckPrinterCheckDataFilter filter) throws ClientException {
        GetFNDocumentServiceRecord service = new GetFNDocumentServiceRecord();
        service.fiscalDocumentNumber = filter.docNumber;

        // A missing key gives null, which leaves both fiscalDocumentType and tagList null. A
        // result that is not a Map throws ClassCastException.
        Map item = (Map) processCommand(service, "documentTLV");
        CheckPrinterCheckDataRecord rec = new CheckPrinterCheckDataRecord();
        rec.fiscalDocumentType = item != null ? (String) item.get("fiscalDocumentType") : null;
        rec.tagList = item;
        return rec;
    }

    /**
     * Serializes the command to JSON, runs it through processJson, and returns one key from the
     * parsed reply.
     */
    private Object processCommand(Object command, String resultKey) throws ClientException {
        try {
            String request = Utils.objToJSON(command);
            logger.info("REQUEST: " + request);

            // The request and the reply share 65645, so the reply must be read before another JSON
            // command is sent. The processJson result is not checked.
            fptr.setParam(65645, Utils.objToJSON(command));
            fptr.processJson();

            String responseData = fptr.getParamString(65645);
            logger.info("RESPONSE: " + responseData);

            Map json = Utils.getMapper().readValue(responseData, Map.class);
            return json.get(resultKey);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            throw new ClientException(null, "Ошибка драйвера кассы", "Неизвестный ответ от кассы", "Обратитесь в поддержку");
        }
    }

    /**
     * Reads the current registration from query 9 of 65622 and the OFD and OISM device settings.
     * It finishes by checking that the storage can be registered or re-registered.
     */
    @Override
    public FNRegistrationRecord getCurrentRegistration() throws ClientException {
        fptr.setParam(65622, 9);
        fptr.fnQueryData();

        FNRegistrationRecord res = new FNRegistrationRecord();
        res.orgName = fptr.getParamString(1048);
        res.orgAddress = fptr.getParamString(1009);
        res.orgInn = fptr.getParamString(1018);
        res.orgEmailFrom = fptr.getParamString(1117);
        res.orgBillingLocation = fptr.getParamString(1187);
        res.regNumber = fptr.getParamString(1037);
        if (res.regNumber != null) {
            res.regNumber = res.regNumber.trim();
        }
        res.fnsAddress = fptr.getParamString(1060);
        res.ffdVersion = this.getFFDVersion(fptr.getParamInt(1209));

        // The tax-system mask is decoded bit by bit. Example: a mask of 3 gives ["OSN",
        // "USN_INCOME"].
        long nalogType = fptr.getParamInt(1062);
        res.nalogTypeList = new ArrayList<>();
        if (this.hasBitInMask(nalogType, 1)) {
            res.nalogTypeList.add(this.getNalogTypeByCode(1));
        }
        if (this.hasBitInMask(nalogType, 2)) {
            res.nalogTypeList.add(this.getNalogTypeByCode(2));
        }
        if (this.hasBitInMask(nalogType, 4)) {
            res.nalogTypeList.add(this.getNalogTypeByCode(4));
        }
        if (this.hasBitInMask(nalogType, 32)) {
            res.nalogTypeList.add(this.getNalogTypeByCode(32));
        }
        if (this.hasBitInMask(nalogType, 16)) {
            res.nalogTypeList.add(this.getNalogTypeByCode(16));
        }
        if (this.hasBitInMask(nalogType, 8)) {
            res.nalogTypeList.add(this.getNalogTypeByCode(8));
        }
        res.nalodTypeDefault = res.nalogTypeList.size() == 1 ? res.nalogTypeList.get(0) : null;

        res.ofdName = fptr.getParamString(1046);
        res.ofdInn = fptr.getParamString(1017);

        res.modeEncryption = fptr.getParamBool(1056);
        res.modeAutonomous = fptr.getParamBool(1002);
        res.modeAutomatic = fptr.getParamBool(1001);
        res.modeService = fptr.getParamBool(1109);
        res.modeBSOMode = fptr.getParamBool(1110);
        res.modeInternetUsing = fptr.getParamBool(1108);
        res.vendingNumber = fptr.getParamString(1036);

        res.modeGambling = fptr.getParamBool(1193);
        res.modeLottery = fptr.getParamBool(1126);
        res.modeGoodsExcise = fptr.getParamBool(1207);
        res.modeGoodsMarking = fptr.getParamBool(65855);
        res.modeLombard = fptr.getParamBool(65857);
        res.modeInsurance = fptr.getParamBool(65856);

        res.machineInstallation = fptr.getParamBool(1221);

        // Example: an agent mask of 5 sets agentBankPay and agentPay only.
        long agentType = fptr.getParamInt(1057);
        res.agentBankPay = this.hasBitInMask(agentType, 1);
        res.agentBankPaySub = this.hasBitInMask(agentType, 2);
        res.agentPay = this.hasBitInMask(agentType, 4);
        res.agentPaySub = this.hasBitInMask(agentType, 8);
        res.agentAttorney = this.hasBitInMask(agentType, 16);
        res.agentCommission = this.hasBitInMask(agentType, 32);
        res.agentOther = this.hasBitInMask(agentType, 64);

        // Settings 273 and 274 are the same ones saveRegistration writes for the OFD host and
        // port.
        fptr.setParam(65650, 273);
        fptr.readDeviceSetting();
        res.ofdHost = fptr.getParamString(65651);
        fptr.setParam(65650, 274);
        fptr.readDeviceSetting();
        res.ofdPort = (int) fptr.getParamInt(65651);
        // The OISM settings 1000 and 1001 are read only for FFD 1.2, matching the writes in
        // saveRegistration.
        if (FFDVersion.FFD_1_2.equals(res.ffdVersion)) {
            fptr.setParam(65650, 1000);
            fptr.readDeviceSetting();
            res.oismHost = fptr.getParamString(65651);
            fptr.setParam(65650, 1001);
            fptr.readDeviceSetting();
            res.oismPort = (int) fptr.getParamInt(65651);
        }

        // Настройки ККМ
        fptr.setParam(65650, 50);
        fptr.readDeviceSetting();
        // The default is taken from device setting 50, replacing the value chosen from the list
        // above. A code outside 1, 2, 4, 8, 16 or 32 gives null.
        res.nalodTypeDefault = this.getNalogTypeByCode((int) fptr.getParamInt(65651));

        // проверяем готовность к регистрации/перерегистрации
        fptr.setParam(65622, 2);
        // Query 2 is the same status query used by checkIfFNReadyToFiscalization and closeFN.
        fptr.fnQueryData();
        long status = fptr.getParamInt(65648);
        // Status 3 marks a correcting re-registration, status 1 a first registration, and any
        // other status throws.
        if (status == 3) {
            // регистрация уже пройдена
            res.correctRegistration = true;
        } else if (status != 1) {
            throw new ClientException(null, "ФН не готов к регистрации/перерегистрации. Статус: " + status);
        }

        return res;
    }

    /**
     * Example: mask 6 contains bit 4 but not bit 1. The equality test is meant for single-bit
     * values.
     */
    private Boolean hasBitInMask(long mask, int expectBit) {
        return (mask & expectBit) == expectBit;
    }

    /**
     * Registers or re-registers the fiscal storage.
     */
    @Override
    public void saveRegistration(FNRegistrationRecord rec) throws ClientException {

        // The confirmation code must equal a fixed constant. Otherwise nothing is sent to the
        // device.
        if (!"REGISTRATION_CODE_PLACEHOLDER".equals(rec.code)) {
            throw new ClientException("Неверный код подтверждения. Код можно уточнить в тех поддержке, написав на почту support@vendor.example");
        }

        this.loginOperator(rec);

        // A first registration needs storage status 1 and a closed shift, and sends operation 0. A
        // correction sends 1 for a full correction and 2 otherwise.
        if (!Boolean.TRUE.equals(rec.correctRegistration)) {
            // проверка состояния кассы перед фискализацией
            this.checkIfFNReadyToFiscalization(rec);

            // начинаем фискализацию
            fptr.setParam(65647, 0);
        } else {
            // проверка состояния кассы перед коррекционной фискализацией
            this.checkIfFNReadyToCorrectFiscalization(rec);

            // For a correction, full means changing the fiscal storage: ChangeFN under FFD 1.05
            // and FnReplaced under FFD 1.1 and 1.2. Any other FFD version counts as not full and
            // sends no reason.
            boolean isFullCorrection;

            if (FFDVersion.FFD_1_05.equals(rec.ffdVersion)) {

                if (rec.correctReason == null) {
                    throw new ClientException("Укажите причину перерегистрации");
                }
                isFullCorrection = CorrectionReason.ChangeFN.equals(rec.correctReason);
                fptr.setParam(1101, rec.correctReason.getCode());
            } else {
                if (FFDVersion.FFD_1_1.equals(rec.ffdVersion) || FFDVersion.FFD_1_2.equals(rec.ffdVersion)) {

                    if (rec.correctReason2 == null) {
                        throw new ClientException("Укажите причину перерегистрации");
                    }
                    isFullCorrection = CorrectionReason2.FnReplaced.equals(rec.correctReason2);
                    // Integer.MIN_VALUE has only the top bit of 32 set. It is sent as 2147483648L
                    // so the driver gets that bit as a positive value.
                    if (rec.correctReason2.getCode() == Integer.MIN_VALUE) {
                        fptr.setParam(1205, 2147483648L);
                    } else {
                        fptr.setParam(1205, rec.correctReason2.getCode());
                    }

                } else {
                    isFullCorrection = false;
                }
            }

            // для коррекционной фискализации
            fptr.setParam(65647, isFullCorrection ? 1 : 2);
        }

        // The names are turned into codes and added. Example: ["OSN", "PATENT"] gives 1 + 32 = 33.
        if (rec.nalogTypeList == null || rec.nalogTypeList.isEmpty()) {
            throw new ClientException("Укажите хотя бы одну систему налогооблажентя");
        }
        int nalogType = 0;
        for (String type : rec.nalogTypeList) {
            nalogType += this.getNalogCodeByType(type);
        }
        fptr.setParam(1062, nalogType);

        // Режим шифрования
        fptr.setParam(1056, Boolean.TRUE.equals(rec.modeEncryption));

        // Автономный режим
        fptr.setParam(1002, Boolean.TRUE.equals(rec.modeAutonomous));

        // Автоматический режим
        fptr.setParam(1001, Boolean.TRUE.equals(rec.modeAutomatic));

        // Режим услуг
        fptr.setParam(1109, Boolean.TRUE.equals(rec.modeService));

        // Режим БСО
        fptr.setParam(1110, Boolean.TRUE.equals(rec.modeBSOMode));

        // Признак интернет
        fptr.setParam(1108, Boolean.TRUE.equals(rec.modeInternetUsing));

        // Example: agentBankPay with agentPay gives 1 + 4 = 5, which getCurrentRegistration
        // decodes back to the same two flags.
        int agentFlag = 0;
        if (Boolean.TRUE.equals(rec.agentBankPay)) {
            agentFlag += 1;
        }
        if (Boolean.TRUE.equals(rec.agentBankPaySub)) {
            agentFlag += 2;
        }
        if (Boolean.TRUE.equals(rec.agentPay)) {
            agentFlag += 4;
        }
        if (Boolean.TRUE.equals(rec.agentPaySub)) {
            agentFlag += 8;
        }
        if (Boolean.TRUE.equals(rec.agentAttorney)) {
            agentFlag += 16;
        }
        if (Boolean.TRUE.equals(rec.agentCommission)) {
            agentFlag += 32;
        }
        if (Boolean.TRUE.equals(rec.agentOther)) {
            agentFlag += 64;
        }
        fptr.setParam(1057, agentFlag);

        // Each field is checked and then sent, so a missing field throws after earlier parameters
        // are set but before fnOperation.
        if (StringUtils.isEmpty(rec.orgName)) {
            throw new ClientException("Укажите название организации");
        }
        fptr.setParam(1048, rec.orgName);

        if (StringUtils.isEmpty(rec.orgAddress)) {
            throw new ClientException("Укажите адрес организации");
        }
        fptr.setParam(1009, rec.orgAddress);

        if (StringUtils.isEmpty(rec.orgInn)) {
            throw new ClientException("Укажите ИНН организации");
        }
        fptr.setParam(1018, rec.orgInn);

        if (StringUtils.isEmpty(rec.regNumber)) {
            throw new ClientException("Укажите регистрационный номер ККТ (выдает ФНС)");
        }
        fptr.setParam(1037, rec.regNumber);

        if (StringUtils.isEmpty(rec.orgBillingLocation)) {
            throw new ClientException("Укажите место расчетов");
        }
        fptr.setParam(1187, rec.orgBillingLocation);

        if (StringUtils.isEmpty(rec.fnsAddress)) {
            throw new ClientException("Укажите адрес сайта налоговой");
        }
        fptr.setParam(1060, rec.fnsAddress);


        // The OFD fields are required only when the cash register is not autonomous. Host and port
        // are only checked here and are written as device settings after registration.
        if (!Boolean.TRUE.equals(rec.modeAutonomous)) {
            // только если касса не автономная

            if (StringUtils.isEmpty(rec.orgEmailFrom)) {
                throw new ClientException("Укажите адрес отправителя для электронных чеков");
            }
            fptr.setParam(1117, rec.orgEmailFrom);

            if (StringUtils.isEmpty(rec.ofdName)) {
                throw new ClientException("Укажите наименование ОФД");
            }
            fptr.setParam(1046, rec.ofdName);

            if (StringUtils.isEmpty(rec.ofdInn)) {
                throw new ClientException("Укажите ИНН ОФД");
            }
            fptr.setParam(1017, rec.ofdInn);

            if (StringUtils.isEmpty(rec.ofdHost)) {
                throw new ClientException("Укажите адрес ОФД");
            }

            // Ports from 1 to 65999 are accepted.
            if (rec.ofdPort == null || rec.ofdPort <= 0 || rec.ofdPort >= 66000) {
                throw new ClientException("Укажите порт ОФД");
            }
        }

        if (Boolean.TRUE.equals(rec.modeAutomatic)) {
            if (StringUtils.isEmpty(rec.vendingNumber)) {
                throw new ClientException("Укажите номер автомата");
            }
            fptr.setParam(1036, rec.vendingNumber);
        }

        // 105, 110 and 120 are the values getFFDVersion decodes. Only FFD 1.2 sends the marking,
        // pawnshop and insurance flags. FFD_1_0 or an unknown version sends no version tag.
        if (FFDVersion.FFD_1_05.equals(rec.ffdVersion)) {
            fptr.setParam(1209, 105);
            fptr.setParam(1207, Boolean.TRUE.equals(rec.modeGoodsExcise));
            fptr.setParam(1193, Boolean.TRUE.equals(rec.modeGambling));
            fptr.setParam(1126, Boolean.TRUE.equals(rec.modeLottery));

            fptr.setParam(1221, Boolean.TRUE.equals(rec.machineInstallation));
        } else if (FFDVersion.FFD_1_1.equals(rec.ffdVersion)) {
            fptr.setParam(1209, 110);
            fptr.setParam(1207, Boolean.TRUE.equals(rec.modeGoodsExcise));
            fptr.setParam(1193, Boolean.TRUE.equals(rec.modeGambling));
            fptr.setParam(1126, Boolean.TRUE.equals(rec.modeLottery));

            fptr.setParam(1221, Boolean.TRUE.equals(rec.machineInstallation));
        } else if (FFDVersion.FFD_1_2.equals(rec.ffdVersion)) {
            fptr.setParam(1209, 120);
            fptr.setParam(1207, Boolean.TRUE.equals(rec.modeGoodsExcise));
            fptr.setParam(1193, Boolean.TRUE.equals(rec.modeGambling));
            fptr.setParam(1126, Boolean.TRUE.equals(rec.modeLottery));

            fptr.setParam(65855, Boolean.TRUE.equals(rec.modeGoodsMarking));
            fptr.setParam(65857, Boolean.TRUE.equals(rec.modeLombard));
            fptr.setParam(65856, Boolean.TRUE.equals(rec.modeInsurance));

            fptr.setParam(1221, Boolean.TRUE.equals(rec.machineInstallation));
        }

        // The operation chosen by 65647 above runs here with every parameter set so far.
        if (fptr.fnOperation() < 0) {
            this.checkError(fptr, false, "Ошибка кассы");
        }

        if (!waitDocumentClosed()) {
            checkError(fptr);
        }

        // установка настроек фискализации
        if (!Boolean.TRUE.equals(rec.modeAutonomous)) {
            // только если касса не автономная

            fptr.setParam(65650, 273);
            // The OFD address is stored only after registration succeeds, through the same setting
            // pair that initSettingsAfterConnect and getCurrentRegistration use.
            fptr.setParam(65651, rec.ofdHost);
            fptr.writeDeviceSetting();

            fptr.setParam(65650, 274);
            fptr.setParam(65651, rec.ofdPort.intValue());
            fptr.writeDeviceSetting();

            // The OISM address is written only for FFD 1.2 with goods marking on.
            if (FFDVersion.FFD_1_2.equals(rec.ffdVersion) && Boolean.TRUE.equals(rec.modeGoodsMarking)) {
                fptr.setParam(65650, 1000);
                fptr.setParam(65651, rec.oismHost);
                fptr.writeDeviceSetting();

                fptr.setParam(65650, 1001);
                fptr.setParam(65651, rec.oismPort.intValue());
                fptr.writeDeviceSetting();
            }
        }

        // With no default chosen, the first system in the list becomes the default. The chosen
        // value is written back into rec.
        if (rec.nalodTypeDefault == null) {
            rec.nalodTypeDefault = rec.nalogTypeList.get(0);
        }
        // Setting 50 is the one getCurrentRegistration reads back as nalodTypeDefault.
        fptr.setParam(65650, 50);
        fptr.setParam(65651, this.getNalogCodeByType(rec.nalodTypeDefault).intValue());
        fptr.writeDeviceSetting();


        // Refreshes deviceInfo so that getSupportRecord reflects the new registration. A failure
        // here is only logged.
        try {
            this.loadDeviceInfo(this.settingsRecord);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Uses the same bit codes as getNalogType. An unknown name returns null.
     */
    private Integer getNalogCodeByType(String nalogType) {
        if ("OSN".equals(nalogType)) {
            return 1;
        } else if ("USN_INCOME".equals(nalogType)) {
            return 2;
        } else if ("USN_INCOME_OUTCOME".equals(nalogType)) {
            return 4;
        } else if ("ESN".equals(nalogType)) {
            return 16;
        } else if ("PATENT".equals(nalogType)) {
            return 32;
        } else if ("ENVD".equals(nalogType)) {
            return 8;
        } else {
            return null;
        }
    }

    /**
     * The inverse of getNalogCodeByType. The code is unboxed, so it must be non-null.
     */
    private String getNalogTypeByCode(Integer code) {
        if (1 == code) {
            return "OSN";
        } else if (2 == code) {
            return "USN_INCOME";
        } else if (4 == code) {
            return "USN_INCOME_OUTCOME";
        } else if (16 == code) {
            return "ESN";
        } else if (32 == code) {
            return "PATENT";
        } else if (8 == code) {
            return "ENVD";
        } else {
            return null;
        }
    }

    /**
     * Requires storage status 1 and a closed shift.
     */
    private void checkIfFNReadyToFiscalization(FNRegistrationRecord rec) throws ClientException {
        // проверяем статус ФН
        fptr.setParam(65622, 2);
        fptr.fnQueryData();
        long status = fptr.getParamInt(65648);
        if (status != 1) {
            throw new ClientException(null, "ФН не готов к фискализации. Статус: " + status + ")");
        }

        // проверяем что смена закрыта
        if (this.getShiftIsOpened()) {
            throw new ClientException(null, "Для фискализации ФН смена должна быть закрыта");
        }
    }

    /**
     * Closes the fiscal storage once the code is confirmed and the shift is closed. Non-autonomous
     * devices must also have nothing left to send and storage status 3.
     */
    @Override
    public void closeFN(FNCloseRecord rec) throws ClientException {
        if (!"CLOSE_FN_CODE_PLACEHOLDER".equals(rec.code)) {
            throw new ClientException("Неверный код подтверждения. Код можно уточнить в тех поддержке, написав на почту support@vendor.example");
        }

        // проверяем что смена закрыта
        if (this.getShiftIsOpened()) {
            throw new ClientException(null, "Для закрытия ФН смена должна быть закрыта");
        }

        // Query 9 is the registration query; flag 1002 is the one getCurrentRegistration reads as
        // modeAutonomous.
        boolean autonomous = false;
        {
            fptr.setParam(65622, 9);
            fptr.fnQueryData();
            autonomous = fptr.getParamBool(1002);
        }

        // An autonomous device skips the unsent-document and storage-status checks.
        if (!autonomous) {

            // проверяем кол-во не отправленных документов
            Long unsend = this.getOfdUnsentCount();
            if (unsend > 0) {
                throw new ClientException(null, "Еще не все документы отправлены в ОФД (" + unsend + ") дождитесь отправки и повторите запрос");
            }

            // проверяем состояние ФН
            fptr.setParam(65622, 2);
            fptr.fnQueryData();
            long status = fptr.getParamInt(65648);
            if (status != 3) {
                throw new ClientException(null, "ФН не готов к закрытию. Статус: " + status + ")");
            }
        }

        // Operation 3 closes the storage; saveRegistration uses 0, 1 and 2 on the same parameter.
        fptr.setParam(65647, 3);
        if (fptr.fnOperation() < 0) {
            this.checkError(fptr, false, "Ошибка кассы");
        }

        if (!waitDocumentClosed()) {
            checkError(fptr);
        }
    }

    /**
     * Builds a new deviceInfo map from a series of driver queries and replaces the old map only at
     * the end. If a query throws, the previous map stays in place.
     */
    @Override
    public void loadDeviceInfo(DeviceSettingsRecord settingsRecord) throws ClientException {
        // Every value is stored as a string, which is why readers such as isGoodsMarking2Support
        // compare against "true".
        Map<String, String> dev = new HashMap<>();

        // считываем информацию о ширине чека
        fptr.setParam(65587, 18);
        if (fptr.queryData() < 0) {
            this.checkError(fptr, true, "Ошибка подключения к кассе");
        }
        // A null width is stored as "32", matching the fallback in getSupportRecord.
        Long lineLength = fptr.getParamInt(65601);
        dev.put("lineWidth", lineLength != null ? ("" + (lineLength)) : "32");

        dev.put("driverVersion", fptr.version());

        // Query 17 fills both 65603 and 65604. 65604 is read again after query 2 for the
        // configuration version, so its meaning depends on the query that ran just before.
        fptr.setParam(65587, 17);
        fptr.queryData();

        dev.put("modelName", fptr.getParamString(65603));
        dev.put("firmwareVersion", fptr.getParamString(65604));

        // версия конфигурации
        fptr.setParam(65587, 2);
        // 65609 = 1 goes with query 2.
        fptr.setParam(65609, 1);
        fptr.queryData();
        dev.put("configurationVersion", fptr.getParamString(65604));

        // версии ФФД
        fptr.setParam(65622, 7);
        if (fptr.fnQueryData() < 0) {
            this.checkError(fptr, true, "Ошибка подключения к кассе");
        }
        // Three versions are stored. getSupportRecord and doPrintCheck read only "ffdVersion",
        // which comes from 65629.
        dev.put("deviceFfdVersion", this.getFFDVersion(fptr.getParamInt(65627)).getValue());

        // The storage's own version, from 65628, decides below whether the marking flag is read.
        long currentVersion = fptr.getParamInt(65628);
        dev.put("fnFfdVersion", this.getFFDVersion(currentVersion).getValue());
        dev.put("ffdVersion", this.getFFDVersion(fptr.getParamInt(65629)).getValue());

        // считываем настройки ФН
        fptr.setParam(65622, 9);
        fptr.fnQueryData();
        dev.put("goodsMarking2Support", "false");
        dev.put("goodsExciseSupport", "false");

        // Query 9 of 65622 must run first, because 1207 and 65855 are read from its answer.
        if (fptr.getParamBool(1207)) {
            dev.put("goodsExciseSupport", "true");
        }

        // goodsMarking2Support stays "false" for any storage version other than 1.2, whatever the
        // device flag says.
        if (FFDVersion.FFD_1_2.equals(this.getFFDVersion(currentVersion))) {
            // только для ФФД 1.2 проверяем флаг маркировки
            if (fptr.getParamBool(65855)) {
                dev.put("goodsMarking2Support", "true");
            }
        }

        // настройки ОФД
        fptr.setParam(65650, 273);
        // Uses the same setting pair that saveRegistration writes for the OFD host and port.
        fptr.readDeviceSetting();
        dev.put("ofdAddress", fptr.getParamString(65651));
        fptr.setParam(65650, 274);
        fptr.readDeviceSetting();
        dev.put("ofdPort", "" + fptr.getParamInt(65651));

        // количество не отправленных документов
        dev.put("ofdUnsentCount", "" + this.getOfdUnsentCount());
        // 65590 here is the date left by the unsent-count query just above. The same parameter
        // gives the last document's time in getLastDocInfo and the expiry date after query 8.
        Date unsendDate = fptr.getParamDateTime(65590);
        if (unsendDate != null) {
            dev.put("ofdUnsentDate", Utils.toDateTimeString(unsendDate));
        }

        // считываем срок окончания ФН
        fptr.setParam(65622, 8);
        // Query 8 leaves the storage expiry date in 65590.
        fptr.fnQueryData();
        Date validDate = fptr.getParamDateTime(65590);
        if (validDate != null) {
            dev.put("fnValidDate", Utils.toDateString(validDate));
        }

        // считываем серийный номер ФН
        fptr.setParam(65622, 2);
        // 65559 gives the storage serial number after query 2 of 65622 and the printer serial
        // number after query 16 of 65587.
        fptr.fnQueryData();
        String fnSerialNumber = fptr.getParamString(65559);
        if (fnSerialNumber != null) {
            dev.put("fnSerialNumber", fnSerialNumber);
        }

        // считываем серийный номер принтера
        fptr.setParam(65587, 16);
        fptr.queryData();
        String serialNumber = fptr.getParamString(65559);
        if (serialNumber != null) {
            dev.put("serialNumber", serialNumber);
        }

        // The settings record passed in also becomes this printer's settingsRecord, so later calls
        // use it.
        settingsRecord.deviceInfo = dev;
        this.settingsRecord = settingsRecord;
    }

    /**
     * Queries the OFD exchange status (65622 = 1). Its date of the first unsent document (65590)
     * stays readable after the call.
     */
    private Long getOfdUnsentCount() {
        fptr.setParam(65622, 1);
        fptr.fnQueryData();
        return fptr.getParamInt(65625);
    }

    /**
     * Reverses the 105, 110 and 120 values saveRegistration sends, plus 100 for 1.0. Any other
     * value gives UNKNOWN.
     */
    private FFDVersion getFFDVersion(long val) {
        if (val == 100L) {
            return FFDVersion.FFD_1_0;
        } else if (val == 105L) {
            return FFDVersion.FFD_1_05;
        } else if (val == 110L) {
            return FFDVersion.FFD_1_1;
        } else if (val == 120L) {
            return FFDVersion.FFD_1_2;
        } else {
            return FFDVersion.UNKNOWN;
        }
    }

    private void checkIfFNReadyToCorrectFiscalization(FNRegistrationRecord rec) throws ClientException {
        // дополнительных проверок перед коррекционной фискализацией нет
    }

    /**
     * Reuses query 14 of 65587. Any non-zero value in 65592 counts as an open shift.
     */
    private boolean getShiftIsOpened() throws ClientException {
        fptr.setParam(65587, 14);
        if (fptr.queryData() < 0) {
            checkError(fptr, false, "Ошибка кассы");
        }
        return fptr.getParamInt(65592) != 0;
    }


    /**
     * Cancels a receipt that may still be open. How the error code is handled: 177, 32 and 175
     * continue the print, 81 and 68 are skipped, any other continues the print and is rethrown.
     */
    public void cancelCheck(String errorMesage) throws ClientException {
        // может оставаться открытый чек
        try {
            // checkError throws only when the driver reports an error code, so a failed cancel
            // with code 0 passes silently.
            if (fptr.cancelReceipt() < 0) {
                this.checkError(fptr, false, errorMesage);
            }
        } catch (ClientException e) {
            // The code is never null here, because the only throw inside the try is checkError,
            // which builds it from an integer.
            String code = e.getCode();
            if ("177".equals(code)) {
                logger.warn("Закрытие чека прервано, допечатываем предыдущий чек");
                fptr.continuePrint();
            } else if ("32".equals(code)) {
                logger.warn("Закрытие чека прервано, допечатываем предыдущий чек");
                fptr.continuePrint();
            } else if ("175".equals(code)) {
                logger.warn("Закрытие чека прервано, допечатываем предыдущий чек");
                fptr.continuePrint();
            } else if (code.equals("81") || code.equals("68")) {
                // эти ошибки пропускаем
            } else {
                fptr.continuePrint();

                throw e;
            }
        }
    }

    /**
     * An empty userFIO sends nothing, and the operator stays as last logged in. An empty INN sends
     * the name without 1203.
     */
    private void loginOperator(CheckPrinterCommandRecord shift) {
        if (StringUtils.isEmpty(shift.userFIO)) {
            return;
        }

        // Example: position "Senior cashier" and name "A. B." are sent as "Senior cashier A. B.".
        String userFIO = shift.userFIO;
        if (!StringUtils.isEmpty(shift.userPosition)) {
            userFIO = shift.userPosition + " " + userFIO;
        }

        fptr.setParam(1021, userFIO);
        if (!StringUtils.isEmpty(shift.userINN)) {
            fptr.setParam(1203, shift.userINN);
        }
        fptr.operatorLogin();
    }

    /**
     * Returns whether 65644 reports the current document closed, giving the device a few seconds
     * to finish.
     */
    private boolean waitDocumentClosed() {
        int count = 0;
        // Example: three failed checks with a 1-second pause after each reach count 3 and stop,
        // about 3 seconds in total. An "unsupported" reply stops waiting at once.
        while (fptr.checkDocumentClosed() < 0) {
            String errorDesc = fptr.errorDescription();
            logger.error(errorDesc);

            if ("Не поддерживается в данной версии".equalsIgnoreCase(errorDesc)) {
                // не ждем статуса печати
                break;
            }

            try {
                Thread.sleep(1000);

                count++;
                if (count > 2) {
                    break;
                }
            } catch (InterruptedException e) {
                break;
            }
        }
        // признак закрытия документа
        if (!fptr.getParamBool(65644)) {
            // документ не закрыт
            return false;
        }

        // The result comes only from 65644, even when waiting stopped early.
        return true;
    }

    /**
     * Does nothing when 65709 is true. Otherwise it retries continuePrint once a second until it
     * succeeds.
     */
    public void continuePrint() {
        if (!fptr.getParamBool(65709)) {
            int count = 0;
            // A failure sleeps 1 second and stops once count passes 20, so at most 21 attempts. An
            // "unsupported" reply returns at once.
            while (fptr.continuePrint() < 0) {
                String errorDesc = fptr.errorDescription();
                logger.error(errorDesc);

                if ("Не поддерживается в данной версии".equalsIgnoreCase(errorDesc)) {
                    // не ждем статуса печати
                    return;
                }

                try {
                    Thread.sleep(1000);

                    count++;
                    if (count > 20) {
                        break;
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /**
     * Defaults to align 1, the value printFormattedLine uses for CENTER, and size 1.
     */
    protected void printTextLine(String text) throws ClientException {
        this.printTextLine(text, 1, 1);
    }

    /**
     * Sets only text, alignment and size. The two flags that printBoldTextLine turns on are not
     * changed here.
     */
    protected void printTextLine(String text, int align, int textSize) throws ClientException {
        fptr.setParam(65536, text);
        fptr.setParam(65538, align);
        fptr.setParam(65537, textSize);

        if (fptr.printText() < 0) {
            this.checkError(fptr, true);
        }
    }

    /**
     * Turns on 65540 and 65541, the two flags printFormattedLine sets for bold or double lines.
     */
    protected void printBoldTextLine(String text, int align, int textSize) throws ClientException {
        fptr.setParam(65536, text);
        fptr.setParam(65538, align);
        fptr.setParam(65537, textSize);

        fptr.setParam(65540, true);
        fptr.setParam(65541, true);

        if (fptr.printText() < 0) {
            this.checkError(fptr, true);
        }
    }

    /**
     * TEXT lines always print at size 2. Alignment is 2 for RIGHT, 1 for CENTER and 0 otherwise.
     * Any type other than TEXT or QR prints nothing.
     */
    protected void printFormattedLine(TextLineRecord textLine) throws ClientException {
        if (TextLineType.TEXT.equals(textLine.type)) {
            fptr.setParam(65536, textLine.text);
            fptr.setParam(65537, 2);

            if (TextLineAlign.RIGHT.equals(textLine.align)) {
                fptr.setParam(65538, 2);
            } else if (TextLineAlign.CENTER.equals(textLine.align)) {
                fptr.setParam(65538, 1);
            } else {
                fptr.setParam(65538, 0);
            }

            // The weight and size blocks set the same two flags. Example: NORMAL weight with
            // DOUBLE size gives true, BOLD with NORMAL size stays true, and NORMAL with NORMAL
            // gives false.
            if (TextLineWeight.BOLD.equals(textLine.weight)) {
                fptr.setParam(65540, true);
                fptr.setParam(65541, true);
            } else {
                fptr.setParam(65540, false);
                fptr.setParam(65541, false);
            }

            // Both flags end up true when either BOLD or DOUBLE is set.
            if (TextLineSize.DOUBLE.equals(textLine.size)) {
                fptr.setParam(65540, true);
                fptr.setParam(65541, true);
            } else if (!TextLineWeight.BOLD.equals(textLine.weight)) { // bold keeps its double size
                fptr.setParam(65540, false);
                fptr.setParam(65541, false);
            }

            if (fptr.printText() < 0) {
                this.checkError(fptr, true);
            }
        } else if (TextLineType.QR.equals(textLine.type)) {
            // QR codes are always centred and sent with fixed values for 65577 and 65574.
            fptr.setParam(65538, 1);

            fptr.setParam(65576, textLine.text);
            fptr.setParam(65577, 11);
            fptr.setParam(65574, 7);
            if (fptr.printBarcode() < 0) {
                this.checkError(fptr, true);
            }
        }
    }

    /**
     * Uses the default title and always logs the error.
     */
    protected void checkError(IFptr fptr) throws ClientException {
        this.checkError(fptr, true, "Ошибка печати чека");
    }

    private void checkError(IFptr fptr, boolean needErrorLog) throws ClientException {
        this.checkError(fptr, needErrorLog, "Ошибка печати чека");
    }

    /**
     * Throws only when the driver's errorCode is above zero. The code is passed as a decimal
     * string, which is what startShift and cancelCheck compare.
     */
    protected void checkError(IFptr fptr, boolean needErrorLog, String title) throws ClientException {

        int errorCode = fptr.errorCode();
        // Example: error 83 becomes code "83" with the driver's description. Codes 1, 2 and 4 add
        // the help text for the port type.
        if (errorCode > 0) {
            if (needErrorLog) {
                logger.error(fptr.errorDescription());
            }

            String errorDescription = fptr.errorDescription();
            String help = null;

            // Codes 44 and 258 get fixed help texts; any other code gets null help.
            if (errorCode == 1) {
                help = this.getHelpText();
            } else if (errorCode == 2) {
                help = this.getHelpText();
            } else if (errorCode == 4) {
                help = this.getHelpText();
            } else if (errorCode == 44) {
                help = "Бумагу следует заменить заранее, когда на ней появляется цветная маркировка";
            } else if (errorCode == 258) {
                help = "Возможно нужно пробить хотя бы один чек продажи.";
            }

            // The title is the caller's context, and the driver's description becomes the message.
            throw new ClientException("" + errorCode, title, errorDescription, help);
        }
    }

    /**
     * Picks a hint for the configured port type, or null for any other port type.
     */
    private String getHelpText() {
        if (DevicePortType.USB.equals(settingsRecord.portType)) {
            return "Проверьте что устройство надежно подключено по USB, попробуйте перезагрузить чековый принтер";
        } else if (DevicePortType.LAN.equals(settingsRecord.portType)) {
            return "Проверьте что АТОЛ подключен к той же WiFi сети и в настройках указан правильный IP-адрес устройства (сейчас указан " + settingsRecord.lanAddress + ")";
        } else if (DevicePortType.BLUETOOTH.equals(settingsRecord.portType)) {
            return "Проверьте, что в списке подключенных блютус устройств присутствует устройство Атол и горит подпись \"Подключено\". Попробуйте нажать на это устройство для повторного подключения.";
        } else if (DevicePortType.UART.equals(settingsRecord.portType)) {
            return "Не удается подключиться к устройству АТОЛ Сигма. Попробуйте перезагрузить аппарат.";
        }

        return null;
    }


    /**
     * Maps status 1 to 2 and 3 to 4; other values stay the same. processCheckMark uses this only
     * for volume or weight items with a positive raw quantity.
     */
    private int getMarkStatusForPartSale(int newMarkStatus) {
        if (newMarkStatus == 1) {
            newMarkStatus = 2;
        } else if (newMarkStatus == 3) {
            newMarkStatus = 4;
        }

        return newMarkStatus;
    }

    /**
     * Example: printCheck with BUY (4) gives 1, and printReturnCheck with its default 2 gives 3. A
     * volume return then becomes 4 in processCheckMark.
     */
    private int getNewMarkStatus(int checkType) {
        // для чеков возврата
        if (checkType == 2 || checkType == 5 || checkType == 8 || checkType == 10) {
            return 3;
        }

        return 1;
    }
}
