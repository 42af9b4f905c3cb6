/*
 * Jackson-mapped error entry with a numeric Code and its Text, listed in Result.Errors.
 */
package ru.raldenor.checkprinter.webkassakz.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ResultError {
    public Integer Code;
    public String Text;
}
