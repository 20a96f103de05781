package com.mirafen.intellij.plugin.dialogs;

import com.mirafen.intellij.plugin.IdeaUtils;
import com.mirafen.intellij.plugin.S2CJPanel;
import com.mirafen.intellij.plugin.S2CMouseClickListener;
import com.mirafen.utils.Utils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

/**
 * A scrolled list of rows of fixed height, each an S2CJPanel with absolute layout that callers
 * fill. Rows are keyed; a row added with a key already present replaces the old one. Instead of
 * the rows, the box can show an html message.
 */
public class CustomListBox extends JScrollPane {

    private final int rowHeight;
    private final JPanel rowsPanel = new JPanel();
    private final Map<String, S2CJPanel> rows = new LinkedHashMap<String, S2CJPanel>();

    public CustomListBox(int x, int y, int w, int h, int rowHeight) {
        super(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        this.rowHeight = rowHeight;
        setBounds(x, y, w, h);
        // With a null layout, rows get positions and sizes only from resizeScrollableResults, so
        // every change to the rows has to call it.
        rowsPanel.setLayout(null);
        // The box's own background shows behind the rows.
        rowsPanel.setOpaque(false);
        getViewport().setOpaque(false);
        // Scrolls 16 px per arrow click or wheel notch.
        getVerticalScrollBar().setUnitIncrement(16);
        setViewportView(rowsPanel);
    }

    /**
     * Adds an empty row, in the box's background, at the bottom and shows the rows again if a
     * message was shown.
     */
    public S2CJPanel addRow(String key) {
        S2CJPanel row = new S2CJPanel();
        row.setLayout(null);
        // The background is copied once. A later change to the box's background does not reach
        // rows already added.
        row.setBackground(getBackground());
        // A LinkedHashMap keeps a replaced key in its old position, so a row added under an
        // existing key is laid out in the old row's slot, not at the bottom.
        S2CJPanel old = rows.put(key, row);
        if (old != null) {
            rowsPanel.remove(old);
        }
        rowsPanel.add(row);
        // Brings the rows back if displayMessage swapped in a label.
        if (getViewport().getView() != rowsPanel) {
            setViewportView(rowsPanel);
        }
        resizeScrollableResults();
        return row;
    }

    /**
     * Removes every row (and a shown message).
     */
    public void cleanItems() {
        rows.clear();
        rowsPanel.removeAll();
        setViewportView(rowsPanel);
        resizeScrollableResults();
    }

    /**
     * Lays the rows out one under the other, across the visible width (less the scrollbar when
     * they do not all fit), and grows the scrolled content to hold them.
     */
    public void resizeScrollableResults() {
        Insets insets = getInsets();
        int height = rows.size() * rowHeight;
        int width = getWidth() - insets.left - insets.right;
        // The scrollbar width is reserved only when the rows overflow. For example, 5 rows of 30
        // px = 150 > an inner height of 140, so every row loses the scrollbar width.
        if (height > getHeight() - insets.top - insets.bottom) {
            width -= getVerticalScrollBar().getPreferredSize().width;
        }
        int top = 0;
        for (S2CJPanel row : rows.values()) {
            row.setBounds(0, top, width, rowHeight);
            top += rowHeight;
        }
        // With a null layout, the preferred size is what tells the viewport how far it can scroll.
        rowsPanel.setPreferredSize(new Dimension(width, height));
        revalidate();
        repaint();
    }

    /**
     * Shows an html message in place of the rows; a non-empty link opens in the browser when the
     * message is clicked.
     */
    public void displayMessage(String html, Font font, Color bg, String link) {
        JLabel message = new JLabel(IdeaUtils.html(html), SwingConstants.CENTER);
        message.setFont(font);
        message.setBackground(bg);
        message.setOpaque(true);
        if (!Utils.isNullOrEmpty(link)) {
            message.setCursor(new Cursor(Cursor.HAND_CURSOR));
            message.addMouseListener(new S2CMouseClickListener() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    IdeaUtils.openBrowser(link);
                }
            });
        }
        setViewportView(message);
        revalidate();
        repaint();
    }

    /**
     * How many rows fit without a scrollbar.
     */
    public int getMaxResultsDisplayed() {
        Insets insets = getInsets();
        // Rounds down, and rowHeight must not be zero. An inner height of 100 with rows of 30
        // gives 3.
        return (getHeight() - insets.top - insets.bottom) / rowHeight;
    }
}
