/*
 * Data holder pairing a name and comment with two item lists, neither of which is initialised
 * here, so both start null.
 */
package ru.raldenor.client.android.v3.kitchenprinter.record;

import java.util.List;

public class KitchenPersonRecord {
    public String name;
    public List<KitchenItemRecord> itemList;
    public List<KitchenItemRecord> removedItemList;
    public String comment;
}
