/*
 * Jackson-mapped reply that keeps only a Token string and skips any other incoming properties.
 */
package ru.raldenor.checkprinter.webkassakz.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthorizeResponse {
    public String Token;
}
