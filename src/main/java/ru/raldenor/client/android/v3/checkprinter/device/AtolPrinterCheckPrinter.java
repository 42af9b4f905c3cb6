/*
 * Drives an ATOL device as a plain non-fiscal printer. Sale, return and pre-check requests are
 * turned into text lines and printed inside non-fiscal documents, and no fiscal receipt is
 * produced, so printCheck and printReturnCheck return null. getSupportRecord reports the available
 * operations, with cashBoxOpen and loadDeviceInfo the only flags set true, and supplies the line
 * width that doPrintCheck passes to PrinterUtils.buildTextCheck. Shift, report, cash, correction
 * and copy operations throw ClientException with a "not supported" message, startShiftIfNeed
 * answers false, and getLastDocInfo returns null.
 */
package ru.raldenor.client.android.v3.checkprinter.device;

import android.content.Context;

import java.util.List;

import ru.raldenor.client.android.v3.checkprinter.record.CashChangeRecord;
import ru.raldenor.client.android.v3.checkprinter.record.CheckCommandRecord;
import ru.raldenor.client.android.v3.checkprinter.record.CheckCorrectionCommandRecord;
import ru.raldenor.client.android.v3.checkprinter.record.CheckPrinterCommandRecord;
import ru.raldenor.client.android.v3.checkprinter.record.CheckPrinterSupportRecord;
import ru.raldenor.client.android.v3.checkprinter.record.ReportCommandRecord;
import ru.raldenor.client.android.v3.checkprinter.record.ResponsePrintCheck;
import ru.raldenor.client.android.v3.checkprinter.record.ZReportRecord;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.record.config.DeviceSettingsRecord;
import ru.raldenor.client.android.v3.record.print.TextLineRecord;
import ru.raldenor.client.android.v3.services.CommandQueue;

public class AtolPrinterCheckPrinter extends AtolCheckPrinter {
    public AtolPrinterCheckPrinter(Context context, DeviceSettingsRecord settingsRecord, CommandQueue commandQueue) {
        super(context, settingsRecord, commandQueue);
    }

    @Override
    public CheckPrinterSupportRecord getSupportRecord() {
        // A new record is built on every call, so a changed deviceInfo map is picked up the next
        // time it is requested.
        CheckPrinterSupportRecord supportRecord = new CheckPrinterSupportRecord();

        supportRecord.openSession = false;
        supportRecord.cashIncome = false;
        supportRecord.cashOutcome = false;
        supportRecord.checkConnection = false;
        supportRecord.cashBoxOpen = true;
        supportRecord.reportX = false;
        supportRecord.reportZ = false;
        supportRecord.copyLastDoc = false;
        supportRecord.copyDocByNumber = false;
        supportRecord.checkCorrection = false;
        supportRecord.needUserDataFroCheck = false;
        supportRecord.loadDeviceInfo = true;

        // Examples: "48" gives 48, "abc" is logged and gives 32, and a null map or absent key
        // leaves lineWidth at the record's own default.
        if (settingsRecord.deviceInfo != null && settingsRecord.deviceInfo.containsKey("lineWidth")) {
            try {
                supportRecord.lineWidth = Integer.parseInt(settingsRecord.deviceInfo.get("lineWidth"));
            } catch (NumberFormatException e) {
                logger.error(e.getMessage(), e);
                supportRecord.lineWidth = 32;
            }
        }

        return supportRecord;
    }

    @Override
    public void printPredCheck(CheckCommandRecord commandRecord) throws ClientException {
        // The three check kinds share doPrintCheck and differ only in the title passed to
        // buildTextCheck.
        doPrintCheck("СЧЕТ (ПРЕДЧЕК)", commandRecord);
    }

    @Override
    public ResponsePrintCheck printCheck(CheckCommandRecord commandRecord, List<String> skipWarn) throws ClientException {
        doPrintCheck("ПРОДАЖА", commandRecord);
        // Null because only a non-fiscal text document was printed and there is no fiscal data to
        // report.
        return null;
    }

    @Override
    public ResponsePrintCheck printReturnCheck(CheckCommandRecord commandRecord, List<String> skipWarn) throws ClientException {
        doPrintCheck("ВОЗВРАТ", commandRecord);
        return null;
    }

    /**
     * Order of output: an optional seller pinpad slip printed as its own non-fiscal document, then
     * a 2500 ms pause, then one document holding the customer pinpad lines, header, check body and
     * footer. The body lines are built first, using the width from getSupportRecord.
     */
    private void doPrintCheck(String checkTitle, CheckCommandRecord commandRecord) throws ClientException {
        List<TextLineRecord> lines = PrinterUtils.buildTextCheck(commandRecord, checkTitle, getSupportRecord().lineWidth);

        if(commandRecord.pinpadResultSeller != null) {
            // A negative driver return code on begin or end is passed to checkError with the
            // driver, which inspects the error.
            if(fptr.beginNonfiscalDocument() < 0) {
                checkError(fptr);
            }

            for(String line: commandRecord.pinpadResultSeller) {
                printTextLine(line);
            }

            if (fptr.endNonfiscalDocument() < 0) {
                checkError(fptr);
            }

            // Pauses 2.5 s between the end of the seller slip and the start of the main document;
            // if the sleep is interrupted, the exception is only logged and printing continues.
            try {
                Thread.sleep(2500);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }

        if (fptr.beginNonfiscalDocument() < 0) {
            checkError(fptr);
        }

        // Customer pinpad lines come first in the main document, ahead of the header block.
        if(commandRecord.pinpadResult != null) {
            for(String line: commandRecord.pinpadResult) {
                printTextLine(line);
            }
        }

        if(commandRecord.headerMessages != null) {
            // Blank lines frame the header and footer blocks, and only when those messages are
            // present; a null list prints nothing extra.
            printTextLine("");

            List<TextLineRecord> infoLines = PrinterUtils.buildLines(commandRecord.headerMessages);

            for(TextLineRecord record: infoLines) {
                printFormattedLine(record);
            }

            printTextLine("");
        }

        for(TextLineRecord record: lines) {
            printFormattedLine(record);
        }

        if(commandRecord.footerMessages != null) {
            printTextLine("");

            List<TextLineRecord> infoLines = PrinterUtils.buildLines(commandRecord.footerMessages);

            for(TextLineRecord record: infoLines) {
                printFormattedLine(record);
            }

            printTextLine("");
        }

        // Closes the document opened after the seller's slip.
        if (fptr.endNonfiscalDocument() < 0) {
            checkError(fptr);
        }
    }

    @Override
    public ResponsePrintCheck printCorrectionCheck(CheckCorrectionCommandRecord commandRecord) throws ClientException {
        // This and the following overrides reject the request with a ClientException. Several of
        // these operations also have false flags in getSupportRecord.
        throw new ClientException("Данный принтер не поддерживает чеки коррекции");
    }

    @Override
    public boolean startShiftIfNeed(CheckPrinterCommandRecord commandRecord) throws ClientException {
        // Returns false without contacting the device, so no shift is ever opened through this
        // printer.
        return false;
    }

    @Override
    public ZReportRecord reportZ(CheckPrinterCommandRecord printerCommandRecord) throws ClientException {
        throw new ClientException("Данный принтер не поддерживает закрытие внутренней смены");
    }

    @Override
    public void reportX(CheckPrinterCommandRecord printerCommandRecord) throws ClientException {
        throw new ClientException("Данный принтер не поддерживает печать X-отчета");
    }

    @Override
    public ZReportRecord startShift(CashChangeRecord changeRecord) throws ClientException {
        throw new ClientException("Данный принтер не поддерживает открытие внутренней смены");
    }

    @Override
    public void cashIncome(CashChangeRecord cashChangeRecord) throws ClientException {
        throw new ClientException("Данный принтер не поддерживает операцию внесения наличных");
    }

    @Override
    public void cashOutcome(CashChangeRecord cashChangeRecord) throws ClientException {
        throw new ClientException("Данный принтер не поддерживает операцию изьятия наличных");
    }

    @Override
    public void reportByDepartment(CheckPrinterCommandRecord printerCommandRecord) throws ClientException {
        throw new ClientException("Данный принтер не поддерживает печать по департаментам");
    }

    @Override
    public void ofdTestReport(CheckPrinterCommandRecord printerCommandRecord) throws ClientException {
        throw new ClientException("Данный принтер не поддерживает тест связи с ОФД");
    }

    @Override
    public void copyLastDoc(CheckPrinterCommandRecord commandRecord) throws ClientException {
        throw new ClientException("Данный принтер не поддерживает запрос копии последнего чека");
    }

    @Override
    public void copyDocByDocNumber(ReportCommandRecord commandRecord) throws ClientException {
        throw new ClientException("Данный принтер не поддерживает печать копии чека по номеру");
    }

    @Override
    public ResponsePrintCheck getLastDocInfo() throws ClientException {
        // Null for the same reason as printCheck: no fiscal document exists to describe.
        return null;
    }
}
