/*
 * Hands every printing operation to a command queue instead of driving a device itself. Each call
 * serialises its argument to JSON and enqueues a QueueCommand tagged "EVOTOR" with an action name.
 * The queue's guid for the most recent command is kept, and getLastCommandGuid returns it.
 * Formatted text is flattened into strings carrying QR: and AC: prefixes, and the receipt and Z
 * report methods return null.
 */
package ru.raldenor.client.android.v3.checkprinter.device;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.raldenor.client.android.v3.checkprinter.record.CheckCommandRecord;
import ru.raldenor.client.android.v3.checkprinter.record.CheckPrinterCommandRecord;
import ru.raldenor.client.android.v3.checkprinter.record.CheckPrinterSupportRecord;
import ru.raldenor.client.android.v3.checkprinter.record.PrintRecord;
import ru.raldenor.client.android.v3.checkprinter.record.ResponsePrintCheck;
import ru.raldenor.client.android.v3.checkprinter.record.ZReportRecord;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.record.QueueCommand;
import ru.raldenor.client.android.v3.record.config.DeviceSettingsRecord;
import ru.raldenor.client.android.v3.record.print.TextLineAlign;
import ru.raldenor.client.android.v3.record.print.TextLineRecord;
import ru.raldenor.client.android.v3.record.print.TextLineType;
import ru.raldenor.client.android.v3.services.CommandQueue;
import ru.raldenor.client.android.v3.utils.Utils;

public class EvotorCheckPrinter extends AbstractCheckPrinter implements AsyncPrinter {

    /**
     * Type tag placed on every queued command; addCommand and sendLogFromDevice use it to look up
     * commands of this printer that are already queued.
     */
    public static final String EVOTOR_CHECK_PRINTER = "EVOTOR";

    /**
     * Guid returned by commandQueue.addCommand for the last command this instance enqueued; it is
     * null until the first call.
     */
    private String lastCommandGuid;

    public EvotorCheckPrinter(Context context, DeviceSettingsRecord settingsRecord, CommandQueue commandQueue) {
        super(context, settingsRecord, commandQueue);
    }

    @Override
    public CheckPrinterSupportRecord getSupportRecord() {
        CheckPrinterSupportRecord record = new CheckPrinterSupportRecord();
        record.openSession = false;
        record.cashIncome = false;
        record.cashOutcome = false;
        record.checkConnection = false;
        record.copyDocByNumber = false;
        record.copyLastDoc = false;
        record.checkCorrection = false;

        // Z report is supported here through the queued "reportZ" action.
        record.reportZ = true;
        record.reportX = false;
        record.lineWidth = 32;
        record.goodsMarking1 = true;
        return record;
    }

    @Override
    public String getLastCommandGuid() {
        return lastCommandGuid;
    }

    @Override
    protected String addCommand(String action, Object parameters) throws ClientException {
        QueueCommand prevCommand = commandQueue.getCommandByType(EVOTOR_CHECK_PRINTER);
        // A pending command other than log sending only produces a warning; the new command is
        // still enqueued.
        if (prevCommand != null && !"sendLogToServer".equals(prevCommand.action)) {
            logger.warn("Уже запущена другая команда");
        }
        QueueCommand command = new QueueCommand();
        command.action = action;
        command.type = EVOTOR_CHECK_PRINTER;
        // A null parameters object gives a null request, which happens for "sendLogToServer".
        command.request = parameters != null ? Utils.objToJSON(parameters) : null;
        lastCommandGuid = commandQueue.addCommand(command);
        return lastCommandGuid;
    }

    @Override
    public ZReportRecord reportZ(CheckPrinterCommandRecord commandRecord) throws ClientException {
        addCommand("reportZ", commandRecord);
        return null;
    }

    @Override
    public void printPredCheck(CheckCommandRecord check) throws ClientException {
        addCommand("printPreCheck", check);
    }

    @Override
    public ResponsePrintCheck printCheck(CheckCommandRecord check, List<String> skipWarn) throws ClientException {
        addCommand("printFiscalCheck", check);
        return null;
    }

    @Override
    public ResponsePrintCheck printReturnCheck(CheckCommandRecord check, List<String> skipWarn) throws ClientException {
        addCommand("printReturnFiscalCheck", check);
        return null;
    }

    @Override
    public void printText(PrintRecord record) throws ClientException {
        addCommand("printText", record);
    }

    @Override
    public void printFormattedText(List<TextLineRecord> lineList) throws ClientException {
        PrintRecord record = new PrintRecord();
        record.lineList = new ArrayList<>();
        // Each line becomes a prefixed string: a QR type takes precedence and gets "QR:", and only
        // CENTER alignment gets "AC:". Size, weight and other alignments are not carried over.
        for (TextLineRecord line : lineList) {
            String text = line.text;
            if (TextLineType.QR.equals(line.type)) {
                text = "QR:" + text;
            } else if (TextLineAlign.CENTER.equals(line.align)) {
                text = "AC:" + text;
            }
            record.lineList.add(text);
        }
        addCommand("printText", record);
    }

    public void sendLogFromDevice() throws ClientException {
        // Unlike addCommand, which only warns, log sending is skipped entirely while any EVOTOR
        // command is queued.
        if (commandQueue.hasCommandByType(EvotorCheckPrinter.EVOTOR_CHECK_PRINTER)) {
            // что-то уже выполняется
            return;
        }
        addCommand("sendLogToServer", null);
    }
}
