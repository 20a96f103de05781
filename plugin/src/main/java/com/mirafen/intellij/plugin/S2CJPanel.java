/*
 * A JPanel with a string-keyed attribute map: int values are stored as decimal strings, and an
 * absent key reads back as an empty string, as in S2CComboBox.
 */
package com.mirafen.intellij.plugin;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

public class S2CJPanel extends JPanel {

    private Map<String, Object> attributes = new HashMap<String, Object>();

    public void setAttr(String key, Object value) {
        attributes.put(key, value);
    }

    public void setAttr(String key, int value) {
        attributes.put(key, value + "");
    }

    public Object getAttr(String key) {
        if (attributes.containsKey(key)) {
            return attributes.get(key);
        }
        return "";
    }
}
