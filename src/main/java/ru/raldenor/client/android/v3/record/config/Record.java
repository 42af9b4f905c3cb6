/*
 * Generic id and name pair bound from JSON, with unknown properties ignored.
 */
package ru.raldenor.client.android.v3.record.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Record {

    public Long id;
    public String name;

}
