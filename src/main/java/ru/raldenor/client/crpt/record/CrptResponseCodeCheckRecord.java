/*
 * Top-level mark check answer: status fields from the base class, request id and timestamp, and
 * the per-code items.
 */
package ru.raldenor.client.crpt.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CrptResponseCodeCheckRecord extends CrptResponseAbstract {

    public Long reqTimestamp;
    public String reqId;

    public List<CrptResponseCodeCheckItemRecord> codes;

}
