/*
 * Command with type 2 and id 0 that asks for a transaction by reference number, sent as data after
 * zero-padding to 12 characters.
 */
package ru.raldenor.pinpad.eftpos.out;

import ru.raldenor.pinpad.eftpos.EftPosCommandRecord;

public class EftPosGetTransactionDetailsCommand extends EftPosOutCommand {

    /**
     * Not part of the sent record; only exposed through getSilent for callers to read.
     */
    private Boolean silent;
    private String referenceNumber;

    public EftPosGetTransactionDetailsCommand(String referenceNumber, Boolean silent) {
        super("2", "0");
        // A null reference number throws NullPointerException here.
        while (referenceNumber.length() < 12) {
            referenceNumber = "0" + referenceNumber;
        }
        this.referenceNumber = referenceNumber;
        this.silent = silent;
    }

    @Override
    public EftPosCommandRecord process() {
        EftPosCommandRecord command = super.process();
        command.data = referenceNumber;
        return command;
    }

    public Boolean getSilent() {
        return silent;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", ref = " + referenceNumber;
    }
}
