/*
 * Data holder for one kitchen item; its description list starts empty rather than null.
 */
package ru.raldenor.client.android.v3.kitchenprinter.record;

import java.util.ArrayList;
import java.util.List;

public class KitchenItemRecord {
    public String name;
    public String comment;
    public Double quantity;
    public List<String> description = new ArrayList<>();
}
