/*
 * Collects HostPortRecord entries in a list that starts empty rather than null.
 */
package ru.raldenor.client.android.v3.record.config;

import java.util.ArrayList;
import java.util.List;

public class FindNetworkAddressResult {

    public List<HostPortRecord> list = new ArrayList<>();

}
