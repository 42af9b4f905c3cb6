/*
 * Result status with an error code and description; unknown JSON properties are ignored.
 */
package ru.raldenor.client.android.v3.checkprinter.device.atolservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
@SuppressWarnings({"unused", "WeakerAccess", "CanBeFinal"})
public class ResultRecord {
    public Integer error;
    public String description;
}
