/*
 * Parses replies with command id REF using the shared authorization logic.
 */
package ru.raldenor.pinpad.sber.in;

public class RefundSberInCommand extends AbstractAuthSberInCommand {
    public RefundSberInCommand () {
        super ("REF");
    }
}
