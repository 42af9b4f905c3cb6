package ru.raldenor.client.android.v3.checkprinter.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * getTotalSum reads priceWithDiscount and quantity, so both must be set for every item; the Raw
 * fields are not used there.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CheckItemRecord {
    public String name; //Название
    public byte[] markBytes;//код маркировки в бинарном формате
    public String markHex;//код маркировки в шестнадцатиричном формате
    public CheckItemType type;
    public CheckItemVAT vatType;
    public Double discountValue;
    public Double itemPrice;
    public Double priceWithDiscountRaw;
    public Double priceWithDiscount; //Цена товара с учетом скидки
    public Double quantityRaw;
    public Double quantity; //Количество товара
    public Integer goodsBoxValueRaw;
    public Integer department;
    public String goodsUnitType;
    /**
     * Defaults to full payment when the JSON omits it.
     */
    public CheckItemPaymentType paymentType = CheckItemPaymentType.FULL_PAYMENT;
    public String nalogType;
    public CheckItemIndustryInfoRecord industryInfo;

    public Long markValidationResult;
    public Map<String,Object> infoCheckResult;//  для передачи результатов проверки маркированного товара

}
