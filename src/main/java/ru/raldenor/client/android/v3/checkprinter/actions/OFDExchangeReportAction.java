/*
 * Runs an OFD exchange report on a check printer from an action record and retries once after
 * certain device error codes. processAction parses the record data into a ReportCommandRecord and
 * calls doProcessAction, which opens a shift if needed, sends the report and saves the printer's
 * last document number. If that first attempt throws a ClientException, the catch block chooses a
 * recovery call by printer class and error code, then repeats doProcessAction a single time
 * outside the try, so a second failure reaches the caller.
 */
package ru.raldenor.client.android.v3.checkprinter.actions;

import java.io.IOException;

import ru.raldenor.client.android.v3.checkprinter.device.AbstractCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AtolCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AtolServiceCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.record.ReportCommandRecord;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.record.ActionRecord;
import ru.raldenor.client.android.v3.record.Result;
import ru.raldenor.client.android.v3.services.ConfigService;
import ru.raldenor.client.android.v3.utils.Utils;

public class OFDExchangeReportAction extends AbstractCheckPrinterAction {
    public OFDExchangeReportAction(ConfigService configService) {
        super(configService);
    }

    @Override
    public Result processAction(final AbstractCheckPrinter checkPrinter, final ActionRecord record) throws ClientException, IOException {
        // Parsing happens before the try, so a payload that fails to parse is not followed by any
        // reconnect or retry.
        final ReportCommandRecord reportCommandRecord = Utils.parseMessage(record.data, ReportCommandRecord.class);
        try {
            return doProcessAction(checkPrinter, reportCommandRecord);
        } catch (final ClientException clientException) {
            // Codes 1, 2, 81, 177 and 175 are handled for both Atol printer classes; a null code
            // skips every branch and falls through to the rethrow.
            if (checkPrinter instanceof AtolCheckPrinter || checkPrinter instanceof AtolServiceCheckPrinter) {
                if (clientException.getCode() != null && clientException.getCode().equals("1")) {
                    logger.error("Ошибка: соединение не установнено, пробуем переподключиться и пробить чек");
                    checkPrinter.reConnect();
                    // The retry is not guarded, so if it throws again that exception leaves
                    // processAction and no third attempt is made; the same holds if reConnect
                    // itself throws.
                    return doProcessAction(checkPrinter, reportCommandRecord);
                }
                if (clientException.getCode() != null && clientException.getCode().equals("2")) {
                    logger.error("Ошибка: нет связи, пробуем переподключиться и пробить чек");
                    checkPrinter.reConnect();
                    return doProcessAction(checkPrinter, reportCommandRecord);
                }
                if (clientException.getCode() != null && (clientException.getCode().equals("81") || clientException.getCode().equals("177") || clientException.getCode().equals("175"))) {
                    logger.error("Ошибка: Чек закрыт (код:81), пробуем допечатать");
                    checkPrinter.continuePrinting();
                    return doProcessAction(checkPrinter, reportCommandRecord);
                }
            }
            // Code 82 is recovered only on AtolCheckPrinter, the class the cast to cancelCheck
            // relies on; an AtolServiceCheckPrinter reporting 82 is rethrown.
            if (checkPrinter instanceof AtolCheckPrinter) {
                if (clientException.getCode() != null && clientException.getCode().equals("82")) {
                    logger.error("Ошибка: Чек открыт (код:81), пробуем отменить");
                    ((AtolCheckPrinter) checkPrinter).cancelCheck("Ошибка печати чека");
                    return doProcessAction(checkPrinter, reportCommandRecord);
                }
            }
            // Any other combination, e.g. code "5" on an Atol printer or any code on another
            // printer class, rethrows the original exception unchanged.
            throw clientException;
        }
    }

    private Result doProcessAction(final AbstractCheckPrinter checkPrinter,
                                   final ReportCommandRecord reportCommandRecord) throws ClientException {
        // startShiftIfNeed runs before the report, and the last document number is saved only
        // after ofdExchangeReport returns without throwing.
        startShiftIfNeed(checkPrinter, reportCommandRecord);
        checkPrinter.ofdExchangeReport(reportCommandRecord);
        saveLastDocNumFromPrinter(checkPrinter);
        return new Result(true);
    }

    @Override
    public String getActionName() {
        return "checkprinter/ofdExchangeReport";
    }
}
