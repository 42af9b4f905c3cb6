/*
 * Jackson-mapped base request with cashbox number and Token, inherited by the check, money and
 * ticket-format requests.
 */
package ru.raldenor.checkprinter.webkassakz.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OperationRecord {
    public String CashboxUniqueNumber;
    public String Token;
}
