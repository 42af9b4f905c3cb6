/*
 * Handles the pinpad/processingCancel action. It calls processingCancel without reading the
 * request data and returns a bare Result built with true, which sets neither a command guid nor
 * commandCompleted.
 */
package ru.raldenor.client.android.v3.pinpad.actions;

import java.io.IOException;

import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.pinpad.device.AbstractPinpad;
import ru.raldenor.client.android.v3.record.ActionRecord;
import ru.raldenor.client.android.v3.record.Result;

public class PinpadProcessingCancelAction extends AbstractPinpadAction {

    @Override
    public Result processAction(AbstractPinpad pinpad, ActionRecord request) throws ClientException, IOException {
        pinpad.processingCancel();

        return new Result(true);
    }

    @Override
    public String getActionName() {
        return "pinpad/processingCancel";
    }
}
