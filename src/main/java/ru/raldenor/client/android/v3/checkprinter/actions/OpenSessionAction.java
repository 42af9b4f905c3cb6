/*
 * Opens a shift on a check printer from a cash change record and retries once after certain device
 * error codes. processAction parses the record data into a CashChangeRecord and calls
 * doProcessAction, which starts the shift, puts its return value into the result data and saves
 * the printer's last document number. When the first attempt throws a ClientException, the catch
 * block picks a recovery call by printer class and error code and calls doProcessAction once more
 * outside the try.
 */
package ru.raldenor.client.android.v3.checkprinter.actions;

import java.io.IOException;

import ru.raldenor.client.android.v3.checkprinter.device.AbstractCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AtolCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AtolServiceCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.record.CashChangeRecord;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.record.ActionRecord;
import ru.raldenor.client.android.v3.record.Result;
import ru.raldenor.client.android.v3.services.ConfigService;
import ru.raldenor.client.android.v3.utils.Utils;

public class OpenSessionAction extends AbstractCheckPrinterAction
{
    public OpenSessionAction(ConfigService configService)
    {
        super(configService);
    }

    @Override
    public Result processAction(final AbstractCheckPrinter checkPrinter, final ActionRecord record) throws ClientException, IOException
    {
        // Parsed before the try, so a parse failure is never retried.
        final CashChangeRecord cashChangeRecord = Utils.parseMessage(record.data, CashChangeRecord.class);
        try {
            return doProcessAction(checkPrinter, cashChangeRecord);
        } catch (final ClientException clientException){
            // Shared by both Atol printer classes: codes 1 and 2 reconnect, codes 81, 177 and 175
            // continue printing; a null code skips all of them.
            if(checkPrinter instanceof AtolCheckPrinter || checkPrinter instanceof AtolServiceCheckPrinter) {
                if (clientException.getCode() != null && clientException.getCode().equals("1")) {
                    logger.error("Ошибка: соединение не установнено, пробуем переподключиться и пробить чек");
                    checkPrinter.reConnect();
                    // The retry is outside the try, so if it throws again that exception reaches
                    // the caller with no further attempt.
                    return doProcessAction(checkPrinter, cashChangeRecord);
                }
                if (clientException.getCode() != null && clientException.getCode().equals("2")) {
                    logger.error("Ошибка: нет связи, пробуем переподключиться и пробить чек");
                    checkPrinter.reConnect();
                    return doProcessAction(checkPrinter, cashChangeRecord);
                }
                if (clientException.getCode() != null && (clientException.getCode().equals("81") || clientException.getCode().equals("177") || clientException.getCode().equals("175"))) {
                    logger.error("Ошибка: Чек закрыт (код:81), пробуем допечатать");
                    checkPrinter.continuePrinting();
                    return doProcessAction(checkPrinter, cashChangeRecord);
                }
            }
            // Only AtolCheckPrinter gets the cancel-and-retry path for code 82; the same code from
            // an AtolServiceCheckPrinter is rethrown.
            if(checkPrinter instanceof AtolCheckPrinter) {
                if (clientException.getCode() != null && clientException.getCode().equals("82")) {
                    logger.error("Ошибка: Чек открыт (код:81), пробуем отменить");
                    ((AtolCheckPrinter) checkPrinter).cancelCheck("Ошибка печати чека");
                    return doProcessAction(checkPrinter, cashChangeRecord);
                }
            }
            // Rethrows the original exception when no branch applies, for example on a non-Atol
            // printer.
            throw clientException;
        }
    }

    private Result doProcessAction(final AbstractCheckPrinter checkPrinter,
                                   final CashChangeRecord cashChangeRecord) throws ClientException
    {
        final Result result = new Result(true);
        // The result carries whatever startShift returns; if startShift throws, the result is
        // dropped and no document number is saved.
        result.data = checkPrinter.startShift(cashChangeRecord);
		// Runs only after startShift has succeeded, so the saved number reflects the shift
		// opening.
		saveLastDocNumFromPrinter(checkPrinter);
        return result;
    }

    @Override
    public String getActionName()
    {
        return "checkprinter/openSession";
    }
}
