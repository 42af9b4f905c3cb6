/*
 * Payment method per item; CheckItemRecord defaults it to FULL_PAYMENT.
 */
package ru.raldenor.client.android.v3.checkprinter.record;

public enum CheckItemPaymentType {
    FULL_PREPAYMENT,
    PREPAYMENT,
    ADVANCE,
    FULL_PAYMENT,
    PARTIAL_PAYMENT,
    CREDIT,
    CREDIT_PAYMENT
}
