/*
 * Holds the tax rate type string for a position line.
 */
package ru.raldenor.client.android.v3.checkprinter.device.atolservice;

public class TaxServiceRecord {
    public String type; //Тип ставки
}
