/*
 * Answer of the cdn/info request; CdnService reads only its host list, and unknown JSON fields are
 * ignored.
 */
package ru.raldenor.client.crpt.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CrptResponseCdnList extends CrptResponseAbstract {

    public List<CrptResponseHostRecord> hosts;

}
