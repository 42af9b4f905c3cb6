/*
 * Checked exception that keeps an Integer code next to its message; getCode returns it and it may
 * be null.
 */
package ru.raldenor.client.crpt.utils;

public class HttpException extends Exception {
    private Integer code;

    public HttpException(Integer code, String message) {
        super(message);
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
