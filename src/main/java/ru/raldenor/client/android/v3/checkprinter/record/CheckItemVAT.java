/*
 * VAT choice per item, held in CheckItemRecord.vatType.
 */
package ru.raldenor.client.android.v3.checkprinter.record;

public enum CheckItemVAT {
    VAT18,
    VAT20,
    VAT10,
    VAT120,
    VAT118,
    VAT110,
    VAT0,
    NO
}
