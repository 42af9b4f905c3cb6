/*
 * Jackson-mapped line item of a check, listed in CheckOperationRecord.Positions: section and
 * position codes, name, quantity and price, discount and markup, tax figures, and optional marking
 * and product identifiers. Boxed fields stay null when absent.
 */
package ru.raldenor.checkprinter.webkassakz.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PositionsTypeRecord {
    public String SectionCode;
    public String PositionCode;
    public String PositionName;
    public Double Discount;
    public Double Markup;
    public Integer UnitCode;
    public Double Count;
    public Double Price;
    public Double Tax;
    public Integer TaxType;
    public Integer TaxPercent;
    public String Mark;
    public String GTIN;
    public String WarehouseType;
    public Long ProductId;
}
