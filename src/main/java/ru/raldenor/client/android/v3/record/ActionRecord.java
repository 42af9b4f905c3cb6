/*
 * Binds a command's guid, action name, data string, shopId, deviceGuid, code and doForceError list
 * from JSON, ignoring unknown properties.
 */
package ru.raldenor.client.android.v3.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ActionRecord {

    public String commandGuid;
    public String action;
    public String data;
    public Long shopId;

    public List<String> doForceError;

    public String deviceGuid;
    public String code;

}
