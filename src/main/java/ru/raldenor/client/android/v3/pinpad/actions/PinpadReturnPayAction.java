/*
 * Handles the pinpad/returnpay action. It reads a PinpadPayRecord from the request data, hands it
 * to returnPay, and answers with a Result built with true, marked not completed, carrying the guid
 * that returnPay produced.
 */
package ru.raldenor.client.android.v3.pinpad.actions;

import java.io.IOException;

import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.pinpad.device.AbstractPinpad;
import ru.raldenor.client.android.v3.pinpad.record.PinpadPayRecord;
import ru.raldenor.client.android.v3.record.ActionRecord;
import ru.raldenor.client.android.v3.record.Result;
import ru.raldenor.client.android.v3.utils.Utils;

public class PinpadReturnPayAction extends AbstractPinpadAction {

    @Override
    public Result processAction(AbstractPinpad pinpad, ActionRecord request) throws ClientException, IOException {
        // Shares the payment record type with pay and cancelpay, and a parse failure propagates
        // from here.
        PinpadPayRecord parameters = Utils.parseMessage(request.data, PinpadPayRecord.class);

        Result result = new Result(true);
        result.commandCompleted = false;
        result.commandGuid = pinpad.returnPay(parameters);

        return result;
    }

    @Override
    public String getActionName() {
        return "pinpad/returnpay";
    }
}
