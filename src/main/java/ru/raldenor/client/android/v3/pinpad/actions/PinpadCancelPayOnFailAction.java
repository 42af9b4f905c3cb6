/*
 * Handles the pinpad/cancelPayOnFail action. It reads a PinpadPayRecord from the request data and
 * hands it to cancelPayOnFail. The action answers with a Result built with true, marked not
 * completed, whose commandGuid is the string the pinpad returned.
 */
package ru.raldenor.client.android.v3.pinpad.actions;

import java.io.IOException;

import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.pinpad.device.AbstractPinpad;
import ru.raldenor.client.android.v3.pinpad.record.PinpadPayRecord;
import ru.raldenor.client.android.v3.record.ActionRecord;
import ru.raldenor.client.android.v3.record.Result;
import ru.raldenor.client.android.v3.utils.Utils;

public class PinpadCancelPayOnFailAction extends AbstractPinpadAction {

    @Override
    public Result processAction(AbstractPinpad pinpad, ActionRecord request) throws ClientException, IOException {
        // Any exception from parsing escapes here, so cancelPayOnFail is never reached.
        PinpadPayRecord parameters = Utils.parseMessage(request.data, PinpadPayRecord.class);

        Result result = new Result(true);
        result.commandCompleted = false;
        result.commandGuid = pinpad.cancelPayOnFail(parameters);

        return result;
    }

    @Override
    public String getActionName() {
        return "pinpad/cancelPayOnFail";
    }
}
