/*
 * Handles the pinpad/pay action. It parses the request data as a PinpadPayRecord, starts the
 * payment through the pinpad's pay method, and returns a Result built with true, with
 * commandCompleted false and the guid from pay.
 */
package ru.raldenor.client.android.v3.pinpad.actions;

import java.io.IOException;

import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.pinpad.device.AbstractPinpad;
import ru.raldenor.client.android.v3.pinpad.record.PinpadPayRecord;
import ru.raldenor.client.android.v3.record.ActionRecord;
import ru.raldenor.client.android.v3.record.Result;
import ru.raldenor.client.android.v3.utils.Utils;

public class PinpadPayAction extends AbstractPinpadAction {

    @Override
    public Result processAction(AbstractPinpad pinpad, ActionRecord request) throws ClientException, IOException {
        // Nothing is caught here, so a bad payload aborts before pay is called.
        PinpadPayRecord parameters = Utils.parseMessage(request.data, PinpadPayRecord.class);

        Result result = new Result(true);
        result.commandCompleted = false;
        result.commandGuid = pinpad.pay(parameters);

        return result;
    }

    @Override
    public String getActionName() {
        return "pinpad/pay";
    }
}
