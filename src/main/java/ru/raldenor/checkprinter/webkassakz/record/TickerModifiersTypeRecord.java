/*
 * Jackson-mapped markup or discount applied at check level, listed in
 * CheckOperationRecord.TicketModifiers; each entry carries its own sum, text, type, and tax
 * amount, tax type and percent.
 */
package ru.raldenor.checkprinter.webkassakz.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TickerModifiersTypeRecord {
    /**
     * Сумма
     */
    public Double Sum;
    /**
     * Тип наценки/скидки
     */
    public Integer Type;
    /**
     * Текст наценки/скидки
     */
    public String Text;
    /**
     * Налог
     */
    public Double Tax;
    /**
     * Тип налога
     */
    public Integer TaxType;
    /**
     * Процент налога
     */
    public Integer TaxPercent;
}
