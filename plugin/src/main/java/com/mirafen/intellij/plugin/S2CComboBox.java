/*
 * Extends JComboBox with a string-keyed map of attributes and helpers that read or replace all
 * items at once.
 */
package com.mirafen.intellij.plugin;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JComboBox;

public class S2CComboBox extends JComboBox {

    private Map<String, Object> attributes = new HashMap<String, Object>();

    public void setAttr(String key, Object value) {
        attributes.put(key, value);
    }

    /**
     * An int is stored as its decimal string, so setAttr(k, 5) makes getAttr(k) return "5", not an
     * Integer.
     */
    public void setAttr(String key, int value) {
        attributes.put(key, value + "");
    }

    /**
     * A missing key yields an empty string; a key set explicitly to null returns null.
     */
    public Object getAttr(String key) {
        if (attributes.containsKey(key)) {
            return attributes.get(key);
        }
        return "";
    }

    public String[] getItems() {
        String[] res = new String[getItemCount()];
        for (int i = 0; i < res.length; i++) {
            res[i] = getItemAt(i).toString();
        }
        return res;
    }

    /**
     * The items are cleared first, so a null array leaves the box empty.
     */
    public void setItems(Object[] items) {
        removeAllItems();
        if (items == null) {
            return;
        }
        for (Object i : items) {
            addItem(i);
        }
    }

    public void removeAllItemsForEditableCB() {
        int totNum = getItemCount();
        // Removing from the last index down keeps the remaining indexes valid while the loop runs.
        for (int i = totNum - 1; i >= 0; i--) {
            removeItemAt(i);
        }
    }
}
