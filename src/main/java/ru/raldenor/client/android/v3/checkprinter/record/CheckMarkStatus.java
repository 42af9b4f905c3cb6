package ru.raldenor.client.android.v3.checkprinter.record;

/**
 * enum for check marking
 * CORRECT/NOT_CORRECT/NOT_CHECKED
 */

public enum CheckMarkStatus {
    /**
     * Matched by name in JSON, like the other enums here.
     */
    CORRECT,
    NOT_CORRECT,
    NOT_CHECKED
}
