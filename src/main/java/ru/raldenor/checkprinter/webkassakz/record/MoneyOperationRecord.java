/*
 * Jackson-mapped money operation request that extends OperationRecord, so it also carries
 * CashboxUniqueNumber and Token; Sum is a whole Long, unlike the Double sums elsewhere.
 */
package ru.raldenor.checkprinter.webkassakz.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MoneyOperationRecord extends OperationRecord {
    public String ExternalCheckNumber;
    /**
     * Тип операции: внесение или выплата
     */
    public Integer OperationType;
    public Long Sum;
}
