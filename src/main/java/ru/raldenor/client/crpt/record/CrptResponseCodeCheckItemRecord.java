/*
 * Result for one code inside CrptResponseCodeCheckRecord.codes, read from JSON. Unknown properties
 * are ignored, so fields the server adds later do not break parsing.
 */
package ru.raldenor.client.crpt.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CrptResponseCodeCheckItemRecord {

    public String cis;
    public String gtin;
    public String producerInn;
    public String parent;
    public String packageType;
    public List<Integer> groupIds;

    public Boolean valid;
    public String expireDate;
    public Boolean found;
    public Boolean verified;

    public Integer smp;
    public Integer mrp;
    public String productionDate;
    public Boolean realizable;
    public Boolean sold;
    public Integer soldUnitCount;

    public Integer innerUnitCount;

    /**
     * Read as a generic string-keyed map rather than a typed record, so its keys and values are
     * not checked here.
     */
    public Map<String, Object> variableExpirations;

    public Double productWeight;
    public String message;

    public Boolean grayZone;
    public Boolean isTracking;
    public Boolean utilised;
    public List<String> ogvs;

    public String printView;
    public Boolean isOwner;
    public Boolean isBlocked;
    public String prVetDocument;

}
