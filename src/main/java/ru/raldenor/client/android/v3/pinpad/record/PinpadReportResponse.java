/*
 * Adds checkStr text, a terminalId and a Double amount to the inherited success flag.
 */
package ru.raldenor.client.android.v3.pinpad.record;

public class PinpadReportResponse extends AbstractPinpadResponse {

    public String checkStr;
    public String terminalId;
    public Double amount;

}
