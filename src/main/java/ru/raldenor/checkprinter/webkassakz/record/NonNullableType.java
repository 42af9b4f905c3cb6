/*
 * Jackson-mapped set of four Double totals, one per operation kind; ZReportResponse uses it for
 * its shift-start and shift-end values.
 */
package ru.raldenor.checkprinter.webkassakz.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NonNullableType {
    /// Продажа
    public Double Sell;
    /// Покупка
    public Double Buy;
    /// Возврат продажи.
    public Double ReturnSell;
    /// Возврат покупки
    public Double ReturnBuy;
}
