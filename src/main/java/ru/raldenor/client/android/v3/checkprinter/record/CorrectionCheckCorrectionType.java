package ru.raldenor.client.android.v3.checkprinter.record;

/**
 * By default, the lower-case names are what the JSON must carry.
 */
public enum  CorrectionCheckCorrectionType {
    self, //самостоятельно указанная коррекция
    instruction //на основании предписания
}
