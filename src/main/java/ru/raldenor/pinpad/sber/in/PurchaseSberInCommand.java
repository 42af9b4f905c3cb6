/*
 * Parses replies with command id PUR using the shared authorization logic.
 */
package ru.raldenor.pinpad.sber.in;

public class PurchaseSberInCommand extends AbstractAuthSberInCommand {
    public PurchaseSberInCommand () {
        super ("PUR");
    }
}
