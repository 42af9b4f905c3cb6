/*
 * One entry of the CDN host list; CdnService health-checks each host it names.
 */
package ru.raldenor.client.crpt.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CrptResponseHostRecord {

    public String host;

}
