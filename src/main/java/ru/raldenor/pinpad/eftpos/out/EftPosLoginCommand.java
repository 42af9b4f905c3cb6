/*
 * Command with type 3 and id 0; its data is "1" only when doCheck is TRUE.
 */
package ru.raldenor.pinpad.eftpos.out;

import ru.raldenor.pinpad.eftpos.EftPosCommandRecord;

public class EftPosLoginCommand extends EftPosOutCommand {

    private Boolean doCheck;

    public EftPosLoginCommand(Boolean doCheck) {
        super("3", "0");
        this.doCheck = doCheck;
    }

    @Override
    public EftPosCommandRecord process() {
        EftPosCommandRecord command = super.process();
        // Boolean.TRUE.equals treats a null doCheck as false, leaving data null and the length
        // field 00.
        if (Boolean.TRUE.equals(doCheck)) {
            command.data = "1";
        }
        return command;
    }

    @Override
    public String toString() {
        return super.toString() + ", doCheck = " + doCheck;
    }
}
