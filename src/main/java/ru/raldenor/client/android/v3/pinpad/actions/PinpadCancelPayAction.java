/*
 * Handles the pinpad/cancelpay action. It parses the request data as a PinpadPayRecord and passes
 * it to the pinpad's cancelPay. The reply is a Result built with true, with commandCompleted set
 * to false and the string returned by cancelPay stored as commandGuid.
 */
package ru.raldenor.client.android.v3.pinpad.actions;

import java.io.IOException;

import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.pinpad.device.AbstractPinpad;
import ru.raldenor.client.android.v3.pinpad.record.PinpadPayRecord;
import ru.raldenor.client.android.v3.record.ActionRecord;
import ru.raldenor.client.android.v3.record.Result;
import ru.raldenor.client.android.v3.utils.Utils;

public class PinpadCancelPayAction extends AbstractPinpadAction {

    @Override
    public Result processAction(AbstractPinpad pinpad, ActionRecord request) throws ClientException, IOException {
        // A parse failure propagates from here before the pinpad is touched.
        PinpadPayRecord parameters = Utils.parseMessage(request.data, PinpadPayRecord.class);

        Result result = new Result(true);
        result.commandCompleted = false;
        result.commandGuid = pinpad.cancelPay(parameters);

        return result;
    }

    @Override
    public String getActionName() {
        return "pinpad/cancelpay";
    }
}
