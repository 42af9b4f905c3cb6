/*
 * Jackson-mapped result of a check operation: check and shift numbering, timestamps kept as raw
 * strings, offline flags, the nested CashboxParametersRecord and two ticket URLs. Boxed types
 * leave absent values null.
 */
package ru.raldenor.checkprinter.webkassakz.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CheckOperationResponse {
    public String CheckNumber;
    public Integer ShiftNumber;
    public Integer CheckOrderNumber;
    public String DateTime;
    public String EmployeeName;
    public Boolean OfflineMode;
    public String StartOfflineMode;
    public CashboxParametersRecord Cashbox;
    public String TicketUrl;
    public String TicketPrintUrl;
    public Boolean CashboxOfflineMode;
}
