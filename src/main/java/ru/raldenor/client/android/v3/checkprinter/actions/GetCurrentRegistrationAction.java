/*
 * Handles the checkprinter/getCurrentRegistration action by reading the printer's current
 * registration and returning it as the data of a successful Result. The action data is not used.
 * For the two Atol printer classes, a ClientException with a matched code gets one recovery step
 * (reconnecting, continuing printing or cancelling the open check) and a single repeat of the
 * read. Any other error is rethrown.
 */
package ru.raldenor.client.android.v3.checkprinter.actions;

import java.io.IOException;

import ru.raldenor.client.android.v3.checkprinter.device.AbstractCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AtolCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AtolServiceCheckPrinter;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.record.ActionRecord;
import ru.raldenor.client.android.v3.record.Result;
import ru.raldenor.client.android.v3.services.ConfigService;

public class GetCurrentRegistrationAction extends AbstractCheckPrinterAction {
	public GetCurrentRegistrationAction(ConfigService configService) {
		super(configService);
	}

	@Override
	public Result processAction(AbstractCheckPrinter checkPrinter, ActionRecord action) throws ClientException, IOException {
		try {
			return doProcessAction(checkPrinter);
		} catch (ClientException e) {
            // Recovery is keyed on e.getCode(), so a null code skips every branch and the
            // exception is rethrown. Each branch retries once, with no catch around the retry.
            if(checkPrinter instanceof AtolCheckPrinter || checkPrinter instanceof AtolServiceCheckPrinter) {
                //проверка на ошибку соединения
                if(e.getCode() != null && e.getCode().equals("1")) {
                    logger.error("Ошибка: соединение не установнено, пробуем переподключиться и пробить чек");
                    checkPrinter.reConnect();
                    return doProcessAction(checkPrinter);
                }

                //проверка на ошибку соединения
                if(e.getCode() != null && e.getCode().equals("2")) {
                    logger.error("Ошибка: нет связи, пробуем переподключиться и пробить чек");
                    checkPrinter.reConnect();
                    return doProcessAction(checkPrinter);
                }

                //проверка на ошибку закрыт чек
                if(e.getCode() != null && (e.getCode().equals("81") || e.getCode().equals("177") || e.getCode().equals("175"))) {
                    logger.error("Ошибка: Чек закрыт (код:81), пробуем допечатать");
                    checkPrinter.continuePrinting();
                    return doProcessAction(checkPrinter);
                }
            }
            //проверка на ошибку открыт чек
            if(checkPrinter instanceof AtolCheckPrinter) {
                if (e.getCode() != null && e.getCode().equals("82")) {
                    logger.error("Ошибка: Чек открыт (код:81), пробуем отменить");
                    ((AtolCheckPrinter)checkPrinter).cancelCheck("Ошибка печати чека");
                    return doProcessAction(checkPrinter);
                }
            }

            throw e;
		}
	}

	/**
	 * The registration value goes into result.data exactly as the printer returns it, with no
	 * check for null.
	 */
	private Result doProcessAction(AbstractCheckPrinter checkPrinter) throws ClientException {
		final Result result = new Result(true);
		result.data = checkPrinter.getCurrentRegistration();
		return result;
	}

	@Override
	public String getActionName() {
		return "checkprinter/getCurrentRegistration";
	}

}
