package ru.raldenor.checkprinter.webkassakz;

import java.util.List;

import ru.raldenor.checkprinter.webkassakz.record.ResultError;

/**
 * The service answered with Errors; errorList holds them as received.
 */
public class WebkassaException extends Exception {
    public List<ResultError> errorList;

    public WebkassaException(List<ResultError> errorList) {
        super(errorList == null || errorList.isEmpty() ? null : errorList.get(0).Code + ": " + errorList.get(0).Text);
        this.errorList = errorList;
    }
}
