/*
 * Jackson-mapped login credentials; unknown JSON properties are skipped when reading instead of
 * failing.
 */
package ru.raldenor.checkprinter.webkassakz.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthorizeRecord {
    public String Login;
    public String Password;
}
