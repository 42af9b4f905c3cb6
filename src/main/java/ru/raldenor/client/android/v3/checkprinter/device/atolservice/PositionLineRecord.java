package ru.raldenor.client.android.v3.checkprinter.device.atolservice;

import java.util.List;

/**
 * Line of type "position"; every field starts null, including industryInfo, which is a list here
 * but a single record in CheckItemRecord.
 */
@SuppressWarnings("unused")
public class PositionLineRecord extends LineServiceRecord{
    public String name;//Название позиции
    public Double price;//Цена за единицу
    public Double quantity;//Количество счетных единиц

    public Double amount;//Сумма
    public TaxServiceRecord tax;//Ставка НДС
    /**
     * Declared Object, so it accepts a value of any type.
     */
    public Object measurementUnit;//Единица измерения
    public String paymentMethod;//Способ расчета
    public String paymentObject;//Предмет расчета

    public Integer department;//Номер секции

    public List<IndustryInfoRecord> industryInfo;

    public PositionMarkingCodeRecord markingCode;//Данные, полученные сканированием кода маркировки или полученные другим способом.
    public PositionIMCParamsRecord imcParams;

    public PositionLineRecord() {
        super("position");
    }
}
