/*
 * Parses replies with command id VOI using the shared authorization logic.
 */
package ru.raldenor.pinpad.sber.in;

public class CancelSberInCommand extends AbstractAuthSberInCommand {
    public CancelSberInCommand () {
        super ("VOI");
    }
}
