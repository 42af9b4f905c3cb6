/*
 * Options for starting a scan, deserialized by Jackson with unknown properties ignored and also
 * Serializable. Every field is a reference type (lists, Boolean, enum, String), so any property
 * missing from the JSON stays null rather than taking a default.
 */
package ru.raldenor.client.android.v3.barcodescanner.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BarcodeScannerStartRecord implements Serializable {
    public List<BarcodeType> requiredTypeList;
    public List<String> allowedQRValueStartList;
    public Boolean scanMultipleCodes;
    public BarcodeType preferredType;
    public String message;
}
