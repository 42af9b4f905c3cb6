/*
 * Builds the cancel-payment command record, type 1 and id A, whose data is the 12-character
 * reference number followed by the amount in hundredths, zero-padded to 12 digits.
 */
package ru.raldenor.pinpad.eftpos.out;

import ru.raldenor.pinpad.eftpos.EftPosCommandRecord;
import ru.raldenor.pinpad.eftpos.Utils;

public class EftPosCancelPayCommand extends EftPosOutCommand {
    private Double amount;
    private String referenceNumber;

    public EftPosCancelPayCommand(String referenceNumber, Double amount) {
        super("1", "A");
        this.amount = amount;
        // Left-pads with zeros, e.g. 12345 becomes 000000012345; longer values stay as given, and
        // a null reference throws NullPointerException.
        while (referenceNumber.length() < 12) {
            referenceNumber = "0" + referenceNumber;
        }
        this.referenceNumber = referenceNumber;
    }

    @Override
    public EftPosCommandRecord process() {
        EftPosCommandRecord command = super.process();
        String amountString = "" + Utils.roundTo(amount * 100);
        while (amountString.length() < 12) {
            amountString = "0" + amountString;
        }
        command.data = referenceNumber + amountString;
        return command;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", ref = " + referenceNumber + ", amount = " + amount;
    }
}
