/*
 * Correction reasons as single-bit long flags, so several can be combined in one mask, e.g.
 * FnReplaced | AddressChanged = 1 | 8 = 9.
 */
package ru.raldenor.client.android.v3.checkprinter.record;

public enum CorrectionReason2 {
    FnReplaced(1L), //замена ФН
    OfdChanged(1L << 1),
    UsernameChanged(1L << 2),
    AddressChanged(1L << 3),
    OfflineToOnline(1L << 4),
    OnlineToOffline(1L << 5),
    EcrModelChanged(1L << 6),
    TaxationChanged(1L << 7),
    VendingSerialChanged(1L << 8),
    AutoToManual(1L << 9),
    ManualToAuto(1L << 10),
    ReceiptToBSO(1L << 11),
    BSOToReceipt(1L << 12),
    InternetToRegular(1L << 13),
    RegularToInternet(1L << 14),
    AgentToRegular(1L << 15),
    RegularToAgent(1L << 16),
    GamblingToRegular(1L << 17),
    RegularToGambling(1L << 18),
    LotteryToRegular(1L << 19),
    RegularToLottery(1L << 20),
    FfdVersionChanged(1L << 21),
    /**
     * Bit 31 gives 2147483648, which stays positive as a long but would be negative as an int;
     * bits 22 to 30 have no constant.
     */
    OtherReason(1L << 31);

    /**
     * Test a mask with (mask & code) != 0.
     */
    public long getCode() {
        return code;
    }

    long code = 0;

    CorrectionReason2(long code) {
        this.code = code;
    }
}
