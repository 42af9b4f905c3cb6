/*
 * Handles the cash-outcome request: parses the action data into a CashChangeRecord, starts a shift
 * if the printer needs one, then records the withdrawal on the printer. Its recovery mirrors the
 * income action: for the two Atol printer classes, certain ClientException codes get one recovery
 * step and a single retry, and anything else is rethrown.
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

public class CashOutcomeAction extends AbstractCheckPrinterAction {

    public CashOutcomeAction(ConfigService configService) {
        super(configService);
    }

    @Override
    public Result processAction(AbstractCheckPrinter checkPrinter, ActionRecord actionRecord)
            throws ClientException, IOException {
        // Parsed before the try, so a parse failure is not retried.
        CashChangeRecord cashChangeRecord = Utils.parseMessage(actionRecord.data, CashChangeRecord.class);
        try {
            return doProcessAction(checkPrinter, cashChangeRecord);
        } catch (ClientException e) {
            // Only these two printer classes get recovery; a second failure inside the catch
            // propagates without further retries.
            if (checkPrinter instanceof AtolCheckPrinter || checkPrinter instanceof AtolServiceCheckPrinter) {
                // Codes "1" and "2" both reconnect and repeat the full action once.
                if (e.getCode() != null && e.getCode().equals("1")) {
                    logger.error("Ошибка: соединение не установнено, пробуем переподключиться и пробить чек");
                    checkPrinter.reConnect();
                    return doProcessAction(checkPrinter, cashChangeRecord);
                } else if (e.getCode() != null && e.getCode().equals("2")) {
                    logger.error("Ошибка: нет связи, пробуем переподключиться и пробить чек");
                    checkPrinter.reConnect();
                    return doProcessAction(checkPrinter, cashChangeRecord);
                } else if (e.getCode() != null && (e.getCode().equals("81") || e.getCode().equals("177") || e.getCode().equals("175"))) {
                    logger.error("Ошибка: Чек закрыт (код:81), пробуем допечатать");
                    checkPrinter.continuePrinting();
                    return doProcessAction(checkPrinter, cashChangeRecord);
                }
            }
            // Code "82" gets a cancelCheck and a retry only on AtolCheckPrinter;
            // AtolServiceCheckPrinter falls through to the rethrow.
            if ((checkPrinter instanceof AtolCheckPrinter) && e.getCode() != null && e.getCode().equals("82")) {
                logger.error("Ошибка: Чек открыт (код:81), пробуем отменить");
                ((AtolCheckPrinter)checkPrinter).cancelCheck("Ошибка печати чека");
                return doProcessAction(checkPrinter, cashChangeRecord);
            }
            // Any other case, including a null code, rethrows the caught exception.
            throw e;
        }
    }

    /**
     * Each attempt repeats the shift check before cashOutcome; success yields Result(true) with no
     * data.
     */
    private Result doProcessAction(AbstractCheckPrinter checkPrinter, CashChangeRecord cashChangeRecord)
            throws ClientException {
        startShiftIfNeed(checkPrinter, cashChangeRecord);
        checkPrinter.cashOutcome(cashChangeRecord);
        return new Result(true);
    }

    @Override
    public String getActionName() {
        return "checkprinter/cashOutcome";
    }
}
