/*
 * The four device categories: check printer, kitchen printer, bank pinpad and barcode scanner.
 */
package ru.raldenor.client.android.v3.record.config;

public enum DeviceType {

    CHECK_PRINTER, KITCHEN_PRINTER, BANK_PINPAD, BARCODE_SCANNER
}
