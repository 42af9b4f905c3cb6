/*
 * Kind of a check item, held in CheckItemRecord.type.
 */
package ru.raldenor.client.android.v3.checkprinter.record;

public enum CheckItemType {
    GOODS,
    GOODS_EXCISE,
    SERVICE,
    PAYMENT
}
