/*
 * Type 1, id 0 payment command whose data is the amount times 100, passed through Utils.roundTo
 * and zero-padded on the left to 12 characters.
 */
package ru.raldenor.pinpad.eftpos.out;

import ru.raldenor.pinpad.eftpos.EftPosCommandRecord;
import ru.raldenor.pinpad.eftpos.Utils;

public class EftPosPayCommand extends EftPosOutCommand {

    private Double amount;

    public EftPosPayCommand(Double amount) {
        super("1", "0");
        this.amount = amount;
    }

    @Override
    public EftPosCommandRecord process() {
        // Data is set on the record created in the constructor, so each call overwrites it.
        EftPosCommandRecord command = super.process();
        String amountString = "" + Utils.roundTo(amount * 100);
        while (amountString.length() < 12) {
            amountString = "0" + amountString;
        }
        command.data = amountString;
        return command;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", amount = " + amount;
    }

}
