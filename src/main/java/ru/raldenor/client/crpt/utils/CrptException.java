/*
 * Checked exception that pairs its message with an Integer code, returned by getCode and possibly
 * null.
 */
package ru.raldenor.client.crpt.utils;

public class CrptException extends Exception {
    private Integer code;

    public CrptException(Integer code, String message) {
        super(message);
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
