/*
 * Input to CrptService.checkCode: fiscal drive serial, marks, environment flag and access token;
 * isTestEnv starts as false.
 */
package ru.raldenor.client.crpt.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MarkCheckRequest {

    public String fnSerialNumber;
    public List<String> markList;
    public Boolean isTestEnv = false;
    public String token;

}
