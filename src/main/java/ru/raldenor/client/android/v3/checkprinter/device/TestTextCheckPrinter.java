/*
 * Stands in for a receipt printer by writing every document to the logger instead of a device, so
 * callers can exercise the full printer interface. getSupportRecord builds the capability set from
 * defaults, the optional lineWidth device setting and the ffdVersion config value. The check
 * methods take its lineWidth to lay out text through PrinterUtils.buildTextCheck, log each line
 * and return a response with the current time and fixed numbers. Correction check types get extra
 * log lines from printCorrectoinInfoIfNeed. The report, shift and cash methods only log a title.
 */
package ru.raldenor.client.android.v3.checkprinter.device;

import android.content.Context;

import java.util.Date;
import java.util.List;

import ru.raldenor.client.android.v3.checkprinter.record.CashChangeRecord;
import ru.raldenor.client.android.v3.checkprinter.record.CheckCommandRecord;
import ru.raldenor.client.android.v3.checkprinter.record.CheckCorrectionCommandRecord;
import ru.raldenor.client.android.v3.checkprinter.record.CheckPrinterCommandRecord;
import ru.raldenor.client.android.v3.checkprinter.record.CheckPrinterSupportRecord;
import ru.raldenor.client.android.v3.checkprinter.record.PrintRecord;
import ru.raldenor.client.android.v3.checkprinter.record.ReportCommandRecord;
import ru.raldenor.client.android.v3.checkprinter.record.ResponsePrintCheck;
import ru.raldenor.client.android.v3.checkprinter.record.ZReportRecord;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.record.config.DeviceSettingsRecord;
import ru.raldenor.client.android.v3.record.print.TextLineRecord;
import ru.raldenor.client.android.v3.services.CommandQueue;
import ru.raldenor.client.android.v3.utils.Utils;

public class TestTextCheckPrinter extends AbstractCheckPrinter {

    public TestTextCheckPrinter(Context context, DeviceSettingsRecord settingsRecord, CommandQueue commandQueue) {
        super(context, settingsRecord, commandQueue);
    }

    @Override
    public CheckPrinterSupportRecord getSupportRecord() {
        // A new record is built on every call, so settings changes show up the next time a check
        // is laid out.
        CheckPrinterSupportRecord record = new CheckPrinterSupportRecord();
        record.openSession = true;
        record.cashIncome = true;
        record.cashOutcome = true;
        record.checkConnection = true;
        record.reportX = true;
        record.reportZ = true;
        record.copyLastDoc = true;
        record.copyDocByNumber = true;
        record.checkCorrection = true;
        record.checkCorrection_1_1 = false;
        record.lineWidth = 32;
        record.needUserDataFroCheck = true;
        record.buyCheckType = true;
        // The width is overridden only when deviceInfo holds the key and it parses as an int: "48"
        // gives 48, while "abc" is logged and the width stays 32.
        if (settingsRecord.deviceInfo != null && settingsRecord.deviceInfo.containsKey("lineWidth")) {
            try {
                record.lineWidth = Integer.parseInt(settingsRecord.deviceInfo.get("lineWidth"));
            } catch (NumberFormatException ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
        // Each matching branch sets only some flags, and the rest keep the values set above or the
        // record's defaults. For "1.2", goodsMarking2 is set but goodsMarking1 is not touched. An
        // unlisted version, or none at all, changes no flag.
        String ffdVersion = settingsRecord.config.get("ffdVersion");
        if ("1.0".equals(ffdVersion)) {
            record.goodsMarking1 = false;
            record.checkCorrection = true;
        }
        if ("1.05".equals(ffdVersion)) {
            record.goodsMarking1 = true;
            record.checkCorrection = true;
        }
        if ("1.1".equals(ffdVersion)) {
            record.goodsMarking1 = true;
            record.checkCorrection_1_1 = true;
        }
        if ("1.2".equals(ffdVersion)) {
            record.goodsMarking2 = true;
            record.checkCorrection_1_1 = true;
        }
        return record;
    }

    @Override
    public void printPredCheck(CheckCommandRecord commandRecord) throws ClientException {
        // getSupportRecord is rebuilt here only to take its line width.
        for (TextLineRecord line : PrinterUtils.buildTextCheck(commandRecord, "ПРЕДЧЕК", getSupportRecord().lineWidth)) {
            logger.info(line.text);
        }
    }

    @Override
    public ResponsePrintCheck printCheck(CheckCommandRecord commandRecord, List<String> skipWarn) throws ClientException {
        // Holds the caller for two seconds before any line is logged. skipWarn is not read.
        Utils.sleepThred(2000L);
        // The header is chosen by commandRecord.type: BUY, SELL_CORRECTION and BUY_CORRECTION each
        // have their own title. Any other value, null included, gets the default income title.
        for (TextLineRecord line : PrinterUtils.buildTextCheck(commandRecord,
                "BUY".equals(commandRecord.type) ? "РАСХОД" : "SELL_CORRECTION".equals(commandRecord.type) ? "КОРРЕКЦИЯ ПРИХОДА" : "BUY_CORRECTION".equals(commandRecord.type) ? "КОРРЕКЦИЯ РАСХОДА" : "ОПЛАТА (ПРИХОД)", getSupportRecord().lineWidth)) {
            logger.info(line.text);
        }
        // Runs after the body lines, so correction details appear at the end of the logged check.
        printCorrectoinInfoIfNeed(commandRecord);
        ResponsePrintCheck responsePrintCheck = new ResponsePrintCheck();
        responsePrintCheck.dateTime = Utils.toDateTimeString(new Date());
        // Every response carries the same document number and fiscal sign, so callers cannot tell
        // two checks apart by these fields.
        responsePrintCheck.documentNumber = 12L;
        responsePrintCheck.fiscalSign = "333444555";
        return responsePrintCheck;
    }

    @Override
    public ResponsePrintCheck printReturnCheck(CheckCommandRecord commandRecord, List<String> skipWarn) throws ClientException {
        // Waits two seconds before logging, as printCheck does.
        Utils.sleepThred(2000L);
        for (TextLineRecord line : PrinterUtils.buildTextCheck(
                commandRecord,
                "BUY_RETURN".equals(commandRecord.type) ? "ВОЗВРАТ РАСХОДА" : "SELL_RETURN_CORRECTION".equals(commandRecord.type) ? "КОРРЕКЦИЯ ВОЗВРАТА ПРИХОДА" : "BUY_RETURN_CORRECTION".equals(commandRecord.type) ? "КОРРЕКЦИЯ ВОЗВРАТ РАСХОДА" : "ВОЗВРАТ ПРИХОДА",
                getSupportRecord().lineWidth
        )) {
            logger.info(line.text);
        }
        printCorrectoinInfoIfNeed(commandRecord);
        ResponsePrintCheck responsePrintCheck = new ResponsePrintCheck();
        responsePrintCheck.dateTime = Utils.toDateTimeString(new Date());
        responsePrintCheck.documentNumber = 12L;
        responsePrintCheck.fiscalSign = "333444555";
        return responsePrintCheck;
    }

    /**
     * Logs nothing unless the type is one of the four correction types.
     */
    private void printCorrectoinInfoIfNeed(CheckCommandRecord record) {
        if ("SELL_CORRECTION".equals(record.type) || "SELL_RETURN_CORRECTION".equals(record.type)
                || "BUY_CORRECTION".equals(record.type) || "BUY_RETURN_CORRECTION".equals(record.type)) {
            // correctionRecord and prevDocSign are checked separately, so either block can be
            // logged without the other.
            if (record.correctionRecord != null) {
                logger.info("КОРРЕКЦИЯ: " + record.correctionRecord.correctionType);
                logger.info("Дата корректируемого действия: " + record.correctionRecord.correctionBaseDate);
                logger.info("Номер предписания: " + record.correctionRecord.correctionBaseNumber);
            }
            if (record.prevDocSign != null) {
                logger.info("ФД корректируемого чека: " + record.prevDocSign);
            }
        }
    }

    @Override
    public void printText(PrintRecord printRecord) throws ClientException {
        // Lines are logged in list order as given, with no wrapping to lineWidth.
        for (String line : printRecord.lineList) {
            logger.info(line);
        }
    }

    @Override
    public void printFormattedText(List<TextLineRecord> lineRecords) throws ClientException {
        // Only the text of each record is logged, and any other formatting fields are not read.
        for (TextLineRecord line : lineRecords) {
            logger.info(line.text);
        }
    }

    @Override
    public ResponsePrintCheck printCorrectionCheck(CheckCorrectionCommandRecord commandRecord) throws ClientException {
        logger.info("Чек коррекции");
        // Callers receive null rather than a ResponsePrintCheck for this document.
        return null;
    }

    @Override
    public ZReportRecord reportZ(CheckPrinterCommandRecord commandRecord) throws ClientException {
        logger.info("Z-отчет");
        // The Z-report always carries number 1 and the same cash, credit and prepaid totals,
        // whatever the command.
        ZReportRecord zReportRecord = new ZReportRecord();
        zReportRecord.number = 1L;
        zReportRecord.sellCashValue = 100.0;
        zReportRecord.sellCreditValue = 150.0;
        zReportRecord.sellPrepaidValue = 30.0;
        return zReportRecord;
    }

    @Override
    public void reportX(CheckPrinterCommandRecord commandRecord) throws ClientException {
        logger.info("X-отчет");
    }

    @Override
    public ZReportRecord startShift(CashChangeRecord record) throws ClientException {
        logger.info("Начало смены: " + record.sum);
        // Returns null, so there is no Z-report record for the shift start.
        return null;
    }

    @Override
    public void cashIncome(CashChangeRecord commandRecord) throws ClientException {
        // Only the sum is logged. No balance is kept, so cashIncome and cashOutcome do not affect
        // each other or the Z-report totals.
        logger.info("Внесение наличных: " + commandRecord.sum);

    }

    @Override
    public void cashOutcome(CashChangeRecord commandRecord) throws ClientException {
        logger.info("Выдача наличных: " + commandRecord.sum);

    }

    @Override
    public void openDrawer() throws ClientException {
        logger.info("Открытие денежного ящика");
    }

    @Override
    public void infoReport(CheckPrinterCommandRecord commandRecord) throws ClientException {
        logger.info("Отчет о ККМ");
    }

    @Override
    public void reportByDepartment(CheckPrinterCommandRecord commandRecord) throws ClientException {
        logger.info("Отчет по отделам");
    }

    @Override
    public void ofdTestReport(CheckPrinterCommandRecord commandRecord) throws ClientException {
        logger.info("Тест связи ОФД");
    }

    @Override
    public void copyLastDoc(CheckPrinterCommandRecord commandRecord) throws ClientException {
        logger.info("Копия последнего чека");
    }

    @Override
    public void copyDocByDocNumber(ReportCommandRecord commandRecord) throws ClientException {
        // The requested number is only logged, and no stored document is looked up.
        logger.info("Копия чека по номеру: " + commandRecord.docNumber);
    }
}
