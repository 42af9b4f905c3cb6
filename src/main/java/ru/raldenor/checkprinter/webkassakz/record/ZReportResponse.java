package ru.raldenor.checkprinter.webkassakz.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Z-report reply. Every field is boxed, so any key the reply omits stays null, including the four
 * nested summaries.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZReportResponse {
    public Integer ReportNumber;
    public String CashboxIN;
    public String CashboxRN;
    public String CashboxSN;
    /// Идентификатор кассира
    public Integer CashierCode;
    public String TaxPayerName;
    public String TaxPayerIN;
    public String TaxPayerVATNumber;
    public String TaxPayerVATSeria;
    public Boolean TaxPayerVAT;
    /// Номер смены
    public Integer ShiftNumber;
    /// Сумма вноса
    public Double PutMoneySum;
    /// Сумма выноса
    public Double TakeMoneySum;
    /// Сумма наличных в кассе
    public Double SumInCashbox;
    /// Фискальный признак операции продажи
    public OperationTypeSummaryApiModel Sell;
    /// Фискальный признак операции покупки
    public OperationTypeSummaryApiModel Buy;
    /// Фискальный признак операции возврата продажи
    public OperationTypeSummaryApiModel ReturnSell;
    /// Фискальный признак операции возврата покупки
    public OperationTypeSummaryApiModel ReturnBuy;
    /// Дата начала смены
    public String StartOn;

    /// Дата закрытия смены
    public String CloseOn;
    /// Количество чеков за смену
    public Integer DocumentCount;
    /// Дата составления отчета
    public String ReportOn;
    /// Контрольная сумма
    public String ControlSum;
    public Boolean OfflineMode;
    public String StartOfflineMode;
    public Boolean CashboxOfflineMode;

    /**
     * Same OFD block type as in CashboxParametersRecord.
     */
    public OfdInformationRecord Ofd;

    /// Необнуляемая сумма на начало смены
    public NonNullableType StartNonNullable;
    /// Необнуляемая сумма на конец смены
    public NonNullableType EndNonNullable;
}
