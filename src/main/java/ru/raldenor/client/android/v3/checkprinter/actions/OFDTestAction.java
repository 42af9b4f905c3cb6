/*
 * Sends an OFD test report to a check printer and retries once after certain device error codes.
 * processAction parses the record data into a ReportCommandRecord and passes it to
 * doProcessAction, which only calls ofdTestReport, with no shift handling and no saving of the
 * document number. A ClientException from the first attempt goes through the catch block, which
 * picks reconnect, continue printing or cancel by printer class and code and then calls
 * doProcessAction once more outside the try.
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

public class OFDTestAction extends AbstractCheckPrinterAction {
    public OFDTestAction(ConfigService configService) {
        super(configService);
    }

    @Override
    public Result processAction(final AbstractCheckPrinter checkPrinter, final ActionRecord record) throws ClientException, IOException {
        // A parse failure is thrown before the try and so never triggers the recovery branches
        // below.
        final ReportCommandRecord reportCommandRecord = Utils.parseMessage(record.data, ReportCommandRecord.class);
        try {
            return doProcessAction(checkPrinter, reportCommandRecord);
        } catch (final ClientException clientException) {
            // Both Atol printer classes share these three branches; a ClientException with a null
            // code matches none of them.
            if (checkPrinter instanceof AtolCheckPrinter || checkPrinter instanceof AtolServiceCheckPrinter) {
                if (clientException.getCode() != null && clientException.getCode().equals("1")) {
                    logger.error("Ошибка: соединение не установнено, пробуем переподключиться и пробить чек");
                    checkPrinter.reConnect();
                    // This second call has no catch, so its failure propagates directly and the
                    // action makes at most two attempts.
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
            // Only AtolCheckPrinter exposes cancelCheck here, so code 82 from an
            // AtolServiceCheckPrinter ends up rethrown.
            if (checkPrinter instanceof AtolCheckPrinter) {
                if (clientException.getCode() != null && clientException.getCode().equals("82")) {
                    logger.error("Ошибка: Чек открыт (код:81), пробуем отменить");
                    ((AtolCheckPrinter) checkPrinter).cancelCheck("Ошибка печати чека");
                    return doProcessAction(checkPrinter, reportCommandRecord);
                }
            }
            // Reached for a null code, an unmatched code or a non-Atol printer.
            throw clientException;
        }
    }

    /**
     * Unlike the exchange report action, no shift is opened and no document number is stored
     * around the test report.
     */
    private Result doProcessAction(final AbstractCheckPrinter checkPrinter,
                                   final ReportCommandRecord reportCommandRecord) throws ClientException {
        checkPrinter.ofdTestReport(reportCommandRecord);
        return new Result(true);
    }

    @Override
    public String getActionName() {
        return "checkprinter/ofdTest";
    }
}
