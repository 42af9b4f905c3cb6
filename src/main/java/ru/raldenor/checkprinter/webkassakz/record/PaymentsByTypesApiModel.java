/*
 * Jackson-mapped sum for one payment type, listed inside OperationTypeSummaryApiModel for each
 * operation summary.
 */
package ru.raldenor.checkprinter.webkassakz.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PaymentsByTypesApiModel {
    /// Сумма оплаты
    public Double Sum;
    /// Тип оплаты
    public Integer Type;
}
