/*
 * Handles the pinpad/checkConnection action. The request data is ignored, and the Result carries
 * the guid from checkConnection with commandCompleted set to false.
 */
package ru.raldenor.client.android.v3.pinpad.actions;

import java.io.IOException;

import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.pinpad.device.AbstractPinpad;
import ru.raldenor.client.android.v3.record.ActionRecord;
import ru.raldenor.client.android.v3.record.Result;

public class PinpadCheckConnectionAction extends AbstractPinpadAction {

    @Override
    public Result processAction(AbstractPinpad pinpad, ActionRecord request) throws ClientException, IOException {
        Result result = new Result(true);
        result.commandCompleted = false;
        // No parameters are parsed, so a request with empty or malformed data still reaches the
        // pinpad.
        result.commandGuid = pinpad.checkConnection();

        return result;
    }

    @Override
    public String getActionName() {
        return "pinpad/checkConnection";
    }
}
