/*
 * Jackson-mapped payment entry of a type and a sum; CheckOperationRecord holds these as its
 * Payments list.
 */
package ru.raldenor.checkprinter.webkassakz.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PaymentsTypeRecord {
    /// Тип оплаты
    public Integer PaymentType;
    /// Сумма операции
    public Double Sum;
}
