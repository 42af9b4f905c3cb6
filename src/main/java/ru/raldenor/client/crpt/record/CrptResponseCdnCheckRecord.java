/*
 * Health-check answer of one CDN host; CdnService copies its avgTimeMs into the host's item.
 */
package ru.raldenor.client.crpt.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CrptResponseCdnCheckRecord extends CrptResponseAbstract {

    public Long avgTimeMs;

}
