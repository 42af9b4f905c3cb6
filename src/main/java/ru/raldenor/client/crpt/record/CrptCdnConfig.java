/*
 * CDN host list as stored by CrptConfigService, with the time it was last refreshed.
 */
package ru.raldenor.client.crpt.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CrptCdnConfig {

    public String lastUpdateTime;
    public List<CrptCdnConfigItem> itemList;

}
