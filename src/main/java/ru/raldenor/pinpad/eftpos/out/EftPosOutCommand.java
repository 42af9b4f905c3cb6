/*
 * Base for outgoing commands: the constructor fills a record with type and id, and subclasses
 * override process to add data to that same record before a stream serialises it.
 */
package ru.raldenor.pinpad.eftpos.out;

import ru.raldenor.pinpad.eftpos.EftPosCommandRecord;

public abstract class EftPosOutCommand {

    protected EftPosCommandRecord command;

    public EftPosOutCommand(String commandType, String commandId) {
        EftPosCommandRecord commandRecord = new EftPosCommandRecord();
        commandRecord.commandType = commandType;
        commandRecord.commandId = commandId;
        this.command = commandRecord;
    }

    public EftPosCommandRecord process() {
        return command;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

}
