/*
 * Switches, inside one CardLayout panel, between a text component and an optional placeholder
 * label. Clicking the label shows the text card and focuses it. When the text loses focus, the
 * panel records the text and, while considerSwitchCard is set, shows the label again if the text
 * is blank. The text component may be a JTextField, JPasswordField, JTextArea or JEditorPane; each
 * text operation checks these types and does nothing for any other. The whole panel can also be
 * wrapped in a JBScrollPane, returned by getScrollPane.
 */
package com.mirafen.intellij.plugin;

import com.intellij.ui.components.JBScrollPane;
import com.mirafen.intellij.plugin.dialogs.S2CView;
import com.mirafen.utils.Utils;

import java.awt.CardLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class RollableText extends JPanel {

    private JComponent text;
    private JLabel label;
    /**
     * A cached copy of the text. switchRightCard reads it, so it must be refreshed through
     * updateTextContent before that decision.
     */
    private String textContent = "";
    private JBScrollPane scrolledPane;

    /**
     * When false, a focus loss only updates textContent and leaves the visible card unchanged.
     */
    private volatile boolean considerSwitchCard = true;

    public static final String TEXT_IDX = "text";
    public static final String LABEL_IDX = "label";

    public RollableText(String initialTextContent, JComponent textCompo, JLabel labelCompo, boolean addScroll) {
        this(initialTextContent, textCompo, labelCompo, addScroll, false);
    }

    /**
     * The component is editable only when a label is given; with a null label it stays read-only
     * and always on the text card.
     */
    public RollableText(String initialTextContent, JComponent textCompo, JLabel labelCompo, boolean addScroll, boolean wrapText) {
        this.text = textCompo;
        this.label = labelCompo;
        this.textContent = initialTextContent;

        if (textCompo instanceof JTextField) {
            ((JTextField) textCompo).setText(initialTextContent);
            ((JTextField)textCompo).setEditable(labelCompo != null);
        } else if (textCompo instanceof JPasswordField) {
            ((JPasswordField)textCompo).setText(initialTextContent);
            ((JPasswordField)textCompo).setEditable(labelCompo != null);
        } else if (textCompo instanceof JTextArea) {
            ((JTextArea)textCompo).setText(initialTextContent);
            ((JTextArea) textCompo).setEditable(labelCompo != null);
            // Word wrapping applies only to JTextArea; the flag is ignored for the other types.
            if (wrapText) {
                ((JTextArea) textCompo).setLineWrap(true);
                ((JTextArea) textCompo).setWrapStyleWord(true);
            }
        } else if (textCompo instanceof JEditorPane) {
            ((JEditorPane)textCompo).setText(initialTextContent);
            ((JEditorPane) textCompo).setEditable(labelCompo != null);
        }

        CardLayout cardLayout = new CardLayout();

        setLayout(cardLayout);
        // CardLayout shows the first card added, so the panel starts on the text card, not the
        // label.
        add(textCompo, TEXT_IDX);

        if (labelCompo != null) {
            if (!addScroll) {
                // With addScroll the border goes on the scroll pane instead, so only an unscrolled
                // label gets its own border.
                labelCompo.setBorder(BorderFactory.createLineBorder(S2CView.LIGHT_GREY));
            }
            add(labelCompo, LABEL_IDX);
            labelCompo.addMouseListener(new S2CMouseClickListener() {
                public void mouseClicked(MouseEvent e) {
                    showText();
                }
            });
        }

        textCompo.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {}

            @Override
            public void focusLost(FocusEvent e) {
                // The text is read before the card check, so an edit that empties the field brings
                // the label back.
                updateTextContent();
                if (considerSwitchCard) {
                    switchRightCard();
                }
            }
        });

        if (addScroll) {
            // The scroll pane wraps this whole panel. Its bounds copy the text component's current
            // position and height and add 15 to the width, so 200 becomes 215.
            scrolledPane = new JBScrollPane(this);
            scrolledPane.setBounds(textCompo.getX(), textCompo.getY(), textCompo.getWidth() + 15, textCompo.getHeight());
            scrolledPane.setBorder(BorderFactory.createLineBorder(S2CView.LIGHT_GREY));

            // Both scroll bars move 16 pixels per unit step.
            scrolledPane.getVerticalScrollBar().setUnitIncrement(16);
            scrolledPane.getHorizontalScrollBar().setUnitIncrement(16);
        } else {
            textCompo.setBorder(BorderFactory.createLineBorder(S2CView.LIGHT_GREY));
        }
    }

    private void updateTextContent() {
        if (text instanceof JTextField) {
            textContent = ((JTextField)text).getText();
        } else if (text instanceof JPasswordField) {
            textContent = ((JPasswordField)text).getText();
        } else if (text instanceof JTextArea) {
            textContent = ((JTextArea)text).getText();
        } else if (text instanceof JEditorPane) {
            textContent = ((JEditorPane)text).getText();
        }
    }

    /**
     * This is null unless the panel was built with addScroll true.
     */
    public JScrollPane getScrollPane() {
        return scrolledPane;
    }

    /**
     * The text is read from the component first, so the result includes typing that has not yet
     * lost focus.
     */
    public String getTextContent() {
        updateTextContent();
        return textContent;
    }

    public void setTextContent(String textToSet) {
        if (text instanceof JTextField) {
            ((JTextField)text).setText(textToSet);
        } else if (text instanceof JPasswordField) {
            ((JPasswordField)text).setText(textToSet);
        } else if (text instanceof JTextArea) {
            ((JTextArea)text).setText(textToSet);
        } else if (text instanceof JEditorPane) {
            ((JEditorPane)text).setText(textToSet);
        }
        // The cache is updated and the panel ends on the text card with focus, even when the new
        // text is blank.
        textContent = textToSet;
        showText();
    }

    public void setConsiderSwitchCard(boolean considerSwitchCard) {
        this.considerSwitchCard = considerSwitchCard;
    }

    /**
     * This does nothing without a label. Null or whitespace-only text, such as "  ", shows the
     * label; anything else shows the text.
     */
    public void switchRightCard() {
        if (label != null) {
            CardLayout cl = (CardLayout) getLayout();
            if (Utils.isNullOrWhitespace(textContent)) {
                cl.show(this, LABEL_IDX);
            } else {
                cl.show(this, TEXT_IDX);
            }
        }
    }

    public void scrollToTop() {
        if (text instanceof JTextField) {
            ((JTextField)text).setCaretPosition(0);
        } else if (text instanceof JPasswordField) {
            ((JPasswordField)text).setCaretPosition(0);
        } else if (text instanceof JTextArea) {
            ((JTextArea)text).setCaretPosition(0);
        } else if (text instanceof JEditorPane) {
            ((JEditorPane)text).setCaretPosition(0);
        }
    }

    /**
     * grabFocus asks for focus; a later focus loss runs the listener that may switch back to the
     * label.
     */
    public void showText() {
        CardLayout cl = (CardLayout) getLayout();
        cl.show(this, TEXT_IDX);
        text.grabFocus();
    }
}
