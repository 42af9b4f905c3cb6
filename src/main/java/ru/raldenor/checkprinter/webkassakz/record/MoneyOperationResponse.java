/*
 * Jackson-mapped money operation result whose Cashbox is a raw Map rather than
 * CashboxParametersRecord, so it holds whatever JSON object arrives under that key.
 */
package ru.raldenor.checkprinter.webkassakz.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MoneyOperationResponse {
    public Double Sum;
    public Boolean OfflineMode;
    public String StartOfflineMode;
    public Map Cashbox;
    public String DateTime;
    public Boolean CashboxOfflineMode;
}
