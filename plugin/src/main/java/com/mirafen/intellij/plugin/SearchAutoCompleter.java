/*
 * Fills an AutoCompleter with past searches. The suggestions are the top history strings for the
 * current text, limited to the configured count, and choosing one replaces the field's text.
 */
package com.mirafen.intellij.plugin;

import com.mirafen.utils.AppConfig;
import com.mirafen.utils.SearchHistoryManager;

import java.util.List;

import javax.swing.text.JTextComponent;

public class SearchAutoCompleter extends AutoCompleter {

    public SearchAutoCompleter(JTextComponent comp) {
        super(comp);
    }

    @Override
    protected boolean updateListData() {
        String value = textComp.getText();
        List<String> suggestions = SearchHistoryManager.getTopHistoryStrings(AppConfig.get().getSearchHistoryNumItemToDisplay(), value);
        // A null result keeps the earlier list data; the method returns true either way.
        if (suggestions != null) {
            list.setListData(suggestions.toArray(new String[0]));
        }
        return true;
    }

    @Override
    protected void acceptedListItem(String selected) {
        // A null selection leaves the text unchanged.
        if (selected == null) {
            return;
        }
        try {
            textComp.setText(selected);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
