/*
 * One CDN host with its measured latency, server-reported average time and inactive-until time.
 */
package ru.raldenor.client.crpt.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CrptCdnConfigItem {

    public String host;
    public Long latency;
    public Long avgTimeMs;
    public String notActiveTime;

}
