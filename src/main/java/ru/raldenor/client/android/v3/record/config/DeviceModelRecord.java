/*
 * Describes a device model: its name, title, countries, device type, ports, config fields, actions
 * and an optional default LAN port.
 */
package ru.raldenor.client.android.v3.record.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceModelRecord {

    public String name;
    public String title;

    public List<DeviceCountry> countryList;
    public DeviceType type;

    /**
     * portList, configList and actionList start as empty lists rather than null, so entries can be
     * added to them right away.
     */
    public List<DevicePortType> portList = new ArrayList<>();

    public List<ConfigField> configList = new ArrayList<>();

    public List<ActionField> actionList = new ArrayList<>();

    public Integer defaultLanPort;

    /**
     * Starts true, so address discovery counts as available unless a model sets it to false.
     */
    public Boolean canFindAddress = true;
}
