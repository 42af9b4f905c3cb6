/*
 * Drives a fiscal receipt printer through a bound Android driver service that takes one JSON
 * command at a time and answers with JSON. Each operation builds a request record and hands it to
 * processCommand. processCommand waits in getCore for the binder that the ServiceConnection
 * callback stores, sends the serialized request, parses a ServiceResult, turns driver errors into
 * ClientException and returns one named data field. Receipt printing runs through doPrintCheck. It
 * loads device info if none is cached, then validates marking codes (FFD 1.2 only), and the
 * results are stored on the item records. It then assembles a single FiscalCheckServiceRecord and
 * sends it in one command. Device info is cached in settingsRecord.deviceInfo by loadDeviceInfo
 * and drives getSupportRecord and every FFD-dependent branch. The two mark-validation entry points
 * are synchronized on this, so their cancel, begin, poll and accept/decline sequences never
 * interleave.
 */
package ru.raldenor.client.android.v3.checkprinter.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import ru.atol.drivers10.service.IFptrService;
import ru.raldenor.client.android.v3.checkprinter.device.atolservice.AdditionalInfoLineRecord;
import ru.raldenor.client.android.v3.checkprinter.device.atolservice.BarcodeLineServiceRecord;
import ru.raldenor.client.android.v3.checkprinter.device.atolservice.BeginMarkingCodeValidationRecord;
import ru.raldenor.client.android.v3.checkprinter.device.atolservice.CashChangeServiceRecord;
import ru.raldenor.client.android.v3.checkprinter.device.atolservice.ClientInfoServiceRecord;
import ru.raldenor.client.android.v3.checkprinter.device.atolservice.CommonServiceRecord;
import ru.raldenor.client.android.v3.checkprinter.device.atolservice.CompanyInfoServiceRecord;
import ru.raldenor.client.android.v3.checkprinter.device.atolservice.CopyDocServiceRecord;
import ru.raldenor.client.android.v3.checkprinter.device.atolservice.DeviceParameterServiceRecord;
import ru.raldenor.client.android.v3.checkprinter.device.atolservice.FNDocumentServiceRecord;
import ru.raldenor.client.android.v3.checkprinter.device.atolservice.FiscalCheckServiceRecord;
import ru.raldenor.client.android.v3.checkprinter.device.atolservice.GetFNDocumentServiceRecord;
import ru.raldenor.client.android.v3.checkprinter.device.atolservice.IndustryInfoRecord;
import ru.raldenor.client.android.v3.checkprinter.device.atolservice.LineServiceRecord;
import ru.raldenor.client.android.v3.checkprinter.device.atolservice.NonFiscalTextServiceRecord;
import ru.raldenor.client.android.v3.checkprinter.device.atolservice.OperatorServiceRecord;
import ru.raldenor.client.android.v3.checkprinter.device.atolservice.PaymentServiceRecord;
import ru.raldenor.client.android.v3.checkprinter.device.atolservice.PositionIMCParamsRecord;
import ru.raldenor.client.android.v3.checkprinter.device.atolservice.PositionLineRecord;
import ru.raldenor.client.android.v3.checkprinter.device.atolservice.PositionMarkingCodeRecord;
import ru.raldenor.client.android.v3.checkprinter.device.atolservice.RegistrationInfoServiceRecord;
import ru.raldenor.client.android.v3.checkprinter.device.atolservice.ResultRecord;
import ru.raldenor.client.android.v3.checkprinter.device.atolservice.ServiceResult;
import ru.raldenor.client.android.v3.checkprinter.device.atolservice.TaxServiceRecord;
import ru.raldenor.client.android.v3.checkprinter.device.atolservice.TextLineServiceRecord;
import ru.raldenor.client.android.v3.checkprinter.record.CashChangeRecord;
import ru.raldenor.client.android.v3.checkprinter.record.CheckCommandRecord;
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
import ru.raldenor.client.android.v3.checkprinter.record.CorrectionReasonRecord;
import ru.raldenor.client.android.v3.checkprinter.record.PrintRecord;
import ru.raldenor.client.android.v3.checkprinter.record.ReportCommandRecord;
import ru.raldenor.client.android.v3.checkprinter.record.ResponsePrintCheck;
import ru.raldenor.client.android.v3.checkprinter.record.ZReportRecord;
import ru.raldenor.client.android.v3.main.ClientException;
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

public class AtolServiceCheckPrinter extends AbstractCheckPrinter {
    /**
     * Default VAT for items whose own vatType is null. It is set once in the constructor from the
     * config key "vat" and falls back to NO when that key is empty.
     */
    private CheckItemVAT vat;

    /**
     * Typed proxy to the driver service. It is null until onServiceConnected runs and again after
     * onServiceDisconnected. It is volatile because the binding callbacks write it while command
     * threads poll it in getCore.
     */
    private volatile IFptrService fptrService;


    /**
     * Binding callbacks passed to bindService and unbindService. Only connect and disconnect
     * change fptrService. Binding-died and null-binding only log, so fptrService keeps whatever
     * value it had.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Wraps the raw IBinder in the AIDL proxy. getCore is polling for exactly this
            // assignment to become non-null.
            fptrService = IFptrService.Stub.asInterface(binder);
            logger.info("Atol service connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the proxy makes the next getCore wait up to its timeout and then throw,
            // instead of calling a dead binder.
            fptrService = null;
            logger.info("Atol service disconnected");
        }

        @Override
        public void onBindingDied(ComponentName name) {
            logger.info("On atol service died");
        }

        @Override
        public void onNullBinding(ComponentName name) {
            logger.info("On atol null binding");
        }
    };

    /**
     * Reads the default VAT before any command can run, so registrationPosition always has a
     * non-null fallback.
     */
    public AtolServiceCheckPrinter(Context context, DeviceSettingsRecord settingsRecord,
                                   CommandQueue commandQueue) {

        super(context, settingsRecord, commandQueue);

        String vatName = settingsRecord.config.get("vat");
        if (!StringUtils.isEmpty(vatName)) {
            // CheckItemVAT.valueOf throws IllegalArgumentException for a name outside the enum, so
            // an unknown config value fails construction rather than silently using NO.
            vat = CheckItemVAT.valueOf(vatName);
        }
        // Reached when the "vat" key is missing or empty.
        if (vat == null)
            vat = CheckItemVAT.NO;
    }

    /**
     * Builds the capability record from fixed flags plus the cached deviceInfo. printPredCheck and
     * doPrintCheck call it again only to read lineWidth, so changes to deviceInfo take effect on
     * the next call.
     */
    @Override
    public CheckPrinterSupportRecord getSupportRecord() {
        CheckPrinterSupportRecord record = new CheckPrinterSupportRecord();
        record.openSession = true;
        record.cashIncome = true;
        record.cashOutcome = true;
        record.checkConnection = true;
        record.cashBoxOpen = true;
        record.reportX = true;
        record.reportZ = true;
        record.copyLastDoc = true;
        record.copyDocByNumber = true;
        record.checkCorrection = false;
        record.needUserDataFroCheck = true;
        record.canSendElectroCheck = true;
        record.loadDeviceInfo = true;

        // With no "lineWidth" key the record keeps its own default. An unparsable value is logged
        // and replaced by 32.
        if (settingsRecord.deviceInfo != null && settingsRecord.deviceInfo.containsKey("lineWidth")) {
            try {
                record.lineWidth = Integer.parseInt(settingsRecord.deviceInfo.get("lineWidth"));
            } catch (NumberFormatException e) {
                logger.error(e.getMessage(), e);
                record.lineWidth = 32;
            }
        }


        // When "ffdVersion" is "1.1", goodsMarking1 and checkCorrection_1_1 are enabled. When it
        // is "1.2", only checkCorrection_1_1 is enabled and goodsMarking1 keeps its default. Any
        // other value, including a null stored under the key, enables goodsMarking1 and the plain
        // checkCorrection. When the key is absent, none of the three is touched and
        // checkCorrection stays false.
        if (settingsRecord.deviceInfo != null && settingsRecord.deviceInfo.containsKey("ffdVersion")) {
            String ffdVersion = settingsRecord.deviceInfo.get("ffdVersion");
            if ("1.1".equals(ffdVersion)) {
                record.goodsMarking1 = true;
                record.checkCorrection = false;
                record.checkCorrection_1_1 = true;
            } else if ("1.2".equals(ffdVersion)) {
                record.checkCorrection = false;
                record.checkCorrection_1_1 = true;
            } else {
                record.goodsMarking1 = true;
                record.checkCorrection = true;
                record.checkCorrection_1_1 = false;
            }
        }

        // Both flags read the "true"/"false" strings that loadDeviceInfo writes.
        if (isGoodsMarking2Support())
            record.goodsMarking2 = true;

        if (isGoodsExciseSupport())
            record.goodsExcise = true;

        record.checkDataByNumber = true;

        return record;
    }


    /**
     * loadDeviceInfo writes "true" here only for FFD "1.2" with marking in the registration info.
     * An empty deviceInfo therefore reports no support.
     */
    protected boolean isGoodsMarking2Support() {
        return settingsRecord.deviceInfo != null && "true".equals(settingsRecord.deviceInfo.get("goodsMarking2Support"));
    }

    protected boolean isGoodsExciseSupport() {
        return settingsRecord.deviceInfo != null && "true".equals(settingsRecord.deviceInfo.get("goodsExciseSupport"));
    }

    /**
     * Only requests the binding. The binder arrives asynchronously, so the first command may block
     * in getCore until onServiceConnected fires.
     */
    @Override
    public void onInit() throws ClientException {
        doConnect();
    }

    @Override
    public void onDestroy() throws ClientException {
        disconnect();
    }


    /**
     * Unbinds, pauses two seconds, then binds again. An interrupted sleep is only logged and the
     * rebind still happens.
     */
    @Override
    public void reConnect() throws ClientException {
        disconnect();
        try {
            Thread.sleep(2000);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        doConnect();
    }

    //--------------------------------------------------------------------------------------//

    protected void doConnect() throws ClientException {

        // Explicit intent with action and package. Android rejects implicit intents for
        // bindService, so the package must be set.
        Intent intent = new Intent();
        intent.setAction("ru.atol.drivers10.service.SERVICE");
        intent.setPackage("ru.atol.drivers10.service");

        // BIND_AUTO_CREATE starts the driver service if it is not running. A true result means the
        // bind was accepted, not that the proxy is ready; fptrService is set later by
        // onServiceConnected.
        boolean bindResult = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        if (!bindResult) {
            throw new ClientException(null, "Ошибка драйвера кассы", "Не удалось подключиться к драйверу кассы АТОЛ", "Убедитесь что приложение 'Драйвер ККТ' установлено (и в главном окне включена настройка 'Активировать драйвер')");
        } else {
            logger.info("Atol bind service success");
        }

        // Logged as soon as the bind is requested, even though the connection may still be
        // pending.
        logger.info("ATOL PRINTER CONNECTED");
    }

    protected void disconnect() throws ClientException {
        // fptrService is not cleared here; only onServiceDisconnected sets it to null.
        context.unbindService(serviceConnection);
    }

    //--------------------------------------------------------------------------------------//

    @Override
    public boolean startShiftIfNeed(CheckPrinterCommandRecord record) throws ClientException {
        // Asks the driver for the shift state. Both "opened" and "expired" count as open, so no
        // openShift is sent for a shift that has merely run over. Returns true only when this call
        // opened a shift.
        final Map<String, Object> res = (Map<String, Object>) processCommand(new CommonServiceRecord("getShiftStatus"), "shiftStatus");
        logger.info(res.toString());
        boolean isOpened = "opened".equals(res.get("state")) || "expired".equals(res.get("state"));

        if (!isOpened) {
            logger.info("Смена не была открыта, открываем");
            CommonServiceRecord reqStartShift = new CommonServiceRecord("openShift");
            loginOperator(record, reqStartShift);
            processCommand(reqStartShift, null);
        }
        return !isOpened;
    }

    @Override
    public ZReportRecord startShift(CashChangeRecord record) throws ClientException {
        // Unlike startShiftIfNeed, only "opened" counts as open here. When startFirstShift is TRUE
        // and a shift is open, it is closed through reportZ first, and that Z report becomes the
        // return value; otherwise null is returned.
        final Map<String, Object> res = (Map<String, Object>) processCommand(new CommonServiceRecord("getShiftStatus"), "shiftStatus");
        boolean isOpened = "opened".equals(res.get("state"));
        logger.info(res.toString());

        ZReportRecord retVal = null;
        if (Boolean.TRUE.equals(record.startFirstShift) && isOpened) {
            retVal = reportZ(record);
            isOpened = false;
        }
        if (!isOpened) {
            CommonServiceRecord reqStartShift = new CommonServiceRecord("openShift");
            loginOperator(record, reqStartShift);
            processCommand(reqStartShift, null);
        }

        // проверка денег
        final Map<String, Object> resCashStatus = (Map<String, Object>) processCommand(new CommonServiceRecord("getCashDrawerStatus"), "counters");
        // A missing cashSum (for example when "counters" is absent and processCommand returns an
        // empty map) becomes null and is treated as 0 below.
        Double cashSum = getDoubleValue(resCashStatus, "cashSum");

        if (cashSum == null)
            cashSum = 0d;

        // Brings the drawer to record.sum with one cash-in or cash-out of the difference. Example:
        // record.sum 5000 and cashSum 3200.5 give a cash-in of 1799.5. With a null record.sum
        // nothing is moved.
        if (record.sum != null && record.sum > cashSum) {
            // The difference is tested again after Utils.roundTo, so a difference that rounds to
            // zero sends no cash operation.
            Double diff = Utils.roundTo(record.sum - cashSum, 2);
            if (diff > 0) {
                // Copies the operator fields so loginOperator registers the cash-in under the same
                // operator as the shift.
                CashChangeRecord cashIncomeRec = new CashChangeRecord();
                cashIncomeRec.sum = diff;
                cashIncomeRec.userFIO = record.userFIO;
                cashIncomeRec.userPosition = record.userPosition;
                cashIncomeRec.userINN = record.userINN;
                cashIncome(cashIncomeRec);
            }
        } else if (record.sum != null && record.sum < cashSum) {
            Double diff = Utils.roundTo(cashSum - record.sum, 2);
            if (diff > 0) {
                CashChangeRecord cashOutcomeRec = new CashChangeRecord();
                cashOutcomeRec.sum = diff;
                cashOutcomeRec.userFIO = record.userFIO;
                cashOutcomeRec.userPosition = record.userPosition;
                cashOutcomeRec.userINN = record.userINN;
                cashOutcome(cashOutcomeRec);
            }
        }

        return retVal;
    }

    @Override
    public void cashIncome(CashChangeRecord record) throws ClientException {
        // cashSum carries the amount. loginOperator attaches an operator only when userFIO is
        // non-empty.
        CashChangeServiceRecord reqCashIn = new CashChangeServiceRecord("cashIn");
        reqCashIn.cashSum = record.sum;

        loginOperator(record, reqCashIn);

        processCommand(reqCashIn, null);
    }

    @Override
    public void cashOutcome(CashChangeRecord record) throws ClientException {
        CashChangeServiceRecord reqCashOut = new CashChangeServiceRecord("cashOut");
        reqCashOut.cashSum = record.sum;

        loginOperator(record, reqCashOut);

        processCommand(reqCashOut, null);
    }

    @Override
    public void reportX(CheckPrinterCommandRecord record) throws ClientException {
        CommonServiceRecord reqReportX = new CommonServiceRecord("reportX");

        loginOperator(record, reqReportX);

        processCommand(reqReportX, null);
    }

    @Override
    public ZReportRecord reportZ(CheckPrinterCommandRecord record) throws ClientException {
        // Reads the shift totals before closeShift, so the returned record describes the shift
        // being closed. The response must contain receipts with sell and sellReturn maps, each
        // holding a payments map; these are dereferenced without null checks.
        final Map<String, Object> res = (Map<String, Object>) processCommand(new CommonServiceRecord("getShiftTotals"), "shiftTotals");

        ZReportRecord retVal = new ZReportRecord();

        // getLongValue accepts Integer or Long from the parsed JSON and yields null when the key
        // is absent.
        retVal.number = getLongValue(res, "shiftNumber");

        Map<String, Object> receipts = (Map<String, Object>) res.get("receipts");

        Map<String, Object> sell = (Map<String, Object>) receipts.get("sell");
        Map<String, Object> sellPayments = (Map<String, Object>) sell.get("payments");

        // Amounts may arrive as Integer, Float or Double; getDoubleValue widens them, and an
        // absent payment kind yields null rather than 0.
        retVal.sellCashValue = getDoubleValue(sellPayments, "cash");
        retVal.sellElectronicallyValue = getDoubleValue(sellPayments, "electronically");
        retVal.sellPrepaidValue = getDoubleValue(sellPayments, "prepaid");
        retVal.sellCreditValue = getDoubleValue(sellPayments, "credit");
        retVal.sellReceiptCount = getLongValue(sell, "count");

        Map<String, Object> sellReturn = (Map<String, Object>) receipts.get("sellReturn");
        Map<String, Object> sellReturnPayments = (Map<String, Object>) sellReturn.get("payments");

        retVal.sellReturnCashValue = getDoubleValue(sellReturnPayments, "cash");
        retVal.sellReturnElectronicallyValue = getDoubleValue(sellReturnPayments, "electronically");
        retVal.sellReturnPrepaidValue = getDoubleValue(sellReturnPayments, "prepaid");
        retVal.sellReturnCreditValue = getDoubleValue(sellReturnPayments, "credit");
        retVal.sellReturnReceiptCount = getLongValue(sellReturn, "count");

        // Sent last, after all totals have been copied into retVal.
        CommonServiceRecord reqReportZ = new CommonServiceRecord("closeShift");

        loginOperator(record, reqReportZ);

        processCommand(reqReportZ, null);

        return retVal;
    }

    @Override
    public void openDrawer() throws ClientException {
        processCommand(new CommonServiceRecord("openCashDrawer"), null);
    }

    @Override
    public void ofdExchangeReport(CheckPrinterCommandRecord record) throws ClientException {
        // Same driver command as ofdTestReport, but with the operator attached when one is given.
        CommonServiceRecord reqOfdStatus = new CommonServiceRecord("reportOfdExchangeStatus");

        loginOperator(record, reqOfdStatus);

        processCommand(reqOfdStatus, null);
    }

    @Override
    public void ofdTestReport(CheckPrinterCommandRecord record) throws ClientException {
        // Sends the OFD exchange status report without operator data.
        processCommand(new CommonServiceRecord("reportOfdExchangeStatus"), null);
    }

    @Override
    public void copyLastDoc(CheckPrinterCommandRecord record) throws ClientException {
        processCommand(new CommonServiceRecord("printLastReceiptCopy"), null);
    }

    @Override
    public void copyDocByDocNumber(ReportCommandRecord record) throws ClientException {
        // Prints a stored fiscal-storage document selected by its fiscal document number taken
        // from the request.
        CopyDocServiceRecord reqCopy = new CopyDocServiceRecord("printFnDocument");
        reqCopy.fiscalDocumentNumber = record.docNumber;
        processCommand(reqCopy, null);
    }

    @Override
    public void reportByDepartment(CheckPrinterCommandRecord record) throws ClientException {
        processCommand(new CommonServiceRecord("reportDepartments"), null);
    }

    @Override
    public void continuePrinting() throws ClientException {
        processCommand(new CommonServiceRecord("continuePrint"), null);
    }

    /**
     * Prints a non-fiscal pre-receipt. Header and footer messages are each framed by an empty
     * line. The body comes from PrinterUtils using the current lineWidth, and every line passes
     * through getFormattedLine.
     */
    @Override
    public void printPredCheck(CheckCommandRecord commandRecord) throws ClientException {
        NonFiscalTextServiceRecord nonFiscalTextServiceRecord = new NonFiscalTextServiceRecord();

        nonFiscalTextServiceRecord.printFooter = true;

        if (commandRecord.headerMessages != null) {
            nonFiscalTextServiceRecord.addLine("");
            for (TextLineRecord textLineRecord : PrinterUtils.buildLines(commandRecord.headerMessages)) {
                nonFiscalTextServiceRecord.items.add(getFormattedLine(textLineRecord));
            }
            nonFiscalTextServiceRecord.addLine("");
        }

        for (TextLineRecord textLineRecord : PrinterUtils.buildTextCheck(commandRecord, "СЧЕТ (ПРЕДЧЕК)", getSupportRecord().lineWidth)) {
            nonFiscalTextServiceRecord.items.add(getFormattedLine(textLineRecord));
        }

        if (commandRecord.footerMessages != null) {
            nonFiscalTextServiceRecord.addLine("");
            for (TextLineRecord textLineRecord : PrinterUtils.buildLines(commandRecord.footerMessages)) {
                nonFiscalTextServiceRecord.items.add(getFormattedLine(textLineRecord));
            }
            nonFiscalTextServiceRecord.addLine("");
        }

        processCommand(nonFiscalTextServiceRecord, null);
    }

    @Override
    public ResponsePrintCheck printCheck(CheckCommandRecord commandRecord, List<String> msgTypesForBypass) throws ClientException {
        // Defaults to "sell". The later checks compare the type with distinct literals, so at most
        // one of them overrides the default.
        String fiscalType = "sell";

        if ("BUY".equals(commandRecord.type)) {
            fiscalType = "buy";
        }

        if ("SELL_CORRECTION".equals(commandRecord.type)) {
            fiscalType = "sellCorrection";
        }

        if ("BUY_CORRECTION".equals(commandRecord.type)) {
            fiscalType = "buyCorrection";
        }

        return doPrintCheck(commandRecord, fiscalType, msgTypesForBypass);
    }

    @Override
    public ResponsePrintCheck printReturnCheck(CheckCommandRecord commandRecord, List<String> msgTypesForBypass) throws ClientException {
        // Defaults to "sellReturn", with the same one-match-wins mapping for the buy and
        // correction return types.
        String fiscalType = "sellReturn";

        if ("BUY_RETURN".equals(commandRecord.type)) {
            fiscalType = "buyReturn";
        }

        if ("SELL_RETURN_CORRECTION".equals(commandRecord.type)) {
            fiscalType = "sellReturnCorrection";
        }

        if ("BUY_RETURN_CORRECTION".equals(commandRecord.type)) {
            fiscalType = "buyReturnCorrection";
        }

        return doPrintCheck(commandRecord, fiscalType, msgTypesForBypass);
    }

    /**
     * Order matters here. Device info is ensured first, the seller message is printed, marks are
     * validated (storing markBytes and infoCheckResult on the items), correction data is checked,
     * the record is validated, and the check fields are filled. Positions, payments and footer are
     * then appended, and everything is sent as one command whose "fiscalParams" answer fills the
     * response.
     */
    private ResponsePrintCheck doPrintCheck(CheckCommandRecord commandRecord, String fiscalType, List<String> msgTypesForBypass) throws ClientException {

        // deviceInfo is loaded only once per settings record. After that, ffdVersion comes from
        // the cache and can be null, which disables every FFD 1.2 branch.
        if (settingsRecord.deviceInfo == null) {
            loadDeviceInfo(settingsRecord);
        }
        String ffdVersion = settingsRecord.deviceInfo.get("ffdVersion");

        // Шаг 1 Вывод сообщения на экран кассы
        if (commandRecord.pinpadResultSeller != null && !Boolean.TRUE.equals(commandRecord.onlyElectronically)) {
            NonFiscalTextServiceRecord reqMsg = new NonFiscalTextServiceRecord();

            for (String s : commandRecord.pinpadResultSeller) {
                reqMsg.addLine(s);
            }

            processCommand(reqMsg, null);
            try {
                // Pauses 2.5 seconds between the seller slip and the fiscal receipt. An
                // interruption is only logged.
                Thread.sleep(2500);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }


        // Проверка марки
        final String newMarkStatus = getNewMarkStatus(fiscalType);
        // The same newMarkStatus goes both to validation and to every position's
        // imcParams.itemEstimatedStatus. Validation failures surface here as ClientException,
        // before any check command is sent.
        processMarkIfNeed(commandRecord, newMarkStatus, ffdVersion, msgTypesForBypass);

        // Открытие чека
        FiscalCheckServiceRecord reqFiscalCheckServiceRecord = new FiscalCheckServiceRecord(fiscalType);

        // All four correction kinds need base-document data. A missing or invalid correctionRecord
        // aborts the receipt here.
        if ("sellCorrection".equals(fiscalType) || "sellReturnCorrection".equals(fiscalType) || "buyCorrection".equals(fiscalType) ||
                "buyReturnCorrection".equals(fiscalType))
            passCorrection_1_1_InfoBeforeOpenCheck(commandRecord.correctionRecord, reqFiscalCheckServiceRecord);

        // Шаг 2 Вывод результата клиенту
        if (commandRecord.pinpadResult != null && !Boolean.TRUE.equals(commandRecord.onlyElectronically)) {
            // Customer pinpad lines go into preItems, ahead of the receipt body.
            for (String s : commandRecord.pinpadResult) {
                TextLineServiceRecord textLine = new TextLineServiceRecord();
                textLine.text = s;
                reqFiscalCheckServiceRecord.preItems.add(textLine);
            }
        }


        // Header lines are framed by blank lines and skipped for electronic-only receipts.
        if (commandRecord.headerMessages != null && commandRecord.headerMessages.size() > 0 && !Boolean.TRUE.equals(commandRecord.onlyElectronically)) {
            reqFiscalCheckServiceRecord.preItems.add(new TextLineServiceRecord());
            for (TextLineRecord l : PrinterUtils.buildLines(commandRecord.headerMessages)) {
                reqFiscalCheckServiceRecord.preItems.add(getFormattedLine(l));
            }
            reqFiscalCheckServiceRecord.preItems.add(new TextLineServiceRecord());
        }

        // Validation runs after mark checking, so marks can already have been accepted or declined
        // in the driver when this throws.
        validateCheckRecord(commandRecord);
        loginOperator(commandRecord, reqFiscalCheckServiceRecord);
        openCheck(commandRecord, reqFiscalCheckServiceRecord);

        // printCheckNum comes from the base class. The order number is centred in double width and
        // height between two blank lines.
        if (printCheckNum && commandRecord.checkNum != null && !Boolean.TRUE.equals(commandRecord.onlyElectronically)) {
            reqFiscalCheckServiceRecord.items.add(new TextLineServiceRecord());
            TextLineServiceRecord t = new TextLineServiceRecord();
            t.text = "Заказ №" + commandRecord.checkNum;
            t.alignment = "center";
            t.doubleWidth = true;
            t.doubleHeight = true;
            reqFiscalCheckServiceRecord.items.add(t);
            reqFiscalCheckServiceRecord.items.add(new TextLineServiceRecord());
        }

        // The drawer is opened before the receipt command whenever any cash is paid. It is a
        // separate driver command, so it happens even if the receipt later fails.
        if (commandRecord.paymentMoneyValue != null && commandRecord.paymentMoneyValue > 0) {
            openDrawer();
        }

        // totalPrice is only logged. new BigDecimal(double) keeps the exact binary value, so the
        // log may show long fractions.
        BigDecimal totalPrice = new BigDecimal(0.0);
        for (CheckPersonRecord checkPersonRecord : commandRecord.personList) {

            // A person header is printed when there are several persons or the person has a card
            // number, phone, comment, or a name other than the default literal. A lone default
            // guest therefore prints no header.
            if (commandRecord.personList.size() > 1 || checkPersonRecord.cardNumber != null || checkPersonRecord.phone != null || checkPersonRecord.comment != null || !"Гость 1".equals(checkPersonRecord.name)) {
                for (TextLineRecord tl : PrinterUtils.getPersonInfoTextLines(checkPersonRecord, getSupportRecord().lineWidth)) {
                    if (!Boolean.TRUE.equals(commandRecord.onlyElectronically)) {
                        reqFiscalCheckServiceRecord.items.add(getFormattedLine(tl));
                    }
                }
            }

            for (CheckItemRecord checkItemRecord : checkPersonRecord.itemList) {

                logger.info("Позиция: " + checkItemRecord.name + ", price=" + checkItemRecord.priceWithDiscount);
                // Each position carries the FFD-dependent unit, tax and marking data built from
                // the item.
                PositionLineRecord posRec = registrationPosition(checkItemRecord, ffdVersion, newMarkStatus);
                reqFiscalCheckServiceRecord.items.add(posRec);

                // Example: priceWithDiscount 99.9 and quantity 2 add about 199.8 to the logged
                // total.
                totalPrice = totalPrice.add(
                        new BigDecimal(checkItemRecord.priceWithDiscount).multiply(
                                new BigDecimal(checkItemRecord.quantity)
                        )
                );
            }
        }
        // A blank line separates the positions from the totals and payments.
        reqFiscalCheckServiceRecord.items.add(new TextLineServiceRecord());


        // Only positive amounts become payments, added in the order prepaid, electronically, cash;
        // null or zero amounts are left out.
        if (commandRecord.paymentPrepaidValue != null && commandRecord.paymentPrepaidValue > 0) {
            PaymentServiceRecord pay = new PaymentServiceRecord("prepaid", commandRecord.paymentPrepaidValue);
            reqFiscalCheckServiceRecord.payments.add(pay);
        }

        if (commandRecord.paymentElectronicallyValue != null && commandRecord.paymentElectronicallyValue > 0) {
            PaymentServiceRecord pay = new PaymentServiceRecord("electronically", commandRecord.paymentElectronicallyValue);
            reqFiscalCheckServiceRecord.payments.add(pay);
        }

        if (commandRecord.paymentMoneyValue != null && commandRecord.paymentMoneyValue > 0) {
            PaymentServiceRecord pay = new PaymentServiceRecord("cash", commandRecord.paymentMoneyValue);
            reqFiscalCheckServiceRecord.payments.add(pay);
        }

        logger.info("Total price = " + totalPrice);

        if (commandRecord.footerMessages != null && commandRecord.footerMessages.size() > 0 && !Boolean.TRUE.equals(commandRecord.onlyElectronically)) {
            reqFiscalCheckServiceRecord.postItems.add(new TextLineServiceRecord());
            for (TextLineRecord l : PrinterUtils.buildLines(commandRecord.footerMessages)) {
                reqFiscalCheckServiceRecord.postItems.add(getFormattedLine(l));
            }
            reqFiscalCheckServiceRecord.postItems.add(new TextLineServiceRecord());
        }


        // Sends the whole receipt at once. A missing "fiscalParams" gives an empty map, so the
        // fields below would be null.
        final Map<String, Object> resClosed = (Map<String, Object>) processCommand(reqFiscalCheckServiceRecord, "fiscalParams");
        String docDateTime = (String) resClosed.get("fiscalDocumentDateTime");

        ResponsePrintCheck retVal = new ResponsePrintCheck();
        retVal.documentNumber = getLongValue(resClosed, "fiscalDocumentNumber");
        // receiptType is 1 for "sell", 2 for "sellReturn" and 0 for every other fiscal type,
        // including buy and corrections.
        retVal.receiptType = 0L;
        if ("sell".equals(fiscalType))
            retVal.receiptType = 1L;
        if ("sellReturn".equals(fiscalType))
            retVal.receiptType = 2L;
        retVal.receiptSum = getDoubleValue(resClosed, "total");
        retVal.fiscalSign = (String) resClosed.get("fiscalDocumentSign");
        retVal.dateTime = Utils.toDateTimeString(Utils.parseDate3(docDateTime));
        return retVal;
    }

    /**
     * Requires a correctionRecord. The instruction type also requires a base number. The base date
     * must parse with Utils.parseDateTime and is reformatted with Utils.toDate4String.
     * correctionType must be self or instruction; any other value, including null, throws.
     */
    private void passCorrection_1_1_InfoBeforeOpenCheck(CorrectionReasonRecord correctionRecord, FiscalCheckServiceRecord checkInfo) throws ClientException {

        if (correctionRecord == null)
            throw new ClientException("Не указаны данные для коррекции");

        if (CorrectionCheckCorrectionType.instruction.equals(correctionRecord.correctionType) && StringUtils.isEmpty(correctionRecord.correctionBaseNumber))
            throw new ClientException("Не заполнен номер документа основания для коррекции");

        Date dateBase = Utils.parseDateTime(correctionRecord.correctionBaseDate);

        if (dateBase == null)
            throw new ClientException("Дата документа основания не заполнена или не соответствует формату: ДД.ММ.ГГГГ");


        checkInfo.correctionBaseDate = Utils.toDate4String(dateBase);
        // A self correction may omit the base number, in which case a fixed placeholder text is
        // sent instead.
        checkInfo.correctionBaseNumber = StringUtils.isEmpty(correctionRecord.correctionBaseNumber) ? "без номера" : correctionRecord.correctionBaseNumber;

        if (CorrectionCheckCorrectionType.self.equals(correctionRecord.correctionType)) {
            checkInfo.correctionType = "self";
        } else if (CorrectionCheckCorrectionType.instruction.equals(correctionRecord.correctionType)) {
            checkInfo.correctionType = "instruction";
        } else {
            throw new ClientException("Неверное значение поля correctionType");
        }
    }


    /**
     * Requires a non-empty person list, a name, price and quantity on every item, and at least one
     * non-null payment field. A payment of zero still passes this check.
     */
    protected void validateCheckRecord(CheckCommandRecord commandRecord) throws ClientException {
        // проверка 1 - есть набор позиций

        if (commandRecord.personList == null || commandRecord.personList.isEmpty())
            throw new ClientException(null, "Ошибка чека", "Список оплаты пустой");

        for (final CheckPersonRecord personRecord : commandRecord.personList) {
            for (final CheckItemRecord itemRecord : personRecord.itemList) {
                if (StringUtils.isEmpty(itemRecord.name))
                    throw new ClientException(null, "Ошибка чека", "Не задано наименование позиции");

                if (itemRecord.priceWithDiscount == null)
                    throw new ClientException(null, "Ошибка чека", "Не задана цена позиции: " + itemRecord.name);

                if (itemRecord.quantity == null)
                    throw new ClientException(null, "Ошибка чека", "Не задано количество позиции: " + itemRecord.name);
            }
        }

        // проверка 2 - итоговое значение есть
        if (commandRecord.paymentMoneyValue == null && commandRecord.paymentElectronicallyValue == null && commandRecord.paymentPrepaidValue == null)
            throw new ClientException(null, "Ошибка чека", "Итоговое значение для оплаты не задано");
    }

    /**
     * A phone takes precedence over an email for the electronic copy. A 10-digit phone starting
     * with 9 gets "+7" prefixed, for example "9001112233" becomes "+79001112233". The command
     * record is changed in place, and the new length of 12 stops a second prefix on a repeat call.
     */
    private void openCheck(CheckCommandRecord commandRecord, FiscalCheckServiceRecord docData) throws ClientException {
        if (!StringUtils.isEmpty(commandRecord.ofdPhone)) {
            if (commandRecord.ofdPhone.length() == 10 && commandRecord.ofdPhone.startsWith("9"))
                commandRecord.ofdPhone = "+7" + commandRecord.ofdPhone;

            docData.clientInfo = new ClientInfoServiceRecord();
            docData.clientInfo.emailOrPhone = commandRecord.ofdPhone;
        } else if (!StringUtils.isEmpty(commandRecord.ofdEmail)) {
            docData.clientInfo = new ClientInfoServiceRecord();
            docData.clientInfo.emailOrPhone = commandRecord.ofdEmail;
        }

        // The electronically flag is set only for TRUE, leaving the field's default otherwise.
        if (Boolean.TRUE.equals(commandRecord.onlyElectronically)) {
            docData.electronically = true;
        }

        if (!StringUtils.isEmpty(commandRecord.electronicallEmailFrom)) {
            docData.companyInfo = new CompanyInfoServiceRecord();
            docData.companyInfo.email = commandRecord.electronicallEmailFrom;
        }

        if (!StringUtils.isEmpty(commandRecord.billingLocation)) {
            docData.paymentsPlace = commandRecord.billingLocation;
        }

        // The previous document sign is added to items before any position, so it is printed ahead
        // of them.
        if (!StringUtils.isEmpty(commandRecord.prevDocSign)) {
            docData.items.add(new AdditionalInfoLineRecord(commandRecord.prevDocSign));
        }

        // taxationType is left unset when no item names a tax system.
        String nalogType = getNalogType(commandRecord.personList);
        if (nalogType != null)
            docData.taxationType = nalogType;
    }

    /**
     * Takes two passes over all items. The first detects a mix of items with and without a tax
     * system. The second collects distinct values. Returns null if none is set. Example: OSN and
     * OSN give "osn"; OSN together with an empty value, or OSN together with PATENT, throws. An
     * unknown name also throws.
     */
    private String getNalogType(List<CheckPersonRecord> personList) throws ClientException {
        boolean isNotEmpty = false;
        boolean isEmpty = false;
        for (final CheckPersonRecord personRecord : personList) {
            for (final CheckItemRecord itemRecord : personRecord.itemList) {
                if (StringUtils.isEmpty(itemRecord.nalogType))
                    isEmpty = true;
                else
                    isNotEmpty = true;
            }
        }
        if (!isNotEmpty) {
            return null;
        }

        if (isNotEmpty && isEmpty) {
            throw new ClientException(null, "Ошибка в чеке", "В один чек нельзя добавлять позиции с разной системой налогообложения", "Разбейте чек на несколько. Либо отключите работу с разными системами налогооблажения в настроойках.");
        }


        // Only non-empty values can reach this set, because the mixed case has already thrown.
        HashSet<String> allTypes = new HashSet<>();
        for (final CheckPersonRecord personRecord : personList) {
            for (final CheckItemRecord itemRecord : personRecord.itemList) {
                allTypes.add(itemRecord.nalogType);
            }
        }

        if (allTypes.size() > 1)
            throw new ClientException(null, "Ошибка в чеке", "В один чек нельзя добавлять позиции с разной системой налогообложения", "Разбейте чек на несколько. Либо отключите работу с разными системами налогооблажения в настроойках.");

        String nalogType = allTypes.iterator().next();
        if ("OSN".equals(nalogType))
            return "osn";
        else if ("USN_INCOME".equals(nalogType))
            return "usnIncome";
        else if ("USN_INCOME_OUTCOME".equals(nalogType))
            return "usnIncomeOutcome";
        else if ("ESN".equals(nalogType))
            return "esn";
        else if ("PATENT".equals(nalogType))
            return "patent";

        throw new ClientException(null, "Ошибка чека", "Неизвестный тип налога: " + nalogType);
    }

    /**
     * Builds one driver position from an item. amount is priceWithDiscount times quantity passed
     * through Utils.roundTo(..., 2). VAT comes from the item, falling back to the configured
     * default. Unlisted or null item types become "commodity", and unlisted payment types become
     * "fullPrepayment". The FFD 1.2 unit conversion and marking data are added below.
     */
    private PositionLineRecord registrationPosition(CheckItemRecord itemRecord, String ffdVersion, String itemEstimatedStatus) throws ClientException {

        PositionLineRecord posRec = new PositionLineRecord();
        posRec.name = itemRecord.name;

        posRec.price = itemRecord.priceWithDiscount;
        posRec.quantity = itemRecord.quantity;
        posRec.amount = Utils.roundTo(new BigDecimal(itemRecord.priceWithDiscount).multiply(new BigDecimal(itemRecord.quantity)), 2); // итоговая сумма по позиции

        // this.vat is never null after construction, so vatType is null only if it is null on both
        // the item and the default.
        final CheckItemVAT defaultVat = this.vat;
        final CheckItemVAT vatType = itemRecord.vatType != null ? itemRecord.vatType : defaultVat;

        posRec.tax = new TaxServiceRecord();
        posRec.tax.type = getVatNumber(vatType);

        // приравниваем payment object к типу позиции в нашем системе
        posRec.paymentObject = "commodity";

        if (CheckItemType.GOODS.equals(itemRecord.type)) {
            posRec.paymentObject = "commodity";
        } else if (CheckItemType.GOODS_EXCISE.equals(itemRecord.type)) {
            posRec.paymentObject = "excise";
        } else if (CheckItemType.SERVICE.equals(itemRecord.type)) {
            posRec.paymentObject = "service";
        } else if (CheckItemType.PAYMENT.equals(itemRecord.type)) {
            posRec.paymentObject = "payment";
        }

        posRec.paymentMethod = "fullPrepayment";
        if (CheckItemPaymentType.FULL_PREPAYMENT.equals(itemRecord.paymentType)) {
            posRec.paymentMethod = "fullPrepayment";
        } else if (CheckItemPaymentType.PREPAYMENT.equals(itemRecord.paymentType)) {
            posRec.paymentMethod = "prepayment";
        } else if (CheckItemPaymentType.ADVANCE.equals(itemRecord.paymentType)) {
            posRec.paymentMethod = "advance";
        } else if (CheckItemPaymentType.FULL_PAYMENT.equals(itemRecord.paymentType)) {
            posRec.paymentMethod = "fullPayment";
        } else if (CheckItemPaymentType.PARTIAL_PAYMENT.equals(itemRecord.paymentType)) {
            posRec.paymentMethod = "partialPayment";
        } else if (CheckItemPaymentType.CREDIT.equals(itemRecord.paymentType)) {
            posRec.paymentMethod = "credit";
        } else if (CheckItemPaymentType.CREDIT_PAYMENT.equals(itemRecord.paymentType)) {
            posRec.paymentMethod = "creditPayment";
        }

        // Отдел, на котором выполняется регистрация.
        if (itemRecord.department != null) {
            posRec.department = itemRecord.department;
        }

        // FFD 1.2

        if (isFFDForMarking(ffdVersion)) {
            // For VOLUME, price and quantity are rebuilt from the raw values. Example: quantityRaw
            // 500 and priceWithDiscountRaw 0.12 give quantity 0.5 and price 120.0. amount is still
            // the earlier priceWithDiscount times quantity. The WEIGHT branch also requires a
            // positive raw price.
            if ("VOLUME".equals(itemRecord.goodsUnitType) && itemRecord.quantityRaw != null && itemRecord.priceWithDiscountRaw != null) {
                // переводим кол-во из миллилитров в литры
                // переводим цену из миллилитров в литры
                posRec.price = Utils.roundTo(itemRecord.priceWithDiscountRaw * 1000.0, 2);
                posRec.quantity = Utils.roundTo(itemRecord.quantityRaw / 1000.0, 3);
                posRec.measurementUnit = 41; // 41 - Литр.
            } else if ("WEIGHT".equals(itemRecord.goodsUnitType) && itemRecord.quantityRaw != null && itemRecord.priceWithDiscountRaw != null && itemRecord.priceWithDiscountRaw > 0) {
                posRec.price = Utils.roundTo(itemRecord.priceWithDiscountRaw * 1000.0, 2);
                posRec.quantity = Utils.roundTo(itemRecord.quantityRaw / 1000.0, 3);
                posRec.measurementUnit = 11; // 11 - Килограмм.
            } else {
                posRec.measurementUnit = 0; // 0 - Штука (единица).
            }
        }

        // Only marked items get code data. For FFD 1.2, markBytes and infoCheckResult must already
        // have been set by processMarkIfNeed, which runs for any check containing a marked item.
        // Other versions convert markHex directly.
        if (!StringUtils.isEmpty(itemRecord.markHex)) {
            if (isFFDForMarking(ffdVersion)) {
                if (itemRecord.industryInfo != null) {
                    // The industry date is parsed with Utils.parseDate and reformatted with
                    // Utils.toDate4String before it is sent.
                    String itemDate = Utils.toDate4String(Utils.parseDate(itemRecord.industryInfo.date));

                    IndustryInfoRecord industryInfo = new IndustryInfoRecord();
                    industryInfo.fois = itemRecord.industryInfo.fois;
                    industryInfo.date = itemDate;
                    industryInfo.number = itemRecord.industryInfo.number;
                    industryInfo.industryAttribute = itemRecord.industryInfo.industryAttribute;
                    posRec.industryInfo = new ArrayList<>();
                    posRec.industryInfo.add(industryInfo);
                }

                posRec.imcParams = new PositionIMCParamsRecord();
                posRec.imcParams.imcType = "auto";
                posRec.imcParams.imc = StringUtils.base64(itemRecord.markBytes);
                posRec.imcParams.itemEstimatedStatus = itemEstimatedStatus;
                posRec.imcParams.imcModeProcessing = 0; // 0: по данному маркируемому товару ответ ФНС может быть получен синхронно.
                posRec.imcParams.itemFractionalAmount = null; // пока так, используется для части марки
                posRec.imcParams.imcBarcode = null;
                posRec.imcParams.itemInfoCheckResult = itemRecord.infoCheckResult;
            } else {

                // Spaces are removed before hex decoding, so a spaced hex dump and a compact one
                // give the same bytes.
                byte[] markBytes = HexUtil.hexToByte(itemRecord.markHex.replaceAll(" ", ""));

                posRec.markingCode = new PositionMarkingCodeRecord();
                posRec.markingCode.type = "other";
                posRec.markingCode.mark = StringUtils.base64(markBytes);
            }


        }
        return posRec;
    }

    /**
     * null and NO both map to "none". Any enum constant not listed here throws ClientException
     * rather than printing an untaxed position.
     */
    private String getVatNumber(final CheckItemVAT vatType) throws ClientException {
        if (vatType == null)
            return "none";
        if (vatType.equals(CheckItemVAT.NO))
            return "none";
        if (vatType.equals(CheckItemVAT.VAT0))
            return "vat0";
        if (vatType.equals(CheckItemVAT.VAT10))
            return "vat10";
        if (vatType.equals(CheckItemVAT.VAT18))
            return "vat18";
        if (vatType.equals(CheckItemVAT.VAT20))
            return "vat20";
        if (vatType.equals(CheckItemVAT.VAT110))
            return "vat110";
        if (vatType.equals(CheckItemVAT.VAT118))
            return "vat118";

        throw new ClientException(null, "Ошибка чека", "Неизвестный тип налога: " + vatType);
    }

    @Override
    public void printText(PrintRecord record) throws ClientException {
        if (record.lineList != null && record.lineList.size() > 0) {
            NonFiscalTextServiceRecord nonFiscalTextServiceRecord = new NonFiscalTextServiceRecord();
            nonFiscalTextServiceRecord.printFooter = Boolean.TRUE.equals(record.needHeader);
            for (String s : record.lineList) {
                nonFiscalTextServiceRecord.addLine(s);
            }
            processCommand(nonFiscalTextServiceRecord, null);
        }
    }

    @Override
    public void printFormattedText(List<TextLineRecord> lines) throws ClientException {
        NonFiscalTextServiceRecord nonFiscalTextServiceRecord = new NonFiscalTextServiceRecord();
        nonFiscalTextServiceRecord.printFooter = true;

        for (TextLineRecord textLineRecord : lines) {
            nonFiscalTextServiceRecord.items.add(getFormattedLine(textLineRecord));
        }

        processCommand(nonFiscalTextServiceRecord, null);
    }

    /**
     * Converts one TextLineRecord into a driver line. TEXT becomes a text line whose alignment
     * defaults to left. QR becomes a centred barcode with scale 7. Any other type, including null,
     * throws the unchecked UnsupportedOperationException.
     */
    private LineServiceRecord getFormattedLine(TextLineRecord textLineRecord) {
        if (TextLineType.TEXT.equals(textLineRecord.type)) {

            TextLineServiceRecord textLine = new TextLineServiceRecord();
            textLine.text = textLineRecord.text;

            if (TextLineAlign.RIGHT.equals(textLineRecord.align))
                textLine.alignment = "right";
            else if (TextLineAlign.CENTER.equals(textLineRecord.align))
                textLine.alignment = "center";
            else
                textLine.alignment = "left";

            // BOLD is rendered as double width and height.
            if (TextLineWeight.BOLD.equals(textLineRecord.weight)) {
                textLine.doubleHeight = true;
                textLine.doubleWidth = true;
            } else {
                textLine.doubleHeight = false;
                textLine.doubleWidth = false;
            }

            // Example: weight BOLD with a non-DOUBLE size stays double because of the else-if
            // guard. Weight NORMAL with size DOUBLE also ends up double.
            if (TextLineSize.DOUBLE.equals(textLineRecord.size)) {
                textLine.doubleHeight = true;
                textLine.doubleWidth = true;
            } else if (!TextLineWeight.BOLD.equals(textLineRecord.weight)) { // bold keeps its double size
                textLine.doubleHeight = false;
                textLine.doubleWidth = false;
            }

            return textLine;
        } else if (TextLineType.QR.equals(textLineRecord.type)) {
            BarcodeLineServiceRecord barCodeRecord = new BarcodeLineServiceRecord();
            barCodeRecord.alignment = "center";
            barCodeRecord.barcode = textLineRecord.text;
            barCodeRecord.barcodeType = "QR";
            barCodeRecord.scale = 7;

            return barCodeRecord;
        } else {
            throw new UnsupportedOperationException("Неизвестный тип строки: " + textLineRecord.type);
        }
    }

    /**
     * Two driver calls are needed. The fiscal storage status gives the last document number, and
     * that document's TLV map supplies the sum (1020), type, sign (1077) and date (1012).
     */
    @Override
    public ResponsePrintCheck getLastDocInfo() throws ClientException {
        logger.info("request last doc info");
        final Map<String, Object> res = (Map<String, Object>) processCommand(new CommonServiceRecord("getFnStatus"), "fnStatus");

        ResponsePrintCheck retVal = new ResponsePrintCheck();
        retVal.documentNumber = getLongValue(res, "fiscalDocumentNumber");

        Map<String, Object> resDoc = (Map<String, Object>) processCommand(new FNDocumentServiceRecord(retVal.documentNumber), "documentTLV");

        retVal.receiptType = 0L;
        retVal.receiptSum = getDoubleValue(resDoc, "1020");
        retVal.checkType = (String) resDoc.get("fiscalDocumentType");

        String fiscalSign = (String) resDoc.get("1077");
        // The sign is decoded only when it starts with "3104". The remaining hex is read as an
        // unsigned number and left-padded to 10 decimal digits. Example: "3104" + "00ABCDEF" gives
        // 11259375, then "0011259375". More than 10 digits keeps only the last 10; over 16 hex
        // digits makes Long.parseLong throw NumberFormatException. Otherwise fiscalSign stays
        // null.
        if (fiscalSign != null && fiscalSign.startsWith("3104")) {
            String s = "" + Long.parseLong(fiscalSign.substring(4).toLowerCase(), 16);
            retVal.fiscalSign = ("0000000000" + s).substring(s.length());
        }

        retVal.dateTime = Utils.toDateTimeString(Utils.parseDate3((String) resDoc.get("1012")));
        return retVal;
    }

    /**
     * Runs several driver queries in a fixed order and builds a new map that replaces the whole
     * deviceInfo. The capability flags start as "false" and become "true" only when the
     * registration info confirms them.
     */
    @Override
    public void loadDeviceInfo(DeviceSettingsRecord settingsRecord) throws ClientException {
        Map<String, String> retVal = new HashMap<>();

        final Map<String, Object> res = (Map<String, Object>) processCommand(new CommonServiceRecord("getDeviceInfo"), "deviceInfo");

        Long lineWidth = getLongValue(res, "receiptLineLength");

        // A missing line length is stored as "32", the same fallback getSupportRecord uses.
        retVal.put("lineWidth", lineWidth != null ? ("" + lineWidth) : "32");

        try {
            // The driver version comes from the binder itself. A RemoteException stores a fixed
            // label instead of failing the load.
            retVal.put("driverVersion", "" + getCore().getDriverVersion());
        } catch (RemoteException e) {
            retVal.put("driverVersion", "Драйвер ККТ");
        }

        retVal.put("modelName", (String) res.get("modelName"));
        retVal.put("firmwareVersion", (String) res.get("firmwareVersion"));
        retVal.put("configurationVersion", (String) res.get("configurationVersion"));
        retVal.put("fnFfdVersion", (String) res.get("fnFfdVersion"));
        String ffdVersion = (String) res.get("ffdVersion");
        retVal.put("ffdVersion", ffdVersion);

        if (res.get("serial") != null) {
            retVal.put("serialNumber", (String) res.get("serial"));
        }

        retVal.put("goodsMarking2Support", "false");
        retVal.put("goodsExciseSupport", "false");

        // Проверяем, поддерживает ли касса маркировку и акцизы
        Map<String, Object> registrationInfo = (Map<String, Object>) processCommand(new RegistrationInfoServiceRecord(), "device");

        if (Boolean.TRUE.equals(registrationInfo.get("excise"))) {
            retVal.put("goodsExciseSupport", "true");
        }

        // только для 1.2
        if ("1.2".equals(ffdVersion) && Boolean.TRUE.equals(registrationInfo.get("marking"))) {
            retVal.put("goodsMarking2Support", "true");
        }

        // 273 - IP адрес сервера ОФД
        // 274 - Номер порта сервера ОФД
        List<Map<String, Object>> deviceParams = (List<Map<String, Object>>) processCommand(new DeviceParameterServiceRecord(273, 274), "deviceParameters");

        for (Map<String, Object> m : deviceParams) {
            // The key is unboxed for the comparison, so an entry without a "key" throws
            // NullPointerException.
            if (getLongValue(m, "key") == 273)
                retVal.put("ofdAddress", (String) m.get("value"));
            if (getLongValue(m, "key") == 274)
                retVal.put("ofdPort", (String) m.get("value"));
        }

        final Map<String, Object> resOfdStatus = (Map<String, Object>) processCommand(new CommonServiceRecord("ofdExchangeStatus"), "status");
        // String concatenation stores the text "null" when notSentCount is absent.
        retVal.put("ofdUnsentCount", "" + getLongValue(resOfdStatus, "notSentCount"));

        Date dateDoc = Utils.parseDate3((String) resOfdStatus.get("notSentFirstDocDateTime"));
        if (dateDoc != null)
            retVal.put("ofdUnsentDate", Utils.toDateTimeString(dateDoc));

        final Map<String, Object> resFnInfo = (Map<String, Object>) processCommand(new CommonServiceRecord("getFnInfo"), "fnInfo");
        Date dateExpired = Utils.parseDate3((String) resFnInfo.get("validityDate"));
        if (dateExpired != null)
            retVal.put("fnValidDate", Utils.toDateString(dateExpired));
        if (resFnInfo.get("serial") != null) {
            retVal.put("fnSerialNumber", (String) resFnInfo.get("serial"));
        }

        // Updates both the passed record and this printer's own reference, so later
        // getSupportRecord calls see the new info.
        settingsRecord.deviceInfo = retVal;
        this.settingsRecord = settingsRecord;
    }

    //--------------------------------------------------------------------------------------//

    //нужно из типа чека получить статус товара. По умолчанию продажа
    private String getNewMarkStatus(String fiscalType) {
        return "sellReturn".equals(fiscalType) || "sellReturnCorrection".equals(fiscalType) || "buyReturnCorrection".equals(fiscalType) ? "itemPieceReturn" : "itemPieceSold";
    }

    /**
     * Maps the piece statuses to their partial-quantity counterparts for volume and weight goods.
     * Any other status is returned unchanged.
     */
    private String getMarkStatusForPartSale(String markStatus) {
        if ("itemPieceSold".equals(markStatus))
            return "itemDryForSale";
        else if ("itemPieceReturn".equals(markStatus))
            return "itemDryReturn";
        else
            return markStatus;
    }

    /**
     * Runs only for FFD 1.2 receipts with at least one mark. Each mark is validated, classified
     * and accepted or declined in the driver, in item order. M1 messages cover negative or
     * inconsistent results; M2 messages cover unchecked results and exceptions. After the loop, M1
     * is thrown before M2 unless the matching code is in msgTypesForBypass, so a receipt with both
     * shows M1 first.
     */
    private synchronized void processMarkIfNeed(CheckCommandRecord commandRecord, String markStatus, String ffdVersion, List<String> msgTypesForBypass) throws ClientException {
        if (!isFFDForMarking(ffdVersion))
            return;

        if (!isHasMarkInCheck(commandRecord))
            return;


        // Cancels and clears any validation left pending by an earlier call, so the first begin
        // starts from a clean state.
        processCommand(new CommonServiceRecord("cancelMarkingCodeValidation"), null);
        processCommand(new CommonServiceRecord("clearMarkingCodeValidationResult"), null);

        List<String> errMessagesM1 = new ArrayList<>();
        List<String> errMessagesM2 = new ArrayList<>();

        int markNumber = 0;
        for (final CheckPersonRecord personRecord : commandRecord.personList) {
            for (final CheckItemRecord itemRecord : personRecord.itemList) {

                if (StringUtils.isEmpty(itemRecord.markHex))
                    continue;

                // markNumber counts only marked items, starting at 1, and is used both in messages
                // and as the validation ordinal.
                markNumber++;

                logger.info("Проверка марки (hex): " + itemRecord.markHex);
                // markBytes is stored on the item because registrationPosition later encodes these
                // same bytes into imcParams.
                itemRecord.markBytes = HexUtil.hexToByte(itemRecord.markHex.replaceAll(" ", ""));


                String errMessage = "Позиция №" + markNumber + "(" + itemRecord.name + "): ";
                // Starts true so that, when processCheckMark throws, the mark is still accepted
                // and only an M2 message is recorded.
                boolean isAccepted = true;
                try {
                    Map<String, Object> res = processCheckMark(itemRecord.markBytes, markStatus, itemRecord.goodsUnitType, itemRecord.quantityRaw, markNumber);
                    logger.info("Результат проверки: " + res.toString());
                    // Kept on the item for imcParams.itemInfoCheckResult in registrationPosition.
                    itemRecord.infoCheckResult = res;

                    Boolean imcCheckFlag = (Boolean) res.get("imcCheckFlag"); // сделана ли проверка КП КМ
                    Boolean imcCheckResult = (Boolean) res.get("imcCheckResult"); // в том числе результат поиска в ФНС
                    Boolean imcStatusInfo = (Boolean) res.get("imcStatusInfo"); // признак запроса информации о статусе товара у оператора ИС МП
                    Boolean imcEstimatedStatusCorrect = (Boolean) res.get("imcEstimatedStatusCorrect"); // прошел ли намеренный статус заданное условие
                    Boolean ecrStandAloneFlag = (Boolean) res.get("ecrStandAloneFlag"); // пока не используется

                    // марки с ошибкой M2, а также с ошибкой M1 при разрешённом обходе, всё равно принимаются
                    boolean accepted = false;

                    // With all four flags absent or false, the mark is accepted with an M2
                    // message.
                    if (!Boolean.TRUE.equals(imcCheckFlag) && !Boolean.TRUE.equals(imcCheckResult) && !Boolean.TRUE.equals(imcStatusInfo) && !Boolean.TRUE.equals(imcEstimatedStatusCorrect)) {

                        errMessage += "Проверка КП КМ не выполнена, статус товара ОИСМ не проверен";
                        errMessagesM2.add(errMessage);
                        accepted = true;
                    }
                    if (Boolean.TRUE.equals(imcCheckFlag) && Boolean.TRUE.equals(imcCheckResult) && !Boolean.TRUE.equals(imcStatusInfo) && !Boolean.TRUE.equals(imcEstimatedStatusCorrect)) {

                        errMessage += "Проверка КП КМ выполнена с положительным результатом, статус товара ОИСМ не проверен";
                        errMessagesM2.add(errMessage);
                        accepted = true;
                    }
                    // A negative code check is M1. Such a mark is accepted only when "M1" is in
                    // the bypass list; otherwise it is declined.
                    if (Boolean.TRUE.equals(imcCheckFlag) && !Boolean.TRUE.equals(imcCheckResult) && !Boolean.TRUE.equals(imcStatusInfo) && !Boolean.TRUE.equals(imcEstimatedStatusCorrect)) {

                        errMessage += "Проверка КП КМ выполнена в ФН с отрицательным результатом, статус товара ОИСМ не проверен";
                        errMessagesM1.add(errMessage);
                        if (msgTypesForBypass != null && msgTypesForBypass.contains("M1")) {
                            accepted = true;
                        }
                    }
                    if (Boolean.TRUE.equals(imcCheckFlag) && !Boolean.TRUE.equals(imcCheckResult) && Boolean.TRUE.equals(imcStatusInfo) && !Boolean.TRUE.equals(imcEstimatedStatusCorrect)) {

                        errMessage += "Проверка КП КМ выполнена с отрицательным результатом, статус товара у ОИСМ некорректен";
                        errMessagesM1.add(errMessage);
                        if (msgTypesForBypass != null && msgTypesForBypass.contains("M1")) {
                            accepted = true;
                        }
                    }
                    if (Boolean.TRUE.equals(imcCheckFlag) && Boolean.TRUE.equals(imcCheckResult) && Boolean.TRUE.equals(imcStatusInfo) && !Boolean.TRUE.equals(imcEstimatedStatusCorrect)) {

                        errMessage += "Проверка КП КМ выполнена с положительным результатом, статус товара у ОИСМ некорректен";
                        errMessagesM1.add(errMessage);
                        if (msgTypesForBypass != null && msgTypesForBypass.contains("M1")) {
                            accepted = true;
                        }
                    }

                    // Only four TRUE flags count as a clean pass. A combination not matched by any
                    // branch above leaves accepted false, so the mark is declined without adding
                    // any message.
                    if (Boolean.TRUE.equals(imcCheckFlag) && Boolean.TRUE.equals(imcCheckResult) && Boolean.TRUE.equals(imcStatusInfo) && Boolean.TRUE.equals(imcEstimatedStatusCorrect)) {

                        // Всё ок — пробиваем чек на кассе.
                        isAccepted = true;
                    } else {
                        isAccepted = accepted;
                    }
                } catch (ClientException e) {
                    errMessage += e.getMessage();
                    errMessagesM2.add(errMessage);
                }

                // Each validated mark is explicitly accepted or declined before the loop moves to
                // the next one.
                if (isAccepted) {
                    processCommand(new CommonServiceRecord("acceptMarkingCode"), null);
                } else {
                    processCommand(new CommonServiceRecord("declineMarkingCode"), null);
                }
            }
        }

        if (errMessagesM1.size() > 0 && (msgTypesForBypass == null || !msgTypesForBypass.contains("M1"))) {
            // Messages are joined into an HTML list carried in the exception's extra text.
            String errMessage = "<ul class=\"text-left\">";
            for (String m : errMessagesM1) {
                errMessage += "<li>" + m + "</li>";
            }
            errMessage += "</ul>";

            throw new ClientException("M1", "Проверка марок кассой", "Некоторые марки являются не валидными. Уберите из чека товар с проблеммной маркой.", errMessage);
        }
        // M2 is reached only when M1 did not throw. The exception carries a force text for the
        // caller.
        if (errMessagesM2.size() > 0 && (msgTypesForBypass == null || !msgTypesForBypass.contains("M2"))) {
            String errMessage = "<ul class=\"text-left\">";
            for (String m : errMessagesM2) {
                errMessage += "<li>" + m + "</li>";
            }
            errMessage += "</ul>";

            ClientException clientException = new ClientException("M2", "Проверка марок кассой", "Некоторые марки не удалось проверить на валидность. Повторите запрос или разрешите печать чека с текущим результатом (на свой страх и риск).", errMessage);
            clientException.setForceText("Напечатать без проверки");
            throw clientException;
        }

    }

    /**
     * Only the exact string "1.2" enables marking; a null version returns false.
     */
    private boolean isFFDForMarking(String ffdVersion) {
        return "1.2".equals(ffdVersion);
    }

    /**
     * True as soon as any item has a non-empty markHex. personList and each itemList must be
     * non-null.
     */
    private boolean isHasMarkInCheck(CheckCommandRecord commandRecord) {
        for (final CheckPersonRecord personRecord : commandRecord.personList) {
            for (final CheckItemRecord itemRecord : personRecord.itemList) {
                if (!StringUtils.isEmpty(itemRecord.markHex))
                    return true;
            }
        }
        return false;
    }

    // FFD 1.2


    // только для одной марки
    @Override
    public synchronized CheckMarkResponse checkGoodsMarkForSale(CheckMarkRequest checkGoodsMarkRequest) throws ClientException {

        if (StringUtils.isEmpty(checkGoodsMarkRequest.markHex))
            throw new ClientException("Не указана марка для проверки");
        processCommand(new CommonServiceRecord("cancelMarkingCodeValidation"), null);
        processCommand(new CommonServiceRecord("clearMarkingCodeValidationResult"), null);


        logger.info("Проверка марки (hex): " + checkGoodsMarkRequest.markHex);
        byte[] markBytes = HexUtil.hexToByte(checkGoodsMarkRequest.markHex.replaceAll(" ", ""));

        CheckMarkStatus status = null;

        Map<String, Object> res = processCheckMark(markBytes, "itemPieceSold", checkGoodsMarkRequest.goodsUnitType, checkGoodsMarkRequest.goodsValueRaw, 0);

        Boolean imcCheckFlag = (Boolean) res.get("imcCheckFlag"); // сделана ли проверка КП КМ
        Boolean imcCheckResult = (Boolean) res.get("imcCheckResult"); // в том числе результат поиска в ФНС
        Boolean imcStatusInfo = (Boolean) res.get("imcStatusInfo"); // признак запроса информации о статусе товара у оператора ИС МП
        Boolean imcEstimatedStatusCorrect = (Boolean) res.get("imcEstimatedStatusCorrect"); // прошел ли намеренный статус заданное условие
        Boolean ecrStandAloneFlag = (Boolean) res.get("ecrStandAloneFlag"); // пока не используется

        if (!Boolean.TRUE.equals(imcCheckFlag) && !Boolean.TRUE.equals(imcCheckResult) && !Boolean.TRUE.equals(imcStatusInfo) && !Boolean.TRUE.equals(imcEstimatedStatusCorrect)) {
            status = CheckMarkStatus.NOT_CHECKED;
        }
        if (Boolean.TRUE.equals(imcCheckFlag) && Boolean.TRUE.equals(imcCheckResult) && !Boolean.TRUE.equals(imcStatusInfo) && !Boolean.TRUE.equals(imcEstimatedStatusCorrect)) {
            status = CheckMarkStatus.NOT_CHECKED;
        }
        if (Boolean.TRUE.equals(imcCheckFlag) && !Boolean.TRUE.equals(imcCheckResult) && !Boolean.TRUE.equals(imcStatusInfo) && !Boolean.TRUE.equals(imcEstimatedStatusCorrect)) {
            status = CheckMarkStatus.NOT_CORRECT;
        }
        if (Boolean.TRUE.equals(imcCheckFlag) && !Boolean.TRUE.equals(imcCheckResult) && Boolean.TRUE.equals(imcStatusInfo) && !Boolean.TRUE.equals(imcEstimatedStatusCorrect)) {
            status = CheckMarkStatus.NOT_CORRECT;
        }
        if (Boolean.TRUE.equals(imcCheckFlag) && Boolean.TRUE.equals(imcCheckResult) && Boolean.TRUE.equals(imcStatusInfo) && !Boolean.TRUE.equals(imcEstimatedStatusCorrect)) {
            status = CheckMarkStatus.NOT_CORRECT;
        }
        if (Boolean.TRUE.equals(imcCheckFlag) && Boolean.TRUE.equals(imcCheckResult) && Boolean.TRUE.equals(imcStatusInfo) && Boolean.TRUE.equals(imcEstimatedStatusCorrect)) {
            status = CheckMarkStatus.CORRECT;
        }


        CheckMarkResponse response = new CheckMarkResponse();
        response.status = status;
        processCommand(new CommonServiceRecord("declineMarkingCode"), null);
        return response;
    }

    /**
     * Starts validation of one mark and polls until the driver reports ready. Volume and weight
     * goods with a positive quantity send the quantity, units and partial status. Example: WEIGHT
     * with quantityRaw 250 sends itemQuantity 0.25, "kilogram" and itemDryForSale for a sale.
     * Returns the item info check map that the callers classify.
     */
    private Map<String, Object> processCheckMark(byte[] markBytes, String markStatus, String goodsUnitType, Double quantityRaw, int markNumber) throws ClientException {

        String imc = StringUtils.base64(markBytes);
        BeginMarkingCodeValidationRecord beginMarkingCodeValidationServiceRecord = new BeginMarkingCodeValidationRecord();
        beginMarkingCodeValidationServiceRecord.addParam("imcType", "auto");
        beginMarkingCodeValidationServiceRecord.addParam("imc", imc);
        beginMarkingCodeValidationServiceRecord.addParam("imcModeProcessing", 0); // 0: по данному маркируемому товару ответ ФНС может быть получен синхронно.

        if ("VOLUME".equals(goodsUnitType) && quantityRaw != null && quantityRaw > 0) {
            beginMarkingCodeValidationServiceRecord.addParam("itemQuantity", Utils.roundTo(quantityRaw / 1000.0, 3));
            beginMarkingCodeValidationServiceRecord.addParam("itemUnits", "liter");
            markStatus = getMarkStatusForPartSale(markStatus);
            beginMarkingCodeValidationServiceRecord.addParam("itemEstimatedStatus", markStatus);
        } else if ("WEIGHT".equals(goodsUnitType) && quantityRaw != null && quantityRaw > 0) {
            beginMarkingCodeValidationServiceRecord.addParam("itemQuantity", Utils.roundTo(quantityRaw / 1000.0, 3));
            beginMarkingCodeValidationServiceRecord.addParam("itemUnits", "kilogram");
            markStatus = getMarkStatusForPartSale(markStatus);
            beginMarkingCodeValidationServiceRecord.addParam("itemEstimatedStatus", markStatus);
        } else {
            beginMarkingCodeValidationServiceRecord.addParam("itemEstimatedStatus", markStatus);
        }

        // The offline result is only logged; the decision rests on the online status polled below.
        Map<String, Object> res = (Map<String, Object>) processCommand(beginMarkingCodeValidationServiceRecord, "offlineValidation");
        Boolean fmCheckResult = (Boolean) res.get("fmCheckResult");
        String fmCheckErrorReason = (String) res.get("fmCheckErrorReason");
        logger.info("offline validation result: " + fmCheckResult + ", error: " + fmCheckErrorReason);


        int numAttempt = 0;
        // Polls every 300 ms. The attempt counter is raised before the ready test, so the 181st
        // not-ready reply throws, after about 54 seconds of sleeping plus command time.
        while (true) {
            numAttempt++;
            final Map<String, Object> validationStatusRes = (Map<String, Object>) processCommand(new CommonServiceRecord("getMarkingCodeValidationStatus"), null);
            Boolean isReady = (Boolean) validationStatusRes.get("ready");
            if (Boolean.TRUE.equals(isReady)) {

                Map<String, Object> result = (Map<String, Object>) validationStatusRes.get("driverError");
                if (result != null) { // ошибка драйвера
                    // The code is compared as text, so both Integer 0 and the string "0" count as
                    // no error.
                    if (result.get("code") != null && !"0".equals("" + result.get("code"))) {
                        throw new ClientException("" + result.get("code"), "Ошибка проверки марки", result.get("description") + " (" + result.get("code") + ")");
                    }
                }
                Boolean sentImcRequest = (Boolean) validationStatusRes.get("sentImcRequest");
                Map<String, Object> onlineValidationRes = (Map<String, Object>) validationStatusRes.get("onlineValidation");

                // Both nested maps are required. Their absence is reported as a ClientException,
                // which processMarkIfNeed turns into an M2 message.
                if (onlineValidationRes == null) {
                    throw new ClientException("Пустой результат проверки марки: onlineValidationRes");
                }

                String markOperatorItemStatus = (String) onlineValidationRes.get("markOperatorItemStatus");
                String markOperatorResponseResult = (String) onlineValidationRes.get("markOperatorResponseResult");
                logger.info("результат проверки марки: " + sentImcRequest + ", " + markOperatorItemStatus + ", " + markOperatorResponseResult);

                Map<String, Object> infoCheckResult = (Map<String, Object>) onlineValidationRes.get("itemInfoCheckResult");

                if (infoCheckResult == null) {
                    throw new ClientException("Пустой результат проверки марки: infoCheckResult");
                }

                return infoCheckResult;
            }
            if (numAttempt > 180)
                throw new ClientException("Не удается получить ответ по статусу марки. Проверьте связь с системой маркировки.");
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
                // An interrupted wait returns an empty map. The callers then see all four flags as
                // absent, that is, not checked.
                return new HashMap<>();
            }

        }
    }

    /**
     * Reads a stored document by number and returns the whole TLV map as tagList. A missing
     * "documentTLV" yields an empty map, not null.
     */
    @Override
    public CheckPrinterCheckDataRecord getCheckData(CheckPrinterCheckDataFilter filter) throws ClientException {
        GetFNDocumentServiceRecord reqGetFNC = new GetFNDocumentServiceRecord();
        reqGetFNC.fiscalDocumentNumber = filter.docNumber;
        Map<String, Object> res = (Map<String, Object>) processCommand(reqGetFNC, "documentTLV");

        CheckPrinterCheckDataRecord checkData = new CheckPrinterCheckDataRecord();
        checkData.fiscalDocumentType = res != null ? (String) res.get("fiscalDocumentType") : null;
        checkData.tagList = res;

        return checkData;
    }

    //--------------------------------------------------------------------------------------//

    private Object processCommand(final Object commandRecord, final String dataFieldName) throws ClientException {
        try {
            final String reqCommand = Utils.objToJSON(commandRecord);
            logger.info("REQUEST: " + reqCommand);
            final String resultJson = getCore().processJson(reqCommand);
            logger.info("RESPONSE: " + resultJson);
            ServiceResult result = Utils.getMapper().readValue(resultJson, ServiceResult.class);
            checkError(result.result);

            if (dataFieldName == null)
                return result.data;

            if (result.data != null && result.data.get(dataFieldName) != null)
                return result.data.get(dataFieldName);

            return new HashMap<String, String>();
        } catch (final IOException ex) {
            logger.error(ex.getMessage(), ex);
            throw new ClientException(null, "Ошибка драйвера кассы", "Неизвестный ответ от кассы", "Обратитесь в поддержку");
        } catch (RemoteException ex) {
            throw new ClientException(null, "Ошибка драйвера кассы", "Не удалось подключиться к драйверу кассы АТОЛ: " + ex.getMessage(), "Убедитесь что приложение 'Драйвер ККТ' установлено (и в главном окне включена настройка 'Активировать драйвер')");
        }
    }

    /**
     * Waits up to 600 polls of 50 ms, that is 30 seconds, for the binding callback. An
     * interruption stops the wait early and is only logged.
     */
    private IFptrService getCore() throws ClientException {

        int cnt = 0;
        try {
            while (fptrService == null && cnt < 600) {
                Thread.sleep(50L);
                cnt++;
            }
        } catch (InterruptedException e) {
            logger.error(e.getMessage(), e);
        }

        // Reads the volatile field once, so the null test and the returned proxy are the same
        // value.
        final IFptrService service = fptrService;
        if (service == null)
            throw new ClientException(null, "Ошибка драйвера кассы", "Не удалось подключиться к драйверу кассы АТОЛ", "Убедитесь что приложение 'Драйвер ККТ' установлено (и в главном окне включена настройка 'Активировать драйвер')");

        return service;
    }

    /**
     * Does nothing when userFIO is empty. Otherwise the operator name is the position and FIO
     * joined by a space, for example "Cashier X". vatin is set only when an INN is given. Callers
     * pass cash-change and fiscal-check records here, so those types extend CommonServiceRecord.
     */
    private void loginOperator(final CheckPrinterCommandRecord commandRecord, final CommonServiceRecord reqCommon) {
        if (StringUtils.isEmpty(commandRecord.userFIO)) return;

        final String fio = commandRecord.userFIO;

        final String operatorName = !StringUtils.isEmpty(commandRecord.userPosition) ? commandRecord.userPosition + " " + fio : fio;

        reqCommon.operator = new OperatorServiceRecord();
        reqCommon.operator.name = operatorName;

        if (!StringUtils.isEmpty(commandRecord.userINN)) {
            reqCommon.operator.vatin = commandRecord.userINN;
        }
    }

    /**
     * Logs the error and uses the receipt-printing title for every command.
     */
    protected void checkError(final ResultRecord result) throws ClientException {
        checkError(result, true, "Ошибка печати чека");
    }

    /**
     * A null result or an error code of 0 or less means success. Code 1 gets the driver-activation
     * hint, 2 and 4 get the connection-settings hint, and 44 gets the paper hint. Every other code
     * carries only the driver's description. The code number becomes the exception code as text.
     */
    protected void checkError(final ResultRecord result, final boolean doLog, final String title) throws ClientException {
        if (result == null || result.error <= 0) {
            return;
        }

        if (doLog)
            logger.error(result.description);
        String description = result.description;
        String addDescription = null;

        if (result.error == 1) {
            addDescription = "Переключитесь в программу 'Драйвер ККТ' и включите опцию 'Активировать драйвер'";
        } else if (result.error == 2 || result.error == 4 || result.error == 1) {
            addDescription = "Проверьте настройки подключения драйвера к кассе.";
        } else if (result.error == 44) {
            addDescription = "Бумагу следует заменить заранее, когда на ней появляется цветная маркировка";
        }

        throw new ClientException("" + result.error, title, description, addDescription);
    }

    // ------------------------------------------------------------------------------------- //

    private Long getLongValue(final Map<String, Object> val, final String key) {
        if (val.get(key) instanceof Integer) {
            return 1L * (int) (val.get(key));
        }
        return (Long) val.get(key);
    }

    /**
     * Float and Integer are widened, for example Integer 150 becomes 150.0. A missing key yields
     * null, while a Long value throws ClassCastException.
     */
    private Double getDoubleValue(final Map<String, Object> val, final String key) {
        if (val.get(key) instanceof Float) {
            return 1d * (float) (val.get(key));
        }

        if (val.get(key) instanceof Integer) {
            return 1d * (int) (val.get(key));
        }

        return (Double) val.get(key);
    }
}
