/*
 * Handles the checkprinter/getCheckData action. The action data is parsed into a
 * CheckPrinterCheckDataFilter and passed to the printer's getCheckData, and whatever that returns
 * is sent back as the data of a successful Result. A ClientException from either Atol printer
 * class triggers a code-specific recovery (reconnect, continue printing, or cancel for
 * AtolCheckPrinter) and one more attempt. All other failures are rethrown.
 */
package ru.raldenor.client.android.v3.checkprinter.actions;

import java.io.IOException;

import ru.raldenor.client.android.v3.checkprinter.device.AbstractCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AtolCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AtolServiceCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.record.CheckPrinterCheckDataFilter;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.record.ActionRecord;
import ru.raldenor.client.android.v3.record.Result;
import ru.raldenor.client.android.v3.services.ConfigService;
import ru.raldenor.client.android.v3.utils.Utils;

public class GetCheckDataAction extends AbstractCheckPrinterAction {
    public GetCheckDataAction(ConfigService configService) {
        super(configService);
    }

    @Override
    public Result processAction(AbstractCheckPrinter checkPrinter, ActionRecord action) throws ClientException, IOException {
        try {
            return doProcessAction(checkPrinter, action);
        } catch (ClientException e) {
            // No catch wraps the retries, so at most two attempts are made and the second failure
            // propagates.
            if(checkPrinter instanceof AtolCheckPrinter || checkPrinter instanceof AtolServiceCheckPrinter) {
                //проверка на ошибку соединения
                if(e.getCode() != null && e.getCode().equals("1")) {
                    logger.error("Ошибка: соединение не установнено, пробуем переподключиться и пробить чек");
                    checkPrinter.reConnect();
                    return doProcessAction(checkPrinter, action);
                }

                //проверка на ошибку соединения
                if(e.getCode() != null && e.getCode().equals("2")) {
                    logger.error("Ошибка: нет связи, пробуем переподключиться и пробить чек");
                    checkPrinter.reConnect();
                    return doProcessAction(checkPrinter, action);
                }

                //проверка на ошибку закрыт чек
                if(e.getCode() != null && (e.getCode().equals("81") || e.getCode().equals("177") || e.getCode().equals("175"))) {
                    logger.error("Ошибка: Чек закрыт (код:81), пробуем допечатать");
                    checkPrinter.continuePrinting();
                    return doProcessAction(checkPrinter, action);
                }
            }
            //проверка на ошибку открыт чек
            if(checkPrinter instanceof AtolCheckPrinter) {
                if (e.getCode() != null && e.getCode().equals("82")) {
                    logger.error("Ошибка: Чек открыт (код:81), пробуем отменить");
                    ((AtolCheckPrinter)checkPrinter).cancelCheck("Ошибка печати чека");
                    return doProcessAction(checkPrinter, action);
                }
            }

            throw e;
        }
    }

    /**
     * Unlike the close and copy actions, parsing happens here. Every retry therefore parses
     * action.data again, and anything parseMessage throws falls inside the try in processAction.
     */
    private Result doProcessAction(AbstractCheckPrinter checkPrinter, ActionRecord action) throws ClientException, IOException {
        final CheckPrinterCheckDataFilter filter = Utils.parseMessage(action.data, CheckPrinterCheckDataFilter.class);
        final Result result = new Result(true);
        // The filter decides what getCheckData returns, and that value is handed to the caller as
        // result.data without change.
        result.data = checkPrinter.getCheckData(filter);
        return result;
    }

    @Override
    public String getActionName() {
        return "checkprinter/getCheckData";
    }
}
