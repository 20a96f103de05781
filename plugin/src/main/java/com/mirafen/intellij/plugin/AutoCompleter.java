package com.mirafen.intellij.plugin;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * A popup list under a text component, refreshed through updateListData as the user types. Up and
 * Down move the selection, Enter or a click hands it to acceptedListItem, Escape hides the list.
 */
public abstract class AutoCompleter {

    protected JTextComponent textComp;
    protected JList<String> list = new JList<String>();

    private JScrollPane scrollPane = new JScrollPane(list, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    /**
     * Null while the list is hidden; a Popup cannot be shown again once hidden.
     */
    private Popup popup = null;

    public AutoCompleter(JTextComponent comp) {
        textComp = comp;
        // Focus stays in the text component while the list is used.
        list.setFocusable(false);
        scrollPane.setFocusable(false);
        scrollPane.getVerticalScrollBar().setFocusable(false);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addMouseListener(new S2CMouseClickListener() {
            @Override
            public void mouseClicked(MouseEvent e) {
                acceptSelected();
            }
        });

        textComp.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Keys pass through untouched while the list is hidden.
                if (!isPopupVisible()) {
                    return;
                }
                switch (e.getKeyCode()) {
                case KeyEvent.VK_UP:
                    moveSelection(-1);
                    // Consumed so the text component does not also act on Up or Down.
                    e.consume();
                    break;
                case KeyEvent.VK_DOWN:
                    moveSelection(1);
                    e.consume();
                    break;
                case KeyEvent.VK_ENTER:
                    // Enter is not consumed, so the text component's own Enter handling still runs
                    // after the hand-over.
                    acceptSelected();
                    break;
                case KeyEvent.VK_ESCAPE:
                    // Consumed, so the dialog's own Escape binding does not close it.
                    hidePopup();
                    e.consume();
                    break;
                }
            }
        });

        textComp.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                showPopup();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                showPopup();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {}
        });
    }

    public boolean isPopupVisible() {
        return popup != null;
    }

    /**
     * Refreshes the list and shows it under the text component when there is something to offer.
     * Text set while the component does not hold the focus (not typed) shows nothing.
     */
    private void showPopup() {
        // Any current popup is dropped first, so every early return below leaves the list hidden.
        hidePopup();
        if (!textComp.isFocusOwner() || !updateListData() || list.getModel().getSize() == 0) {
            return;
        }
        // One visible row per item, so the scroll pane's preferred height fits them all, e.g. 5
        // items give 5 rows.
        list.setVisibleRowCount(list.getModel().getSize());
        // Clearing the fixed size first makes getPreferredSize compute a height from the list
        // again instead of returning the previous value.
        scrollPane.setPreferredSize(null);
        scrollPane.setPreferredSize(new Dimension(textComp.getWidth(), scrollPane.getPreferredSize().height));
        Point location = textComp.getLocationOnScreen();
        // Screen coordinates, with the popup placed just below the text component's bottom edge
        // and as wide as the component.
        popup = PopupFactory.getSharedInstance().getPopup(textComp, scrollPane, location.x,
                location.y + textComp.getHeight());
        popup.show();
    }

    private void hidePopup() {
        if (popup != null) {
            popup.hide();
            popup = null;
        }
    }

    private void moveSelection(int step) {
        // Clamped to 0..size-1. With no selection the index is -1, so Down gives 0 and Up gives
        // -2, which is clamped to 0.
        int index = Math.max(0, Math.min(list.getModel().getSize() - 1, list.getSelectedIndex() + step));
        list.setSelectedIndex(index);
        list.ensureIndexIsVisible(index);
    }

    /**
     * Hides the list after the hand-over, since the accepted text refreshes it through the document
     * listener. Nothing selected hands over null.
     */
    private void acceptSelected() {
        acceptedListItem(list.getSelectedValue());
        hidePopup();
    }

    /**
     * Fills list for the current text; returns whether it succeeded.
     */
    protected abstract boolean updateListData();

    /**
     * Receives the selected value, or null when nothing is selected.
     */
    protected abstract void acceptedListItem(String selected);
}
