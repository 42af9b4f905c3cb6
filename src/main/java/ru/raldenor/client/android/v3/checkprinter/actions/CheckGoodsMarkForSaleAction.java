/*
 * Checks a goods marking code for sale on the printer and returns the printer's CheckMarkResponse
 * as the Result data. The request is parsed from the action data, a shift is started if needed,
 * and for the two Atol printer classes certain ClientException codes trigger one recovery step and
 * a single retry. Other failures, and a failure on the retry, reach the caller.
 */
package ru.raldenor.client.android.v3.checkprinter.actions;

import java.io.IOException;

import ru.raldenor.client.android.v3.checkprinter.device.AbstractCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AtolCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AtolServiceCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.record.CheckMarkRequest;
import ru.raldenor.client.android.v3.checkprinter.record.CheckMarkResponse;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.record.ActionRecord;
import ru.raldenor.client.android.v3.record.Result;
import ru.raldenor.client.android.v3.services.ConfigService;
import ru.raldenor.client.android.v3.utils.Utils;

public class CheckGoodsMarkForSaleAction extends AbstractCheckPrinterAction {
    public CheckGoodsMarkForSaleAction(ConfigService configService) {
        super(configService);
    }

    @Override
    public Result processAction(AbstractCheckPrinter checkPrinter, ActionRecord actionRecord)
            throws ClientException, IOException {

        // Parsed outside the try, so a malformed request is never retried.
        CheckMarkRequest markRequest = Utils.parseMessage(actionRecord.data, CheckMarkRequest.class);
        try {
            return doProcessAction(checkPrinter, markRequest);
        } catch (ClientException e) {
            // Recovery is limited to AtolCheckPrinter and AtolServiceCheckPrinter; since each
            // retry runs in the catch, it happens at most once.
            if (checkPrinter instanceof AtolCheckPrinter || checkPrinter instanceof AtolServiceCheckPrinter) {
                // Codes "1" and "2" reconnect and then repeat the shift check and mark check.
                if (e.getCode() != null && e.getCode().equals("1")) {
                    logger.error("Ошибка: соединение не установнено, пробуем переподключиться и пробить чек");
                    checkPrinter.reConnect();
                    return doProcessAction(checkPrinter, markRequest);
                } else if (e.getCode() != null && e.getCode().equals("2")) {
                    logger.error("Ошибка: нет связи, пробуем переподключиться и пробить чек");
                    checkPrinter.reConnect();
                    return doProcessAction(checkPrinter, markRequest);
                } else if (e.getCode() != null && (e.getCode().equals("81") || e.getCode().equals("177") || e.getCode().equals("175"))) {
                    logger.error("Ошибка: Чек закрыт (код:81), пробуем допечатать");
                    checkPrinter.continuePrinting();
                    return doProcessAction(checkPrinter, markRequest);
                }
            }
            // Code "82" is recovered only on AtolCheckPrinter, by cancelCheck with a reason text
            // followed by one retry.
            if ((checkPrinter instanceof AtolCheckPrinter) && e.getCode() != null && e.getCode().equals("82")) {
                logger.error("Ошибка: Чек открыт (код:81), пробуем отменить");
                ((AtolCheckPrinter)checkPrinter).cancelCheck("Ошибка печати чека");
                return doProcessAction(checkPrinter, markRequest);
            }
            // Everything else, including a null code, rethrows the original exception.
            throw e;
        }
    }

    /**
     * Unlike the cash actions, the Result carries the printer's response as data, so the caller
     * receives whatever checkGoodsMarkForSale returned.
     */
    private Result doProcessAction(AbstractCheckPrinter checkPrinter, CheckMarkRequest markRequest)
            throws ClientException {
        startShiftIfNeed(checkPrinter, markRequest);
        CheckMarkResponse response = checkPrinter.checkGoodsMarkForSale(markRequest);
        Result result = new Result(true);
        result.data = response;
        return result;
    }

    @Override
    public String getActionName() {
        return "checkprinter/checkGoodsMarkForSale";
    }
}
