/*
 * Generic envelope of an Errors list and a Data payload; Jackson needs the concrete T supplied,
 * otherwise Data reads as a Map.
 */
package ru.raldenor.checkprinter.webkassakz.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Result<T> {
    public List<ResultError> Errors;
    public T Data;
}
