/*
 * Base for pinpad actions: each subclass shown names the action string it answers to, and turns an
 * ActionRecord into a Result by calling one AbstractPinpad method. The logger is created for the
 * runtime subclass.
 */
package ru.raldenor.client.android.v3.pinpad.actions;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.pinpad.device.AbstractPinpad;
import ru.raldenor.client.android.v3.record.ActionRecord;
import ru.raldenor.client.android.v3.record.Result;

public abstract class AbstractPinpadAction {
    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    public abstract Result processAction(AbstractPinpad pinpad, ActionRecord request) throws ClientException, IOException;
    public abstract String getActionName();
}
