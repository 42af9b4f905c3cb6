package ru.raldenor.checkprinter.webkassakz.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Per-operation-type block of a Z-report. TotalCount is a Double while Count is an Integer, so
 * they bind to different JSON number forms.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OperationTypeSummaryApiModel {
    public Double TotalCount;
    /// Сумма скидок
    public Double Discount;
    /// Сумма наценок
    public Double Markup;
    /// Сумма НДС
    public Double VAT;
    /// Сумма сдачи
    public Double Change;
    /// Суммы оплат разными типами
    public List<PaymentsByTypesApiModel> PaymentsByTypesApiModel;
    public Double Taken;
    /// Количество документов
    public Integer Count;
}
