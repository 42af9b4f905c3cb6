/*
 * Result for one mark; valid starts as false and stays false until something sets it to true.
 */
package ru.raldenor.client.crpt.record;

public class MarkCheckResultItem {

    public boolean valid = false;
    public String mark;
    public String productionDate;
    public Integer innerUnitCount;
    public Integer soldUnitCount;
    public Double maxPriceLimit;
    public Double minPriceLimit;
    public Long reqTimestamp;
    public String reqId;
    public String message;
    public String helpText;

}
