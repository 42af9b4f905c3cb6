/*
 * Data holder for a printer number and a line width, both nullable.
 */
package ru.raldenor.client.android.v3.kitchenprinter.record;

public class KitchenPrinterSupportRecord {
    public Integer printerNum;
    public Integer lineWidth;
}
