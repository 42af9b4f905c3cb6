/*
 * Carries only a modelClassName. Jackson ignores unknown JSON properties when it binds this class.
 */
package ru.raldenor.client.android.v3.record.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FindNetworkAddressRecord {

    public String modelClassName;

}
