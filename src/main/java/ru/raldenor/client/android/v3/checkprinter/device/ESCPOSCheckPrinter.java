/*
 * Prints receipts and free text straight to a printer through ESC/POS by building lists of
 * TextLineRecord and passing each list, with the device settings, to a new ESCPOSWrapper. The
 * constructor works out the characters per line from the "lineWidth" and "scale" config keys. That
 * width is used by PrinterUtils.buildTextCheck for the receipt layout and is also reported in the
 * support record. Sale, return, pre-check and the connection test all go through the private
 * printCheck, which differs only in its header text. The fiscal-style methods print and return
 * null.
 */
package ru.raldenor.client.android.v3.checkprinter.device;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.raldenor.client.android.v3.checkprinter.record.CheckCommandRecord;
import ru.raldenor.client.android.v3.checkprinter.record.CheckItemRecord;
import ru.raldenor.client.android.v3.checkprinter.record.CheckPersonRecord;
import ru.raldenor.client.android.v3.checkprinter.record.CheckPrinterSupportRecord;
import ru.raldenor.client.android.v3.checkprinter.record.PrintRecord;
import ru.raldenor.client.android.v3.checkprinter.record.ResponsePrintCheck;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.record.config.DevicePortType;
import ru.raldenor.client.android.v3.record.config.DeviceSettingsRecord;
import ru.raldenor.client.android.v3.record.print.TextLineRecord;
import ru.raldenor.client.android.v3.services.CommandQueue;
import ru.raldenor.client.android.v3.utils.ESCPOSWrapper;
import ru.raldenor.client.android.v3.utils.StringUtils;

/**
 * Печать напрямую на принтер используя ESC/POS команды.
 */
public class ESCPOSCheckPrinter extends AbstractCheckPrinter {

    /**
     * Characters per printed line after scale adjustment; it is set once in the constructor and
     * read by getSupportRecord and printCheck.
     */
    private Integer lineWidth;

    public ESCPOSCheckPrinter(Context context, DeviceSettingsRecord settingsRecord, CommandQueue commandQueue) {
        super(context, settingsRecord, commandQueue);
        // A missing key also falls into the catch, because Integer.parseInt(null) throws
        // NumberFormatException, so the width defaults to 32.
        String size = settingsRecord.config.get("lineWidth");
        try {
            lineWidth = Integer.parseInt(size);
        } catch (NumberFormatException e) {
            logger.info(e.getMessage(), e);
            lineWidth = 32;
        }
        String scaleStr = settingsRecord.config.get("scale");
        // No "scale" key means scale 1, which keeps the configured width unchanged.
        Integer scale = scaleStr != null ? Integer.parseInt(scaleStr) : 1;
        if (scale == 2) {
            // Integer division happens before the multiply: a width of 48 at scale 2 gives 48/3*2
            // = 32, and a width of 32 gives 10*2 = 20.
            lineWidth = lineWidth / 3 * 2;
        } else if (scale == 3) {
            // At scale 3 the width is halved, for example 48 becomes 24.
            lineWidth = lineWidth / 2;
        }
    }

    @Override
    public CheckPrinterSupportRecord getSupportRecord() {
        CheckPrinterSupportRecord record = new CheckPrinterSupportRecord();
        record.openSession = false;
        record.cashIncome = false;
        record.cashOutcome = false;
        record.checkConnection = true;
        record.reportX = false;
        record.reportZ = false;
        record.copyLastDoc = false;
        record.copyDocByNumber = false;
        record.copyDocByPayPrint = true;
        record.checkCorrection = false;
        record.lineWidth = 32;
        // The reported width is the scale-adjusted value from the constructor, which replaces the
        // 32 set on the line above.
        record.lineWidth = lineWidth;
        return record;

    }

    @Override
    public void loadDeviceInfo(DeviceSettingsRecord settingsRecord) throws ClientException {
        // Only a USB device with no printServiceName gets a name from the wrapper, and the name is
        // written back into the passed settings' config.
        if (DevicePortType.USB.equals(settingsRecord.portType) && StringUtils.isEmpty(settingsRecord.config.get("printServiceName"))) {
            ESCPOSWrapper wrapper = new ESCPOSWrapper();
            String serviceName = wrapper.getPrinterNameIfEmpty();
            settingsRecord.config.put("printServiceName", serviceName);
        }
    }

    @Override
    public void printText(PrintRecord record) throws ClientException {
        // Each string is wrapped as a plain default line with no prefix parsing, unlike
        // PrinterUtils.buildLines.
        List<TextLineRecord> lines = new ArrayList<>();
        for (String line : record.lineList) {
            lines.add(new TextLineRecord(line));
        }
        new ESCPOSWrapper().printLines(lines, settingsRecord);
    }

    @Override
    public void checkConnection() throws ClientException {
        // Prints a sample sale with one guest and one item at 33.0 x 2, which totals 66.00; the
        // cash of 100.0 then yields change of 34.00.
        CheckCommandRecord check = new CheckCommandRecord();
        check.userFIO = "Фамилия И.О.";
        check.personList = new ArrayList<>();
        CheckItemRecord item = new CheckItemRecord();
        item.name = "Позиция 1";
        item.priceWithDiscount = 33.0;
        item.quantity = 2.0;
        CheckPersonRecord person = new CheckPersonRecord();
        person.name = "Гость 1";
        person.comment = "пример комментария";
        person.itemList = Arrays.asList(item);
        check.personList.add(person);
        check.paymentMoneyValue = 100.0;
        printCheck("ТЕСТ ПОДКЛЮЧЕНИЯ", check);
    }

    @Override
    public void printPredCheck(CheckCommandRecord check) throws ClientException {
        printCheck("СЧЕТ (ПРЕДЧЕК)", check);
    }

    @Override
    public ResponsePrintCheck printCheck(CheckCommandRecord check, List<String> skipWarn) throws ClientException {
        printCheck("ПРОДАЖА", check);
        return null;
    }

    @Override
    public ResponsePrintCheck printReturnCheck(CheckCommandRecord check, List<String> skipWarn) throws ClientException {
        printCheck("ВОЗВРАТ", check);
        return null;
    }

    /**
     * The seller's pinpad slip is printed as a separate job first. The customer pinpad slip,
     * header messages, receipt body and footer messages then go out together in a second job.
     */
    private void printCheck(String headerStr, CheckCommandRecord check) throws ClientException {
        if (check.pinpadResultSeller != null && check.pinpadResultSeller.size() > 0) {
            List<TextLineRecord> pinpadLines = new ArrayList<>();
            for (String line : check.pinpadResultSeller) {
                pinpadLines.add(new TextLineRecord(line));
            }
            new ESCPOSWrapper().printLines(pinpadLines, settingsRecord);
        }
        List<TextLineRecord> lines = new ArrayList<>();
        if (check.pinpadResult != null && check.pinpadResult.size() > 0) {
            // The customer pinpad slip is set off by blank lines before and after it, and it is
            // skipped when null or empty.
            lines.add(new TextLineRecord(""));
            for (String line : check.pinpadResult) {
                lines.add(new TextLineRecord(line));
            }
            lines.add(new TextLineRecord(""));
        }

        if (check.headerMessages != null && check.headerMessages.size() > 0) {
            // Header and footer messages go through buildLines, so their QR:, AC: and DC: prefixes
            // turn into QR code, centred or double-size lines.
            List<TextLineRecord> messageLines = PrinterUtils.buildLines(check.headerMessages);
            lines.addAll(messageLines);
            lines.add(new TextLineRecord(""));
        }
        List<TextLineRecord> checkLines = PrinterUtils.buildTextCheck(check, headerStr, lineWidth);
        lines.addAll(checkLines);

        if (check.footerMessages != null && check.footerMessages.size() > 0) {
            lines.add(new TextLineRecord(""));
            List<TextLineRecord> messageLines = PrinterUtils.buildLines(check.footerMessages);
            lines.addAll(messageLines);
        }

        // A blank line always ends the job, even when no footer is present.
        lines.add(new TextLineRecord(""));
        new ESCPOSWrapper().printLines(lines, settingsRecord);
    }

    @Override
    public void printFormattedText(List<TextLineRecord> lineList) throws ClientException {
        new ESCPOSWrapper().printLines(lineList, settingsRecord);
    }

}
