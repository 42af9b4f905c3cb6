/*
 * Lists fiscal document format versions, each holding the display text that getValue returns;
 * UNKNOWN holds Russian text meaning "unknown".
 */
package ru.raldenor.client.android.v3.checkprinter.record;

public enum  FFDVersion {
    UNKNOWN("неизвестная"),
    FFD_1_0("1.0"),

    FFD_1_05("1.05"),
    FFD_1_1("1.1"),
    FFD_1_2("1.2");

    String value;

    FFDVersion(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
