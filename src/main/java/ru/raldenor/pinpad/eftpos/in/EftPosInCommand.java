/*
 * Base class for handlers of records received from the terminal. Each subclass fixes a command
 * type and id pair and fills the shared result map in process. Its return value says whether the
 * exchange is complete. Subclasses may override the next wait timeout, which defaults to 30
 * seconds.
 */
package ru.raldenor.pinpad.eftpos.in;

import java.util.Map;

import ru.raldenor.pinpad.eftpos.EftPosCommandRecord;
import ru.raldenor.pinpad.eftpos.out.EftPosOutCommand;

public abstract class EftPosInCommand {
    private String commandType;
    private String commandId;

    /**
     * The outgoing command this response belongs to. It stays null until setMainCommand is called,
     * and EftPosNoPrevTransactionResponseCommand reads it to pick its message.
     */
    protected EftPosOutCommand mainCommand;

    public EftPosInCommand(String commandType, String commandId) {
        this.commandType = commandType;
        this.commandId = commandId;
    }

    public String getCommandType() {
        return commandType;
    }

    public String getCommandId() {
        return commandId;
    }

    public void setMainCommand(EftPosOutCommand mainCommand) {
        this.mainCommand = mainCommand;
    }


    /**
     * @param eftPosCommandRecord current record
     * @param result              result of command execution
     * @return true - complete command execution
     */
    public abstract boolean process(EftPosCommandRecord eftPosCommandRecord, Map<String, Object> result);

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    public int getNextWaitTimeoutInMillis() {
        return 30 * 1000;
    }
}
