package ru.raldenor.client.android.v3.checkprinter.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * request for check marking
 * <pre>
 * {
 *      "markHex": "010990283076239721sd231w2JCnmCA95",
 *      "markType": "GS1",
 *      "goodsValueRaw": 0.0100,
 *      "goodsUnitType": "пиво"
 * }
 * </pre>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CheckMarkRequest extends CheckPrinterCommandRecord {
    public String markHex; //код маркировки
    public String markType;  //GS1
    /**
     * As a Double, 0.0100 from the example reads back as 0.01.
     */
    public Double goodsValueRaw; //Значение взвешиваемого продукта
    public String goodsUnitType; //"пиво"
}
