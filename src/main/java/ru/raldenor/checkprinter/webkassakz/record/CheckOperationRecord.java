package ru.raldenor.checkprinter.webkassakz.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Check request body. The inherited CashboxUniqueNumber and Token are serialized alongside these
 * fields as top-level keys.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CheckOperationRecord extends OperationRecord {

    /// Номер чека во внешней системе
    public String ExternalCheckNumber;
    public String CustomerEmail;
    public String CustomerPhone;
    public String CustomerXin;
    /// Тип округления чека
    public Integer RoundType;
    /// Тип чека
    public Integer OperationType;
    /// Позиции чека
    public List<PositionsTypeRecord> Positions;
    /// Тип оплаты
    public List<PaymentsTypeRecord> Payments;
    /**
     * The JSON key is TicketModifiers, exactly as the field is spelled, whatever the element type
     * is named.
     */
    public List<TickerModifiersTypeRecord> TicketModifiers;
    /// Сумма сдачи
    public Double Change;
}
