/*
 * Builds a dialog that either collects a new snippet (title, description, code, tags, target group
 * and name/value properties) and saves it through the snippets web service, or shows a stored
 * snippet read-only when one is passed in. The constructor lays out every component with fixed
 * bounds, and the non-null snipToView switch decides editability, which key and mouse listeners
 * are attached, the copy button, author labels and a background view-hit record. Properties live
 * as rows in a scrollable panel, each row holding a name combo, a value combo and a remove label
 * tagged with a time-derived row id. readPropertyRows rebuilds the properties field from those
 * rows, refreshAvailableDefProperties refills every combo from the default-property map, and the
 * fireValueChangeEvent flag mutes the combo listeners while items are being replaced. Saving runs
 * doAction, then saveInput, then isValidInput, then a deferred service call that closes the dialog
 * or shows the error.
 */
package com.mirafen.intellij.plugin.dialogs;

import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.components.JBViewport;
import com.mirafen.entities.DefaultProperty;
import com.mirafen.entities.Group;
import com.mirafen.entities.GroupComparator;
import com.mirafen.entities.ShareOption;
import com.mirafen.entities.Snippet;
import com.mirafen.entities.SnippetProperty;
import com.mirafen.intellij.plugin.Icons;
import com.mirafen.intellij.plugin.IdeaUtils;
import com.mirafen.intellij.plugin.RollableText;
import com.mirafen.intellij.plugin.S2CComboBox;
import com.mirafen.intellij.plugin.S2CJPanel;
import com.mirafen.intellij.plugin.S2CKeyListener;
import com.mirafen.intellij.plugin.S2CMouseClickListener;
import com.mirafen.utils.Utils;
import com.mirafen.wsframework.BaseWS;
import com.mirafen.wsframework.PropertiesWS;
import com.mirafen.wsframework.SnippetsWS;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.log4j.Logger;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * Mode is fixed at construction: a non-null snippet makes every field read-only and hides the save
 * controls, otherwise the dialog starts empty apart from the selected editor text and any detected
 * properties.
 */
public
class AddSnippetView extends
    S2CView
{
    private static Logger log = Logger.getLogger(AddSnippetView.class);

    /**
     * The three RollableText panels get the grey hint label as their third argument in edit mode
     * and null in view mode, where they start with the stored snippet's text instead.
     */
    private RollableText titlePanel;
    private RollableText descriptionPanel;
    private RollableText tagsPanel;
    private RSyntaxTextArea codeStyledText;
    private RTextScrollPane codePanel;
    /**
     * Holds GroupComboItem entries; saveInput turns the selected entry's groupID into targetGroup.
     */
    private JComboBox groupsCombo;
    /**
     * scrolledProperties uses a null layout, so each row is placed by explicit coordinates;
     * propertiesCompo is the scroll pane that wraps it and only scrolls vertically.
     */
    private JPanel scrolledProperties;
    private JScrollPane propertiesCompo;
    /**
     * A JLabel with an icon serves as the save button; it is created in both modes because the Tab
     * handlers of the groups combo and tags field move focus to it, but it is only placed and
     * wired in edit mode.
     */
    private JLabel saveButton;
    private JProgressBar progressBar;
    private JLabel lblAuthor;
    private JLabel linkOrigSource;

    private static final String LN = "<br/>";
    /**
     * Shown in the grey hint label of the title field; isValidInput compares the entered text to
     * it ignoring case and treats a match as empty, so the HTML breaks are part of the compared
     * text.
     */
    private static final String DEFAULT_TITLE = "Add a short title to your snippet here!<br/>"
                                                +
                                                "i.e. a method signature and where you will use it";
    private static final String DEFAULT_DESCR = "Describe your snippet here!<br/>"
                                                +
                                                "i.e. a comment over a method and peculiar information needed to maximize the utility <br/>" +
                                                "of this snippet in the future and for other people";
    /**
     * Only used by isValidInput, which clears code that equals this text ignoring case before the
     * length check.
     */
    private static final String DEFAULT_CODE  = " Add snippet content here!<br/>"
                                                +
                                                "This is the actual content you want to preserve, in order to use it in your future projects <br/>"
                                                +
                                                "i.e. an utility method, a batch statement, a class, etc.";
    private static final String DEFAULT_TAGS  = " Add some tags to ease the retrieval of the <br/> " +
                                                "snippet in the future.<br/>They schematically define its scope.<br/>" +
                                                "i.e. socket communication tcp";
    /**
     * Text of the light-blue label that appears while the mouse is over the tags field in edit
     * mode.
     */
    private static final String TAGS_TOOLTIP  = "Separate each tag with a space: socket communication tcp.<br/>" +
                                                "Or to join 2 words together in one tag, use double quotes: \"read USB\"";
    /**
     * selectedText keeps the editor selection after leading tabs or spaces are trimmed; the four
     * strings below are filled by saveInput, normalised by isValidInput and read by the deferred
     * save.
     */
    private String selectedText;
    private String title = "";
    private String description = "";
    private String code = "";
    private String tags = "";
    /**
     * Rebuilt from scratch by every readPropertyRows call, so it only reflects rows that had both
     * a name and a value at the last read.
     */
    private List<SnippetProperty> properties = new ArrayList<SnippetProperty>();

    private Snippet snipToView = null;
    /**
     * Stays -1 until saveInput reads a selected GroupComboItem; the save falls back to the user's
     * personal group for any negative value, while 0 means the EVERYONE entry.
     */
    private int targetGroup = -1;
    private boolean viewOnlyMode = false;

    private SnippetsWS snipRepo = new SnippetsWS();
    /**
     * Shared across all dialogs; defaultProperties is fetched once when the class loads and
     * fetched again by checkDefaultPropertyExistence whenever it is null or empty.
     */
    private static PropertiesWS propRepo = new PropertiesWS();
    private static GroupComparator comparator = new GroupComparator();
    private static Map<String, DefaultProperty> defaultProperties = propRepo.getDefaultProperties();

    /**
     * Layout values in pixels used by the absolute bounds below; txtWidth 600 is the width of the
     * title, description and code panes, tagsWidth 265 the width of the tags pane.
     */
    private static final int marginLeft = 15;
    private static final int txtWidth = 600;
    private static final int propertiesHeight = 470;
    private static final int tooltipHeight = 610;
    private static final int upperCornerTooltip = 16;
    private static final int tagsWidth = 265;

    /**
     * Set to false around every programmatic change of combo items so the ActionListeners return
     * early instead of adding rows or refilling combos; each caller saves and restores the
     * previous value, so nested changes keep the outer setting.
     */
    private volatile boolean fireValueChangeEvent = true;

    public AddSnippetView(String selectedText, Snippet snipToView, List<SnippetProperty> detectedProperties)
    {
        // Both the parameter and the field get the trimmed text, because the parameter is what
        // later seeds the code editor.
        this.selectedText = selectedText = Utils.trimStartingTabsOrSpaces(selectedText);
        this.snipToView = snipToView;
        this.viewOnlyMode = snipToView != null;

        if (viewOnlyMode)
        {
            setTitle("View Snippet");
        }
        else
        {
            setTitle("Add a new snippet");
        }

        setBackground(Color.WHITE);
        // Every child below is positioned with setBounds, so these 645 by 730 pixels frame all
        // hard-coded coordinates.
        setSize(645, 730);

        // ============================================================
        // Name panel
        // ============================================================

        JLabel lblTitle = new JLabel();
        lblTitle.setForeground(LIGHT_GREY);
        lblTitle.setBackground(Color.WHITE);
        lblTitle.setFont(ADD_SNIP_TEXT);
        lblTitle.setOpaque(true);
        lblTitle.setBounds(marginLeft + 10, 18, txtWidth - 45, 30);
        lblTitle.setText(IdeaUtils.marginLabel(DEFAULT_TITLE, 5, 0));

        final JTextArea titleText = new JTextArea();
        titleText.setBackground(Color.WHITE);
        titleText.setFont(ADD_SNIP_TEXT);
        titleText.setBounds(marginLeft, 15, txtWidth - 15, 40);
        if (!viewOnlyMode)
        {
            titleText.addKeyListener(new S2CKeyListener()
            {
                @Override
                public
                void keyPressed(KeyEvent e)
                {
                    // The Tab press is consumed so it is not handled any further by the text area;
                    // focus is moved by hand on release instead.
                    if (e.getKeyCode() == KeyEvent.VK_TAB) e.consume();
                }

                @Override
                public
                void keyReleased(KeyEvent e)
                {
                    if (e.getKeyCode() == KeyEvent.VK_TAB)
                    {
                        // Tab from the title goes to the description panel; any other released key
                        // is handed to checkEnterKeyPressure.
                        descriptionPanel.showText();
                    }
                    else
                    {
                        checkEnterKeyPressure(e);
                    }
                }
            });
        }
        // View mode seeds the panel with the stored name and no hint label; edit mode starts empty
        // with the grey hint.
        if (viewOnlyMode)
        {
            titlePanel = new RollableText(snipToView.getName(), titleText,
                null, true, true);
        }
        else
        {
            titlePanel = new RollableText("", titleText, lblTitle, true,
                true);
        }
        titlePanel.setBounds(marginLeft, 15, txtWidth, 40);
        contentPane.add(titlePanel.getScrollPane());

        // ============================================================
        // Description panel
        // ============================================================

        JLabel lblDescription = new JLabel();
        lblDescription.setForeground(LIGHT_GREY);
        lblDescription.setBackground(Color.WHITE);
        lblDescription.setFont(ADD_SNIP_TEXT);
        lblDescription.setOpaque(true);
        lblDescription.setBounds(marginLeft + 10, 73, txtWidth - 45, 45);
        lblDescription
            .setText(IdeaUtils.marginLabel(DEFAULT_DESCR,
                5, 0));

        final JTextArea descriptionText = new JTextArea();
        descriptionText.setBackground(Color.WHITE);
        descriptionText.setFont(ADD_SNIP_TEXT);
        descriptionText.setBounds(marginLeft, 70, txtWidth - 15, 60);
        if (!viewOnlyMode)
        {
            descriptionText.addKeyListener(new S2CKeyListener()
            {
                @Override
                public
                void keyPressed(KeyEvent e)
                {
                    if (e.getKeyCode() == KeyEvent.VK_TAB) e.consume();
                }

                @Override
                public
                void keyReleased(KeyEvent e)
                {
                    if (e.getKeyCode() == KeyEvent.VK_TAB)
                    {
                        // Tab from the description moves straight into the code editor.
                        codeStyledText.grabFocus();
                    }
                }
            });
        }
        if (viewOnlyMode)
        {
            descriptionPanel = new RollableText(snipToView.getDescr(),
                descriptionText, null, true, true);
        }
        else
        {
            descriptionPanel = new RollableText("",
                descriptionText, lblDescription, true, true);
        }
        descriptionPanel.setBounds(marginLeft, 70, txtWidth, 60);
        contentPane.add(descriptionPanel.getScrollPane());

        // ============================================================
        // CODE panel
        // ============================================================

        if (viewOnlyMode)
        {
            // In view mode the editor shows the stored code instead of the editor selection.
            selectedText = snipToView.getCode();
        }

        // The syntax area is built from this text, so a missing selection becomes an empty editor.
        if (selectedText == null) selectedText = "";
        codeStyledText = new RSyntaxTextArea(selectedText);
        // The maximum width of 590 matches the bounds below, while the huge height lets long code
        // grow inside the scroll pane.
        codeStyledText.setMaximumSize(new Dimension(590, 1000000));
        codeStyledText.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_JAVA);
        codeStyledText.setBackground(Color.WHITE);
        codeStyledText.setCodeFoldingEnabled(true);
        codeStyledText.setClearWhitespaceLinesEnabled(true);
        codeStyledText.setBounds(15, 145, 590, 280);
        codeStyledText.setAntiAliasingEnabled(true);
        // View mode keeps the code read-only; the find/replace mouse adapter is attached in both
        // modes.
        codeStyledText.setEditable(!viewOnlyMode);
        codeStyledText.addMouseListener(new FindReplaceMouseAdapter(codeStyledText));

        // The RTextScrollPane shows the editor with a gutter and fold indicators; it is the scroll
        // pane, not the editor, that is added to the dialog.
        RTextScrollPane sp = new RTextScrollPane(codeStyledText);
        sp.setFoldIndicatorEnabled(true);
        sp.setBounds(15, 145, 600, 280);
        contentPane.add(sp);

        // ============================================================
        // Copy Code button
        // ============================================================

        if (viewOnlyMode)
        {
            // The clipboard contents are captured once from the editor text; in view mode the
            // editor is read-only, so this text matches what is displayed.
            final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            final StringSelection data = new StringSelection(codeStyledText.getText());
            final JLabel btnCopy = new JLabel();
            btnCopy.setHorizontalAlignment(SwingConstants.CENTER);
            btnCopy.setBackground(LIGHT_GREY);
            btnCopy.setForeground(Color.WHITE);
            btnCopy.setFont(new Font("Verdana", Font.BOLD, 13));
            // 15 + 485 = 500 px from the left, and 425 px from the top, just below the code pane,
            // which ends at 145 + 280.
            btnCopy.setBounds(marginLeft + 485, 425, 115, 20);
            btnCopy.setOpaque(true);
            btnCopy.setText("COPY CODE");
            btnCopy.setCursor(new Cursor(Cursor.HAND_CURSOR));
            btnCopy.addMouseListener(new S2CMouseClickListener()
            {
                @Override
                public void mousePressed(MouseEvent e)
                {
                    // Turning blue on press and back to grey on release gives click feedback; the
                    // copy itself happens on press.
                    btnCopy.setBackground(BLUE);
                    // The StringSelection is passed both as the contents and as their
                    // ClipboardOwner.
                    clipboard.setContents(data, data);
                }

                @Override
                public
                void mouseClicked(MouseEvent e)
                {
                }

                @Override
                public void mouseReleased(MouseEvent e)
                {
                    btnCopy.setBackground(LIGHT_GREY);
                }
            });
            contentPane.add(btnCopy);
        }

        // ============================================================
        // Spacer
        // ============================================================

        JLabel spacer = new JLabel();
        spacer.setBackground(Color.WHITE);
        spacer.setBounds(marginLeft, 445, txtWidth, 20);
        spacer.setIcon(Icons.SPACER);
        contentPane.add(spacer);

        // ============================================================
        // 'visible to' Label
        // ============================================================

        JLabel lblVisibleTo = new JLabel();
        lblVisibleTo.setForeground(LIGHT_GREY);
        lblVisibleTo.setBackground(Color.WHITE);
        lblVisibleTo.setFont(LBL_TEXT);
        lblVisibleTo.setText("Visible to");
        lblVisibleTo.setBounds(marginLeft, 470, 60, 20);
        contentPane.add(lblVisibleTo);

        // ============================================================
        // Groups Combo
        // ============================================================

        groupsCombo = new JComboBox(new GroupComboItem[ 0 ]);
        groupsCombo.setFont(LBL_TEXT);
        groupsCombo.setBounds(marginLeft + 65, 470, 200, 25);
        if (!viewOnlyMode)
        {
            groupsCombo.addKeyListener(new S2CKeyListener()
            {
                @Override
                public
                void keyPressed(KeyEvent e)
                {
                    if (e.getKeyCode() == KeyEvent.VK_TAB) e.consume();
                }

                @Override
                public
                void keyReleased(KeyEvent e)
                {
                    // Unlike the text fields, only Tab and Enter are handled here: Tab jumps to
                    // the save button and Enter goes to checkEnterKeyPressure.
                    if (e.getKeyCode() == KeyEvent.VK_TAB)
                    {
                        saveButton.grabFocus();
                    }
                    else if (e.getKeyCode() == KeyEvent.VK_ENTER)
                    {
                        checkEnterKeyPressure(e);
                    }
                }
            });
        }
        groupsCombo.setEnabled(!viewOnlyMode);
        // Edit mode loads groups with fromServer true, view mode with false; the disabled combo
        // still shows the snippet's group as its selection.
        setGroupsCombo(!viewOnlyMode);
        contentPane.add(groupsCombo);

        Object selItem = groupsCombo.getSelectedItem();
        // If the first load left no labelled selection, the list is loaded again with fromServer
        // true.
        if (selItem == null || Utils.isNullOrEmpty(selItem.toString()))
        {
            setGroupsCombo(true);
        }

        if (viewOnlyMode)
        {
            // Visibility rights are asked first with false and, only if denied, again with true;
            // either yes shows the publish button.
            boolean isAllowedToChangeVisib = snipToView.isAllowedToChangeVisibility(BaseWS.getCurrentUser(), false);
            if (!isAllowedToChangeVisib)
            {
                isAllowedToChangeVisib = snipToView.isAllowedToChangeVisibility(BaseWS.getCurrentUser(), true);
            }
            if (isAllowedToChangeVisib)
            {
                // The combo gives up its height plus 5 pixels of width for a square button; with
                // 200 by 25 it shrinks to 170, ending at x 250, and the 25-pixel button starts at
                // 15 + 240 = 255.
                Dimension oldSize = groupsCombo.getSize();
                int y = (int) oldSize.getHeight();
                groupsCombo.setSize((int) (oldSize.getWidth() - y - 5), y);
                JLabel btnViewChannels = new JLabel();
                btnViewChannels.setBounds(marginLeft + 240, 470, y, y);
                btnViewChannels.setIcon(Icons.PUBLISH);
                btnViewChannels.setCursor(new Cursor(Cursor.HAND_CURSOR));
                btnViewChannels.addMouseListener(new S2CMouseClickListener()
                {
                    @Override
                    public
                    void mouseClicked(MouseEvent e)
                    {
                        // Opens the publishing dialog for the snippet being viewed.
                        PublishView dialog = new PublishView(snipToView);
                        dialog.setVisible(true);
                    }
                });
                contentPane.add(btnViewChannels);
            }
        }

        // ============================================================
        // Tags panel
        // ============================================================

        JLabel lblTags = new JLabel();
        lblTags.setForeground(LIGHT_GREY);
        lblTags.setBackground(Color.WHITE);
        lblTags.setFont(ADD_SNIP_TEXT);
        lblTags.setOpaque(true);
        lblTags.setBounds(marginLeft + 10, 507, tagsWidth - 30, 70);
        lblTags.setText(IdeaUtils.marginLabel(DEFAULT_TAGS, 5, 0));

        final JTextArea tagsText = new JTextArea();
        tagsText.setBackground(Color.WHITE);
        tagsText.setFont(LBL_TEXT);
        tagsText.setBounds(marginLeft, 504, tagsWidth - 15, 90);
        if (!viewOnlyMode)
        {
            tagsText.addKeyListener(new S2CKeyListener()
            {
                @Override
                public
                void keyPressed(KeyEvent e)
                {
                    if (e.getKeyCode() == KeyEvent.VK_TAB) e.consume();
                }

                @Override
                public
                void keyReleased(KeyEvent e)
                {
                    if (e.getKeyCode() == KeyEvent.VK_TAB)
                    {
                        // Tab from the tags field jumps to the save button, skipping the property
                        // rows.
                        saveButton.grabFocus();
                    }
                    else
                    {
                        checkEnterKeyPressure(e);
                    }
                }
            });
        }

        if (viewOnlyMode)
        {
            tagsPanel = new RollableText(snipToView.stringTags(), tagsText,
                null, true, true);
        }
        else
        {
            tagsPanel = new RollableText("", tagsText, lblTags, true,
                true);
        }
        tagsPanel.setBounds(marginLeft, 504, tagsWidth, 90);
        contentPane.add(tagsPanel.getScrollPane());

        if (!viewOnlyMode)
        {
            // The tooltip is only built in edit mode: a corner icon placed just below the tags
            // pane (504 + 90 = 594) and the explanation label at y 610, both hidden until hovered.
            Color tooltipColor = new Color(153, 204, 255); // light blue
            final JLabel upperCorner = new JLabel();
            upperCorner.setIcon(Icons.TAGS);
            upperCorner.setBounds(marginLeft, 594, upperCornerTooltip, upperCornerTooltip);
            upperCorner.setVisible(false);
            contentPane.add(upperCorner);

            final JLabel lblTooltip = new JLabel();
            lblTooltip.setBounds(marginLeft, tooltipHeight, 470, 50);
            lblTooltip.setFont(LBL_TEXT);
            lblTooltip.setText(IdeaUtils.marginLabel(TAGS_TOOLTIP, 5, 0));
            lblTooltip.setVisible(false);
            lblTooltip.setBackground(tooltipColor);
            lblTooltip.setOpaque(true);
            contentPane.add(lblTooltip);

            S2CMouseClickListener tooltip = new S2CMouseClickListener()
            {
                @Override
                public
                void mouseClicked(MouseEvent e)
                {
                }

                @Override
                public
                void mouseEntered(MouseEvent e)
                {
                    // Entering the tags text shows both parts of the tooltip and leaving hides
                    // them again.
                    lblTooltip.setVisible(true);
                    upperCorner.setVisible(true);
                }

                @Override
                public
                void mouseExited(MouseEvent e)
                {
                    lblTooltip.setVisible(false);
                    upperCorner.setVisible(false);
                }
            };

            tagsText.addMouseListener(tooltip);
        }

        // Properties panel
        paintListProperties();
        if (snipToView != null)
        {
            // This local list hides the properties field; the field is only rebuilt by
            // readPropertyRows.
            List<SnippetProperty> properties = snipToView.getProperties();
            if (properties != null)
            {
                for (SnippetProperty prop : properties)
                {
                    addPropertyRow(prop);
                }
            }
            // Each added row scrolls the panel down to itself, so the scroll back to the top is
            // queued to run after those additions and layout.
            SwingUtilities.invokeLater(new Runnable()
            {
                public
                void run()
                {
                    propertiesCompo.getVerticalScrollBar().setValue(0);
                }
            });
        }
        else
        {
            if (detectedProperties != null)
            {
                for (SnippetProperty prop : detectedProperties)
                {
                    addPropertyRow(prop);
                }
            }

            tagsPanel.setTextContent("");
            tagsPanel.switchRightCard();

            addPropertyRow(null);
        }

        // The author line appears only in view mode with a non-empty creator; with a source link
        // it is labelled as original source and a clickable link label is added below it at y 640.
        if (viewOnlyMode && !Utils.isNullOrEmpty(snipToView.getCreatorName()))
        {
            lblAuthor = new JLabel();
            lblAuthor.setFont(LBL_TEXT);
            lblAuthor.setForeground(LIGHT_GREY);
            lblAuthor.setBackground(Color.WHITE);
            if (!Utils.isNullOrEmpty(snipToView.getLinkToSource()))
            {
                setAuthorLabel("Original Source: " + snipToView.getCreatorName());

                linkOrigSource = new JLabel();
                linkOrigSource.setFont(LBL_TEXT);
                linkOrigSource.setForeground(LIGHT_GREY);
                linkOrigSource.setBackground(Color.WHITE);
                linkOrigSource.setCursor(new Cursor(Cursor.HAND_CURSOR));
                linkOrigSource.setText("<html><a>" + snipToView.getLinkToSource() + "</a></html>");
                linkOrigSource.addMouseListener(new MouseAdapter()
                {
                    @Override
                    public
                    void mouseClicked(MouseEvent e)
                    {
                        // The browser is opened with the raw link text stored on the snippet, not
                        // the HTML shown in the label.
                        String completeUrl = snipToView.getLinkToSource();
                        IdeaUtils.openBrowser(completeUrl);
                    }
                });
                linkOrigSource.setBounds(marginLeft,
                    640, 600, 35);
                contentPane.add(linkOrigSource);
            }
            else
            {
                setAuthorLabel("Author: " + snipToView.getCreatorName());
            }

            lblAuthor.setBounds(marginLeft,
                600, 265, 35);
            contentPane.add(lblAuthor);
        }

        progressBar = new JProgressBar();
        progressBar.setBounds(marginLeft, 610, tagsWidth - 15, 20);
        // Indeterminate and hidden; doAction shows it just before the save and the deferred save
        // hides it again.
        progressBar.setIndeterminate(true);
        progressBar.setVisible(false);
        progressBar.setOpaque(true);
        progressBar.setBackground(Color.WHITE);
        contentPane.add(progressBar);

        errorMsgLabel = new JLabel();
        errorMsgLabel.setFont(LBL_TEXT);
        errorMsgLabel.setForeground(Color.red);
        errorMsgLabel.setBackground(Color.WHITE);
        // The error label shares its spot with the progress bar and the author label, below the
        // tags pane.
        errorMsgLabel.setBounds(marginLeft, 600, tagsWidth - 15, 50);
        errorMsgLabel.setText("An error occurred while saving the snippet");
        errorMsgLabel.setVisible(false);
        setErrorMessage(null);
        contentPane.add(errorMsgLabel);

        if (snipToView != null)
        {
            // The view hit is recorded on a background Timer thread after 10 ms, so the network
            // call does not block the dialog. The Timer is cancelled once the hit is stored.
            final Timer storeHitTimer = new Timer();
            storeHitTimer.schedule(new TimerTask()
            {
                @Override
                public
                void run()
                {
                    // Runs on the Timer's own thread, so the service call happens outside the
                    // Swing event thread.
                    snipRepo.storeHit(snipToView.getId());
                    storeHitTimer.cancel();
                }
            }, 10);
        }

        // Created in both modes so the Tab handlers above never see a null field.
        saveButton = new JLabel();
        if (!viewOnlyMode)
        {
            saveButton
                .setBounds(marginLeft + 500, 660, 98, 24);
            saveButton.setIcon(Icons.SAVE_SNIP);
            saveButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
            saveButton.addMouseListener(new S2CMouseClickListener()
            {
                @Override
                public
                void mouseClicked(MouseEvent e)
                {
                    doAction();
                }
            });
            contentPane.add(saveButton);
        }

        titlePanel.switchRightCard();
        descriptionPanel.switchRightCard();
        tagsPanel.switchRightCard();

        if (viewOnlyMode)
        {
            // These are process-wide UIManager defaults for disabled combo colours, so they are
            // not limited to this dialog.
            UIManager.put("ComboBox.disabledBackground", new Color(212, 212,
                210));
            UIManager.put("ComboBox.disabledForeground", Color.BLACK);
            titlePanel.scrollToTop();
            descriptionPanel.scrollToTop();
            // The caret is set to the start so the viewer opens at the first line of code rather
            // than at the end of the inserted text.
            codeStyledText.setCaretPosition(0);
            tagsPanel.scrollToTop();
        }
    }

    /**
     * Rebuilds the group list: "ONLY ME" with the personal group ID first, then the user's groups
     * sorted by the comparator without the personal group, and "EVERYONE" with ID 0 last; with no
     * user logged in only "EVERYONE" is added.
     */
    private
    void setGroupsCombo(boolean fromServer)
    {
        groupsCombo.removeAllItems();
        if (BaseWS.getCurrentUser() != null)
        {
            List<Group> userGroups = BaseWS.getCurrentUser().getGroups(fromServer);
            Collections.sort(userGroups, comparator);
            addGroupToCombo("ONLY ME", BaseWS.getCurrentUser()
                .getPersonalGroupID());
            for (Group g : userGroups)
            {
                // The personal group is already listed as "ONLY ME", so it is skipped to avoid a
                // second entry with the same ID.
                if (BaseWS.getCurrentUser().getPersonalGroupID() == g.getId())
                {
                    continue;
                }
                addGroupToCombo(g.getName(), g.getId());
            }
        }
        addGroupToCombo("EVERYONE", 0);
    }

    private
    void setAuthorLabel(String content)
    {
        lblAuthor.setText(content);
    }

    /**
     * Rows are 27 pixels apart and drawn 25 high, leaving a 2-pixel gap; SCROLL_WIDTH is 265 + 65
     * = 330, ROW_WIDTH 327, and SCROLL_MIN_HEIGHT 27 * 6 + 3 = 165, room for six rows.
     */
    private static int PROPERTY_ROW_HEIGHT = 27;
    /**
     * Counts the rows now in the panel; addPropertyRow increments it and the remove handler
     * decrements it, and it sets the y of the next row.
     */
    private int numPropRows = 0;
    private static int SCROLL_WIDTH = tagsWidth + 65;
    private static int ROW_WIDTH = SCROLL_WIDTH - 3;
    private static int SCROLL_MIN_HEIGHT = PROPERTY_ROW_HEIGHT * 6 + 3;

    /**
     * The inner panel is 315 by 160 inside a 330 by 165 scroll pane at x 285, y 470, to the right
     * of the tags pane; its preferred size, not its bounds, drives the scroll range.
     */
    private
    void paintListProperties()
    {
        scrolledProperties = new JPanel();
        scrolledProperties.setOpaque(true);
        scrolledProperties.setBounds(tagsWidth + 20, propertiesHeight, SCROLL_WIDTH - 15, SCROLL_MIN_HEIGHT - 5);
        scrolledProperties.setBackground(Color.WHITE);
        scrolledProperties.setLayout(null);
        scrolledProperties.setPreferredSize(new Dimension(SCROLL_WIDTH - 15, SCROLL_MIN_HEIGHT - 5));

        propertiesCompo = new JBScrollPane(scrolledProperties);
        propertiesCompo.setSize(SCROLL_WIDTH, SCROLL_MIN_HEIGHT);
        propertiesCompo.setBackground(Color.WHITE);
        propertiesCompo.setLocation(tagsWidth + 20, propertiesHeight);
        propertiesCompo.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        contentPane.add(propertiesCompo);
    }

    /**
     * Preferred height is the row count times 27 but never below 165; with 8 rows it becomes 216,
     * so the scroll pane can scroll past the six visible rows.
     */
    private
    void resizeScrollableProperties()
    {
        int actualHeight = numPropRows * PROPERTY_ROW_HEIGHT;
        scrolledProperties.setPreferredSize(new Dimension(SCROLL_WIDTH - 15, Math.max(actualHeight, SCROLL_MIN_HEIGHT)));
    }

    /**
     * Current milliseconds rounded down to a multiple of one billion when the class loads, so a
     * row id of now minus this offset starts below one billion and fits in an int; for
     * 5,123,456,789 ms the offset is 5,000,000,000 and the id 123,456,789.
     */
    private static long OFFSET_INDEX_ROW = ((System.currentTimeMillis() / 1000000000) * 1000000000);
    private static final int ROWELEM_HEIGHT = 21;
    /**
     * Attribute keys set on rows and combos: PROP_DATA_NAME marks a combo as name (1) or value
     * (2), and PROP_DATA_ROW stores the row id.
     */
    private static final String PROP_DATA_NAME = "$$$PropName";
    private static final String PROP_DATA_ROW  = "$$$PropRow";
    private static final int PROP_DATA_TYPE_NAME  = 1;
    private static final int PROP_DATA_TYPE_VALUE = 2;

    /**
     * Appends one row at y = numPropRows * 27 holding a name combo at x 1, a value combo at x 144
     * and a remove label at x 288; a null prop gives the empty trailing row, where only the name
     * combo is shown.
     */
    private
    void addPropertyRow(SnippetProperty prop)
    {
        final int rowIndex = (int) (System.currentTimeMillis() - OFFSET_INDEX_ROW);

        final S2CJPanel rowCompo = new S2CJPanel();
        rowCompo.setLocation(0, numPropRows * PROPERTY_ROW_HEIGHT);
        rowCompo.setSize(ROW_WIDTH, PROPERTY_ROW_HEIGHT - 2);
        rowCompo.setBackground(Color.WHITE);
        rowCompo.setOpaque(true);
        rowCompo.setLayout(null);
        rowCompo.setAttr(PROP_DATA_ROW, rowIndex);

        final S2CComboBox comboPropName = new S2CComboBox();
        comboPropName.setBounds(1, 1, 141, ROWELEM_HEIGHT);
        comboPropName.setFont(ADD_SNIP_TEXT);
        comboPropName.setAttr(PROP_DATA_NAME, PROP_DATA_TYPE_NAME);
        comboPropName.setAttr(PROP_DATA_ROW, rowIndex);
        comboPropName.setOpaque(true);
        comboPropName.setEditable(!viewOnlyMode);

        // May reload the shared map, so the null check below has to follow it.
        checkDefaultPropertyExistence();
        if (defaultProperties != null)
        {
            // Reads the existing rows before this one is added, so the default names are computed
            // against the properties already entered.
            readPropertyRows();
            List<String> defPropNames = PropertiesWS
                .getDefaultPropertiesNames(defaultProperties.values(), properties);

            Collections.sort(defPropNames);
            String selectedTextProp = prop != null ? prop.getName() : "";
            for (String defPropName : defPropNames)
            {
                addPropToCombo(comboPropName, defPropName, defaultProperties.get(defPropName), selectedTextProp);
            }
        }
        else
        {
            log.warn("null default properties");
        }
        // The row's own name is added last and selected, even when it is not a default property;
        // it is then stored with an empty DefaultProperty.
        if (prop != null)
        {
            DefaultProperty selectedDefProp = null;
            String name = prop.getName();
            if (prop != null && defaultProperties != null && defaultProperties.containsKey(name))
            {
                selectedDefProp = defaultProperties.get(name);
            }
            addPropToCombo(comboPropName, name, selectedDefProp, name);
        }

        final S2CComboBox comboPropValue = new S2CComboBox();
        comboPropValue.setBounds(144, 1, 141, ROWELEM_HEIGHT);
        comboPropValue.setFont(ADD_SNIP_TEXT);
        comboPropValue.setAttr(PROP_DATA_NAME, PROP_DATA_TYPE_VALUE);
        comboPropValue.setAttr(PROP_DATA_ROW, rowIndex);
        if (prop != null)
        {
            // With a known default property the value combo offers its possible values and selects
            // the row's value, adding it if it is not one of them.
            addPossibValuesToCombo(comboPropValue, defaultProperties == null ? null : defaultProperties.get(prop.getName()), prop.getValue());
        }
        comboPropValue.setOpaque(true);
        comboPropValue.setVisible(viewOnlyMode || prop != null);
        comboPropValue.setEditable(!viewOnlyMode);

        final JLabel btnRemove = new JLabel();
        btnRemove.setBounds(288, 1, 21, ROWELEM_HEIGHT);
        btnRemove.setIcon(Icons.REMOVE_PROP);
        // The remove label's text holds the row id; onPropValueSelected parses it back to tell
        // which row fired.
        btnRemove.setText(rowIndex + "");
        btnRemove.setOpaque(true);
        // The remove icon stays hidden on the empty trailing row and in view mode.
        btnRemove.setVisible(!viewOnlyMode && prop != null);

        ++numPropRows;

        btnRemove.addMouseListener(new S2CMouseClickListener()
        {
            @Override
            public
            void mouseClicked(MouseEvent e)
            {
                // Removes the row, refreshes the remaining combos, then re-stacks the rest by
                // their order in the panel; removing the middle of rows at y 0, 27 and 54 leaves
                // them at 0 and 27.
                scrolledProperties.remove(rowCompo);
                --numPropRows;
                refreshAvailableDefProperties();

                Component[] propertiesRows = scrolledProperties.getComponents();
                for (int i = 0; i < propertiesRows.length; ++i)
                {
                    propertiesRows[i].setBounds(0, i * PROPERTY_ROW_HEIGHT, ROW_WIDTH, PROPERTY_ROW_HEIGHT - 2);
                }

                resizeScrollableProperties();
            }
        });

        ActionListener modifyListener = new ActionListener()
        {
            public
            void actionPerformed(ActionEvent e)
            {
                // Programmatic item changes set the flag to false, so only user selections get
                // past here.
                if (!fireValueChangeEvent) return;

                S2CComboBox combo = (S2CComboBox)e.getSource();
                Object selItem = combo.getSelectedItem();
                String selectedItem = "";
                if (selItem != null)
                {
                    selectedItem = selItem.toString();
                }
                if (Utils.isNullOrEmpty(selectedItem)) return;

                // The data stored under the selected text on the name combo; when it is a
                // DefaultProperty, the value combo is refilled with its possible values and left
                // with nothing selected.
                Object selectedData  = comboPropName.getAttr(selectedItem);
                if (selectedData != null && selectedData instanceof DefaultProperty)
                {
                    DefaultProperty selectedDefProp = (DefaultProperty) selectedData;
                    addPossibValuesToCombo(comboPropValue, selectedDefProp, "");
                }

                if (!Utils.isNullOrEmpty(selectedItem))
                {
                    Object comboType = combo.getAttr(PROP_DATA_NAME);
                    if (comboType != null)
                    {
                        // A chosen name reveals the value combo; a chosen value reveals the remove
                        // icon.
                        switch (Integer.parseInt(comboType.toString()))
                        {
                            case PROP_DATA_TYPE_NAME:
                                comboPropValue.setVisible(true);
                                comboPropValue.setEditable(!viewOnlyMode);
                                break;
                            case PROP_DATA_TYPE_VALUE:
                                btnRemove.setVisible(true);
                                break;
                        }
                    }
                }
                // If this is the bottom row, a new empty row is appended below it.
                onPropValueSelected(btnRemove, false);
            }
        };
        comboPropName.addActionListener(modifyListener);

        if (!viewOnlyMode)
        {
            // Typing in the name editor reveals the value combo, and Tab moves focus into it.
            comboPropName.getEditor().getEditorComponent().addKeyListener(new S2CKeyListener()
            {
                @Override
                public
                void keyReleased(final KeyEvent e)
                {
                    comboPropValue.setVisible(true);
                    comboPropValue.setEditable(!viewOnlyMode);
                    if (e.getKeyCode() == KeyEvent.VK_TAB)
                    {
                        comboPropValue.grabFocus();
                    }
                }
            });

            comboPropValue.getEditor().getEditorComponent().addKeyListener(new S2CKeyListener()
            {
                public
                void keyReleased(final KeyEvent e)
                {
                    // Every key released in the value editor may append a new row when this is the
                    // bottom row; Enter also requests focus for the next row.
                    onPropValueSelected(btnRemove, e.getKeyCode() == KeyEvent.VK_ENTER);
                    if (!viewOnlyMode)
                    {
                        btnRemove.setVisible(true);
                    }
                }
            });
        }
        comboPropValue.addFocusListener(new FocusAdapter()
        {
            @Override
            public
            void focusLost(FocusEvent e)
            {
                // Leaving a value combo refreshes every row, so all combos reflect the property
                // set as it is now.
                refreshAvailableDefProperties();
            }
        });

        comboPropValue.addActionListener(new ActionListener()
        {
            @Override
            public
            void actionPerformed(ActionEvent e)
            {
                if (fireValueChangeEvent)
                {
                    onPropValueSelected(btnRemove, true);
                }
            }
        });

        if (viewOnlyMode)
        {
            comboPropName.setEnabled(false);
            comboPropValue.setEnabled(false);
            btnRemove.setVisible(false);
        }

        rowCompo.add(comboPropName);
        rowCompo.add(comboPropValue);
        rowCompo.add(btnRemove);

        scrolledProperties.add(rowCompo);
        resizeScrollableProperties();
        // Asks to show an area 21 pixels below the panel's current height, which scrolls the
        // newest row into view.
        Rectangle rect = new Rectangle(0, scrolledProperties.getHeight() + 21, 10, 10);
        scrolledProperties.scrollRectToVisible(rect);
    }

    /**
     * Appends a new empty row only when the firing row is the bottom one, or when at most one row
     * exists; with rows holding ids 100 and 250 where 250 is lowest, a selection in row 100 does
     * nothing.
     */
    private
    void onPropValueSelected(JLabel btnRemove, boolean setFocusOnNextRow)
    {
        String selectedRowObj = btnRemove.getText();
        int selectedRow = Integer.parseInt(selectedRowObj);
        int lastRow = getIndexOfLastRow();
        log.debug("lastRow:" + lastRow + ";" + "selectedRow:" + selectedRow);
        // Compares row ids, not positions: the id parsed from the remove label against the id of
        // the row with the greatest y.
        if (numPropRows > 1 && selectedRow != lastRow) return;

        addPropertyRow(null);
        refreshAvailableDefProperties();

        // Focus goes to the last child of the scroll pane's viewport, found by walking its
        // components.
        if (setFocusOnNextRow)
        {
            Component[] viewPort = propertiesCompo.getComponents();
            for (Component c : viewPort)
            {
                if (c instanceof JBViewport)
                {
                    Component[] propertiesRows = ((JBViewport) c).getComponents();
                    JPanel rowPanel = (JPanel) propertiesRows[propertiesRows.length - 1];
                    rowPanel.grabFocus();
                }
            }
        }

        if (!viewOnlyMode)
        {
            btnRemove.setVisible(true);
        }
    }

    /**
     * Walks from the scroll pane to its JBViewport, then to the first JPanel inside it, and
     * returns that panel's children, the row panels in the order they were added; null when either
     * step finds nothing.
     */
    private
    Component[] getPropertiesCompoRows()
    {
        Component[] rowsPanels = null;
        Component[] viewPort = propertiesCompo.getComponents();
        for (Component c : viewPort)
        {
            if (c instanceof JBViewport)
            {
                rowsPanels = ((JBViewport) c).getComponents();
                break;
            }
        }
        if (rowsPanels != null)
        {
            for (Component c : rowsPanels)
            {
                if (c instanceof JPanel)
                {
                    return ((JPanel) c).getComponents();
                }
            }
        }
        return null;
    }

    /**
     * Returns the row id of the lowest row by y; because of the <= check, a later row at the same
     * y wins, and 0 comes back when there are no rows.
     */
    private
    int getIndexOfLastRow()
    {
        Component[] propertiesRows = getPropertiesCompoRows();
        int result = 0;
        int bottomY = 0;
        if (propertiesRows != null)
        {
            for (Component propRow : propertiesRows)
            {
                log.debug("bottomY:" + bottomY + ";y:" + propRow.getLocation().y);
                if (bottomY <= propRow.getLocation().y)
                {
                    bottomY = propRow.getLocation().y;
                    S2CJPanel rowPanel = (S2CJPanel) propRow;
                    Object rowObj = rowPanel.getAttr(PROP_DATA_ROW);
                    if (rowObj != null) result = Integer.parseInt(rowObj.toString());
                }
            }
        }

        return result;
    }

    private
    void refreshAvailableDefProperties()
    {
        // The rows are fetched before readPropertyRows rebuilds the properties field; both read
        // the same panel.
        Component[] propertiesRows = getPropertiesCompoRows();

        checkDefaultPropertyExistence();
        if (defaultProperties == null) return;

        // The available names are computed against the properties the rows hold now.
        readPropertyRows();
        List<String> defPropNames = PropertiesWS
            .getDefaultPropertiesNames(defaultProperties.values(), properties);

        Collections.sort(defPropNames);
        // Within a row the name combo is visited before the value combo, matching the order they
        // were added, so propName is known when the value list is rebuilt.
        for (Component propRow : propertiesRows)
        {
            if (propRow instanceof S2CJPanel)
            {
                S2CJPanel propCompo = (S2CJPanel) propRow;
                Component[] propFields = propCompo.getComponents();
                String propName = "";
                String propValue = "";

                for (Component propField : propFields)
                {
                    if (propField instanceof S2CComboBox)
                    {
                        S2CComboBox propCombo = (S2CComboBox) propField;
                        String selectedText = "";
                        if (propCombo.getSelectedItem() != null)
                        {
                            selectedText = propCombo.getSelectedItem().toString();
                        }
                        Object comboType = propCombo.getAttr(PROP_DATA_NAME);
                        boolean prevVal = false;
                        if (comboType != null)
                        {
                            switch (Integer.parseInt(comboType.toString()))
                            {
                                case PROP_DATA_TYPE_NAME:
                                    propName = selectedText;
                                    // Events are muted only while the items are removed;
                                    // addPropToCombo mutes them again for its own changes.
                                    prevVal = fireValueChangeEvent;
                                    fireValueChangeEvent = false;
                                    propCombo.removeAllItemsForEditableCB();
                                    fireValueChangeEvent = prevVal;
                                    // The row's current name goes in first and stays selected,
                                    // followed by the sorted default names; duplicates are dropped
                                    // by addPropToCombo.
                                    addPropToCombo(propCombo, propName, defaultProperties.get(propName), propName);
                                    for (String defPropName : defPropNames)
                                    {
                                        addPropToCombo(propCombo, defPropName, defaultProperties.get(defPropName), propName);
                                    }
                                    break;
                                case PROP_DATA_TYPE_VALUE:
                                    propValue = selectedText;
                                    prevVal = fireValueChangeEvent;
                                    fireValueChangeEvent = false;
                                    propCombo.removeAllItemsForEditableCB();
                                    fireValueChangeEvent = prevVal;
                                    // Value lists follow the row's current name; a name without a
                                    // default property gets an empty list plus the current value.
                                    addPossibValuesToCombo(propCombo, defaultProperties.get(propName), propValue);
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds one name with listeners muted and stores its DefaultProperty, or an empty one, as an
     * attribute keyed by the name; empty names and names already present are ignored, so refills
     * never duplicate entries.
     */
    private
    void addPropToCombo(S2CComboBox combo, String propName, DefaultProperty defProp, String selectedText)
    {
        if (Utils.isNullOrEmpty(propName) || Utils.asList(combo.getItems(), String.class).contains(propName))
        {
            return;
        }
        boolean prevVal = fireValueChangeEvent;
        fireValueChangeEvent = false;
        if (combo.getItemCount() == 0)
        {
            combo.addItem(""); // for the 'refresh Available DefProperties' function, the editable Combobox needs the first element to add more elems
        }
        combo.addItem(propName);
        combo.setAttr(propName, (defProp == null ? new DefaultProperty() : defProp));
        // Matching ignores case, but the combo is set to selectedText as given.
        if (propName.equalsIgnoreCase(selectedText))
        {
            combo.setSelectedItem(selectedText);
        }
        combo.setEditable(!viewOnlyMode);
        fireValueChangeEvent = prevVal;
    }

    /**
     * Replaces all items with the default property's possible values, sorted only when the combo
     * is a name combo, then selects selectedText, adding it first if it is not among them; a null
     * default property leaves just that text, or nothing when it is empty.
     */
    private
    void addPossibValuesToCombo(S2CComboBox combo, DefaultProperty defProp, String selectedText)
    {
        List<String> possibValues = new ArrayList<String>();
        if (defProp != null)
        {
            possibValues.addAll(defProp.getPossibleValues());
            Object comboType = combo.getAttr(PROP_DATA_NAME);
            if (comboType != null && Integer.parseInt(comboType.toString()) == PROP_DATA_TYPE_NAME)
            {
                Collections.sort(possibValues);
            }
        }

        boolean previousValueOfFireChangeEvent = fireValueChangeEvent;
        fireValueChangeEvent = false;

        combo.setItems(possibValues.toArray(new String[possibValues.size()]));

        if (!Utils.isNullOrEmpty(selectedText))
        {
            if (!possibValues.contains(selectedText))
            {
                combo.addItem(selectedText);
            }
            combo.setSelectedItem(selectedText);
        }
        combo.setEditable(!viewOnlyMode);

        fireValueChangeEvent = previousValueOfFireChangeEvent;
    }

    /**
     * Adds one group item and may select it: in view mode the EVERYONE entry for a public snippet,
     * otherwise the entry whose ID equals the snippet's owner group; in edit mode the user's
     * default group.
     */
    private void addGroupToCombo(String groupName, int groupID)
    {
        GroupComboItem item = new GroupComboItem(groupName, groupID);
        groupsCombo.addItem(item);
        if (viewOnlyMode)
        {
            if (snipToView.getVisib() == ShareOption.Public)
            {
                if (groupID == 0) groupsCombo.setSelectedItem(item);
            }
            else
            {
                if (snipToView.getOwnerGroupID() == groupID) groupsCombo.setSelectedItem(item);
            }
        }
        else
        {
            // setGroupsCombo adds "EVERYONE" even with no user logged in.
            if (BaseWS.getCurrentUser() != null && BaseWS.getCurrentUser().getDefaultGroupID() == groupID) groupsCombo.setSelectedItem(item);
        }
    }

    /**
     * Copies the widgets into the fields; targetGroup only changes when a group is selected, so it
     * keeps its previous value, -1 at first, otherwise.
     */
    private
    void saveInput()
    {
        title = titlePanel.getTextContent();
        description = descriptionPanel.getTextContent();
        code = codeStyledText.getText();
        tags = tagsPanel.getTextContent();
        int selIndex = groupsCombo.getSelectedIndex();
        if (selIndex >= 0)
        {
            Object selItem = groupsCombo.getItemAt(selIndex);
            if (selItem != null && selItem instanceof GroupComboItem)
            {
                targetGroup = ((GroupComboItem) selItem).groupID;
            }
        }
        // Rebuilds properties from the rows so the save uses what is on screen now.
        readPropertyRows();
        log.debug("  ");
        log.debug("###########################################################");
        log.debug("##### Saving infos");
        log.debug("title=" + title);
        log.debug("description=" + description);
        log.debug("code=" + code);
        log.debug("tags=" + tags);
        log.debug("targetGroup=" + targetGroup);
        log.debug("properties=" + Utils.print(properties));
        log.debug("###########################################################");
    }

    /**
     * Refreshes the properties field from the name and value combos of the rows.
     */
    private
    void readPropertyRows()
    {
        // Rows are cast to S2CJPanel, so the panel must hold only row panels; a hidden combo
        // counts as empty, so a row whose value combo is hidden is skipped like the empty trailing
        // row.
        properties = new ArrayList<SnippetProperty>();
        Component[] propertiesRows = getPropertiesCompoRows();
        for (Component propRow : propertiesRows)
        {
            S2CJPanel propCompo = (S2CJPanel) propRow;
            Component[] propFields = propCompo.getComponents();
            String propName = "";
            String propValue = "";
            for (Component propField : propFields)
            {
                if (propField instanceof S2CComboBox)
                {
                    S2CComboBox propCombo = (S2CComboBox) propField;
                    Object comboType = propCombo.getAttr(PROP_DATA_NAME);
                    if (comboType != null)
                    {
                        String selectedValue = "";
                        if (propCombo.getSelectedItem() != null && propCombo.isVisible())
                        {
                            selectedValue = propCombo.getSelectedItem().toString();
                        }
                        switch (Integer.parseInt(comboType.toString()))
                        {
                            case PROP_DATA_TYPE_NAME:
                                propName = selectedValue;
                                break;
                            case PROP_DATA_TYPE_VALUE:
                                propValue = selectedValue;
                                break;
                        }
                    }
                }
            }
            // Only rows with both parts are kept, trimmed: a row with name "os" and value " linux
            // " becomes os=linux.
            if (!Utils.isNullOrEmpty(propName) && !Utils.isNullOrEmpty(propValue))
            {
                properties.add(new SnippetProperty(propName.trim(), propValue.trim()));
            }
        }
    }

    @Override
    protected
    void doAction()
    {
        // Input is copied and validated before the login check, so validation messages take
        // priority over the login message.
        saveInput();
        setErrorMessage(null);
        if (isValidInput())
        {
            if (BaseWS.getCurrentUser() == null)
            {
                setErrorMessage("Please login into the system and then retry.");
                return;
            }

            // immediate graphics feedback
            progressBar.setVisible(true);

            SwingUtilities.invokeLater(new Runnable()
            {
                public
                void run()
                {
                    Snippet toAdd = new Snippet();
                    toAdd.setCode(code);
                    toAdd.setCreatorID(BaseWS.getCurrentUser().getId());
                    toAdd.setDescr(description);
                    toAdd.setName(title);
                    // A negative target means no group was read, so the snippet goes to the user's
                    // personal group.
                    if (targetGroup >= 0)
                    {
                        toAdd.setTargetGroupID(targetGroup);
                    }
                    else
                    {
                        toAdd.setTargetGroupID(BaseWS.getCurrentUser().getPersonalGroupID());
                    }
                    toAdd.setTags(Utils.buildTagList(tags));
                    toAdd.setProperties(properties);

                    long snippetID = snipRepo.saveSnippet(toAdd);
                    // The last error message is read right after the save, and is only logged if
                    // the save returned no positive ID.
                    String eventualErrorMessage = snipRepo.getLastErrorMessage();

                    progressBar.setVisible(false);
                    // A positive ID means success; the publishing dialog is offered only when the
                    // target is EVERYONE (ID 0) and the user has channels, then this dialog
                    // closes.
                    if (snippetID > 0)
                    {
                        // publish to channels
                        if (targetGroup == 0 && !Utils.isNullOrEmpty(BaseWS.getCurrentUser().getChannels(true)))
                        {
                            PublishView dialog = new PublishView(snippetID);
                            dialog.setVisible(true);
                        }

                        setErrorMessage(null);
                        dispose();
                    }
                    else
                    {
                        if (!Utils.isNullOrEmpty(eventualErrorMessage))
                        {
                            log.error(eventualErrorMessage);
                        }
                        setErrorMessage(snipRepo.getLastErrorCode()
                            .getErrMsg());
                    }
                }
            });
        }
    }

    /**
     * Normalises the text fields, then stops at the first failure and sets its message: properties
     * first, then title, description and code.
     */
    private
    boolean isValidInput()
    {
        // Each text equal to its hint, ignoring case, is cleared before trimming, so hint text
        // never reaches the length checks.
        if (description.equalsIgnoreCase(DEFAULT_DESCR))
        {
            description = "";
        }
        if (title.equalsIgnoreCase(DEFAULT_TITLE))
        {
            title = "";
        }
        if (code.equalsIgnoreCase(DEFAULT_CODE))
        {
            code = "";
        }
        if (tags.equalsIgnoreCase(DEFAULT_TAGS))
        {
            tags = "";
        }

        title = title.trim();
        description = description.trim();
        code = code.trim();
        tags = tags.trim();

        if (properties != null)
        {
            // The message names the first property that fails, on its name before its value.
            for (SnippetProperty prop : properties)
            {
                if (!SnippetProperty.nameIsValid(prop.getName()))
                {
                    if (Utils.isNullOrEmpty(prop.getName()))
                    {
                        setErrorMessage("Please, remove the properties with empty name");
                    }
                    else
                    {
                        setErrorMessage(prop.getName() + " is too long (no more than "
                            + SnippetProperty.MAX_NAME_LEN + " characters!!)");
                    }
                    return false;
                }
                if (!SnippetProperty.valueIsValid(prop.getValue()))
                {
                    if (Utils.isNullOrEmpty(prop.getValue()))
                    {
                        setErrorMessage("Please, remove the properties with empty value");
                    }
                    else
                    {
                        setErrorMessage(prop.getValue() + " is too long (no more than "
                            + SnippetProperty.MAX_VALUE_LEN + " characters!!)");
                    }
                    return false;
                }
            }
        }

        if (!Snippet.snippetNameIsValid(title))
        {
            setErrorMessage("Please, give a valid title (at least 3 and no longer than 255 characters!!)");
            return false;
        }

        if (!Snippet.snippetDescrIsValid(description))
        {
            setErrorMessage("Please, give a description!");
            return false;
        }

        if (!Snippet.snippetCodeIsValid(code))
        {
            setErrorMessage("Please, fill the code section (more than 3 characters!!)");
            return false;
        }

        setErrorMessage(null);
        return true;
    }

    /**
     * Fetches the default properties again only when the shared map is null or empty; a second
     * failure is just logged, so callers must still check for null.
     */
    private
    static void checkDefaultPropertyExistence()
    {
        if (defaultProperties == null || defaultProperties.isEmpty())
        {
            log.warn("Default properties are null or empty, try refreshing them...");
            defaultProperties = propRepo.getDefaultProperties();
            if (defaultProperties == null || defaultProperties.isEmpty())
            {
                log.warn("Default properties are still null or empty after refresh");
            }
        }
    }

    /**
     * Combo entry pairing the shown label with a group ID; the save reads the ID, and 0 stands for
     * the EVERYONE entry.
     */
    static
    class GroupComboItem
    {
        String label;
        int groupID;

        public GroupComboItem(String label, int groupID)
        {
            this.label = label;
            this.groupID = groupID;
        }

        @Override
        public String toString()
        {
            return label;
        }

        @Override
        public boolean equals(Object other)
        {
            if (other == null) return false;

            if (!(other instanceof GroupComboItem)) return false;

            // Equality uses the group ID only, so two items with the same ID but different labels
            // are equal.
            return (this.groupID == ((GroupComboItem) other).groupID);
        }
    }
}
