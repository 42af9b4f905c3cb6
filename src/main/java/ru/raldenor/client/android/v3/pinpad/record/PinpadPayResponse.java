/*
 * Adds to the inherited success flag the string fields returned for a payment, all null until
 * filled: RRN, two check texts, authCode, merchNum, termNum, hash, trxDate, trxTime, card name and
 * type, and a warning message.
 */
package ru.raldenor.client.android.v3.pinpad.record;

public class PinpadPayResponse extends AbstractPinpadResponse {

    public String RRN;
    public String checkBuyer;
    public String checkSeller;
    public String authCode;
    public String merchNum;
    public String hash;
    public String termNum;

    public String trxDate;
    public String trxTime;

    public String cardName;
    public String cardType;

    public String warningMessage;

}
