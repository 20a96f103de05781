/*
 * Builds a dialog that lists the current user's subscribed channels as clickable rows and
 * publishes a snippet to the ones selected. Construction calls createDialog, which highlights rows
 * whose ids are already in the channels list, and each row click adds or removes its id there.
 * Clicking the publish label runs doAction, which deletes the channel properties dropped since the
 * dialog opened. It then either publishes to the remaining channels or, when none remain and a
 * snippet object is held, saves that snippet with its target group cleared. Success closes the
 * dialog; failure shows the repository's error message.
 */
package com.mirafen.intellij.plugin.dialogs;

import com.mirafen.entities.DefaultProperty;
import com.mirafen.entities.Group;
import com.mirafen.entities.GroupComparator;
import com.mirafen.entities.ShareOption;
import com.mirafen.entities.Snippet;
import com.mirafen.intellij.plugin.Icons;
import com.mirafen.intellij.plugin.S2CJPanel;
import com.mirafen.intellij.plugin.S2CMouseClickListener;
import com.mirafen.utils.Utils;
import com.mirafen.utils.WebConnector;
import com.mirafen.wsframework.BaseWS;
import com.mirafen.wsframework.SnippetsWS;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class PublishView extends S2CView {

    protected static Logger log = Logger.getLogger(PublishView.class);
    
    private JProgressBar progressBar;
    private CustomListBox scrolledChannels;
    private JLabel saveButton;
    
    private SnippetsWS snipRepo = new SnippetsWS();
    /**
     * Ids currently selected; toggled by row clicks and read by doAction.
     */
    private ArrayList<Integer> channels = new ArrayList<Integer>();
    /**
     * Ids selected when the dialog opened; doAction compares them against channels to find
     * associations to delete.
     */
    private ArrayList<Integer> oldChannels = new ArrayList<Integer>();
    private long snippetID;
    /**
     * Null when built from an id only, which hides the disclaimer and skips the save path in
     * doAction when nothing is selected.
     */
    private Snippet snipToPub = null;
    
    private static final int marginLeft = 10;
    private static final int itemWidth = 465;
    private final int SCROLL_WIDTH = 465;
    private final int RESULT_ROW_HEIGHT = 40;
    private final int ROW_WIDTH = 435;
    /**
     * Shrinks by 20 when the disclaimer is shown, so the list's bottom edge does not move.
     */
    private int channelListHeight = 363;
    
    /**
     * Background colour of selected rows.
     */
    private static Color enlighten = ORANGE;
    private static GroupComparator comparator = new GroupComparator();
    
    /**
     * Starts with no selected channels and no snippet object, so no row is highlighted and there
     * is nothing to unpublish.
     */
    public PublishView(long snippetID) {
        this.snippetID = snippetID;
        createDialog();
    }

    /**
     * Two separate copies, so toggling channels leaves oldChannels intact for comparison in
     * doAction.
     */
    public PublishView(Snippet snippet) {
        this.snippetID = snippet.getId();
        this.snipToPub = snippet;
        this.oldChannels = new ArrayList<Integer>(snippet.getChannels());
        this.channels = new ArrayList<Integer>(snippet.getChannels());
        createDialog();
    }

    /**
     * All components use absolute bounds because S2CView gives the content pane a null layout.
     */
    protected void createDialog()
    {
        setTitle("Publish Snippet");
        setSize(500, 530);
        setBackground(Color.WHITE);

        JLabel lblSelectTheChannels = new JLabel();
        lblSelectTheChannels.setForeground(LIGHT_GREY);
        lblSelectTheChannels.setBackground(Color.WHITE);
        lblSelectTheChannels.setOpaque(true);
        lblSelectTheChannels.setHorizontalAlignment(SwingConstants.CENTER);
        lblSelectTheChannels.setFont(LBL_TEXT);
        lblSelectTheChannels.setText("Select the Channel(s) where to publish the Snippet");
        lblSelectTheChannels.setBounds(10, 10, 465, 15);
        contentPane.add(lblSelectTheChannels);
        
        int initialChannelListTop = 40;
        
        // For a non-public snippet, the warning pushes the list down by 20 and shortens it by 20:
        // top 40+45=85 with height 363 becomes 105 with height 343, and both end at y 448, just
        // above the publish label at 455.
        if ( snipToPub != null && snipToPub.getVisib() != ShareOption.Public ) {
            JLabel lblDisclaimer = new JLabel();
            lblDisclaimer.setForeground(LIGHT_GREY);
            lblDisclaimer.setBackground(Color.WHITE);
            lblDisclaimer.setFont(LBL_TEXT);
            lblDisclaimer.setText("In this way the snippet will be visible to everyone in the world!");
            lblDisclaimer.setBounds(10, 30, 465, 20);
            contentPane.add(lblDisclaimer);
            initialChannelListTop += 20;
            channelListHeight -= 20;
        }
        
        scrolledChannels = new CustomListBox(marginLeft, 
                                initialChannelListTop + 45, 
                                itemWidth, 
                                channelListHeight,
                                RESULT_ROW_HEIGHT);
        scrolledChannels.setBackground(Color.WHITE);
        scrolledChannels.setBorder(BorderFactory.createLineBorder(LIGHT_GREY));
        
        // Without a logged-in user the list stays empty and only doAction reports the problem.
        if ( BaseWS.getCurrentUser() != null ) {
            List<Group> userChannels = BaseWS.getCurrentUser().getChannels(true);
            if ( Utils.isNullOrEmpty(userChannels) ) {
                String link = WebConnector.getServerPath() + "Channel/Channels";
                String msg = "Ehi, you haven't yet subscribed to any channel! Do it now <a href=\""+link+"\">here</a>!!";
                
                scrolledChannels.displayMessage(msg, LBL_TEXT, Color.WHITE, link);
            } else {
                int imageColumnWidth = 30;
                int infoColumnLeft = imageColumnWidth + 5;
                // Name column width is 465-35-35=395; it is widened by 15, to 410, when the
                // channel count is below the list's maximum displayed rows.
                int infoColumnWidth = itemWidth - infoColumnLeft - 35;
                if ( userChannels.size() < scrolledChannels.getMaxResultsDisplayed() ) {
                    infoColumnWidth += 15;
                }
                
                // Sorts the list returned by getChannels in place.
                Collections.sort(userChannels, comparator);
                
                for ( final Group ch : userChannels ) {
                    final Integer rowKey = ch.getId();
                    S2CJPanel rowCompo = scrolledChannels.addRow(rowKey.toString());
                    rowCompo.setBorder(BorderFactory.createLineBorder(LIGHT_GREY));
                    rowCompo.setCursor(new Cursor(Cursor.HAND_CURSOR));
                    // Captured before any highlighting, so deselecting restores the row's original
                    // colour.
                    final Color normalBck = rowCompo.getBackground();
                    
                    final JLabel imgChannel = new JLabel();
                    imgChannel.setIcon(Icons.CHANNEL);
                    imgChannel.setBackground(Color.WHITE);
                    imgChannel.setOpaque(true);
                    imgChannel.setBounds(5, 2, imageColumnWidth, 30);
                    rowCompo.add(imgChannel);
                    
                    final JLabel lblChannelName = new JLabel();
                    lblChannelName.setBounds(infoColumnLeft, 2, infoColumnWidth, 30);
                    lblChannelName.setFont(new Font("Verdana", Font.PLAIN, 16));
                    lblChannelName.setBackground(Color.WHITE);
                    lblChannelName.setText(Utils.trimWithDots(ch.getName(), 43));
                    rowCompo.add(lblChannelName);
                    
                    // One listener is shared by the row and both labels, so a click anywhere on
                    // the row toggles the same channel.
                    S2CMouseClickListener clickManager = new S2CMouseClickListener() {
                        public void mouseClicked(MouseEvent e) {
                            if ( channels.contains(rowKey) ) {
                                // rowKey is a boxed Integer, so this calls remove(Object) and
                                // deletes the id rather than the element at that index.
                                channels.remove(rowKey);
                                setBck(rowCompo, imgChannel, lblChannelName, normalBck);
                            } else {
                                channels.add(rowKey);
                                setBck(rowCompo, imgChannel, lblChannelName, enlighten);
                            }
                        }
                    };
                    
                    rowCompo.addMouseListener(clickManager);
                    imgChannel.addMouseListener(clickManager);
                    lblChannelName.addMouseListener(clickManager);
                    
                    // Preselected channels from the snippet start highlighted.
                    if ( channels.contains(rowKey) ) {
                        setBck(rowCompo, imgChannel, lblChannelName, enlighten);
                    } else {
                        setBck(rowCompo, imgChannel, lblChannelName, normalBck);
                    }
                
                    scrolledChannels.resizeScrollableResults();
                }
                
            }
        }
        contentPane.add(scrolledChannels);
        
        progressBar = new JProgressBar();
        // The progress bar and the error label share the same bounds in the gap above the list;
        // doAction hides the error before showing the bar and hides the bar before setting a new
        // error.
        progressBar.setBounds(10, initialChannelListTop + 10, 465, 20);
        progressBar.setIndeterminate(true);
        progressBar.setVisible(false);
        progressBar.setOpaque(true);
        progressBar.setBackground(Color.WHITE);
        contentPane.add(progressBar);
        
        errorMsgLabel = new JLabel();
        errorMsgLabel.setFont(LBL_TEXT);
        errorMsgLabel.setForeground(Color.red);
        errorMsgLabel.setBackground(Color.WHITE);
        errorMsgLabel.setBounds(10, initialChannelListTop + 10, 465, 20);
        errorMsgLabel.setVisible(false);
        // Must run after errorMsgLabel is assigned, because setErrorMessage reads the label.
        setErrorMessage(null);
        contentPane.add(errorMsgLabel);
        
        // A JLabel with an icon and a click listener acts as the publish button.
        saveButton = new JLabel();
        saveButton.setBounds(378, 455, 98, 24);
        saveButton.setIcon(Icons.PUBLISH_SNIP);
        saveButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
        saveButton.addMouseListener(new S2CMouseClickListener() {
            public void mouseClicked(MouseEvent e) {
                doAction();
            }
        });
        contentPane.add(saveButton);
    }

    private void setBck(Component rowCompo, JLabel imgChannel, JLabel lblChannelName, Color bck) {
        rowCompo.setBackground(bck);
        imgChannel.setBackground(bck);
        lblChannelName.setBackground(bck);
    }
    
    protected void doAction() {
        setErrorMessage(null);
        if ( !isValidInput() ) {
            return;
        }
        
        if ( BaseWS.getCurrentUser() == null ) {
            setErrorMessage("Please login into the system and then retry.");
            return;
        }
        
        progressBar.setVisible(true);
        
        // Queues the repository calls to run later on the event dispatch thread, after the click
        // handler returns.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if ( oldChannels != null ) {
                    // Deletions happen before publishing, and their outcome does not affect
                    // addResult.
                    for ( int oldCh : oldChannels ) {
                        if ( ! channels.contains(oldCh) ) {
                            // Need to remove association:
                            snipRepo.deleteSnippetProperty(snippetID, DefaultProperty.Channel, oldCh + "");
                        }
                    }
                }
                
                // Defaults to success, so with no selection and no snippet object the dialog
                // closes after the deletions alone.
                boolean addResult = true;
                String errMsg = "";
                
                if ( ! Utils.isNullOrEmpty(channels) ) {
                    addResult = snipRepo.publishSnippet(snippetID, channels);
                    errMsg = snipRepo.getLastErrorMessage();
                } else if ( snipToPub != null ) {
                    // No channel selected: clear the target group and save the snippet
                    snipToPub.setTargetGroupID(0);
                    
                    long newSnipID = snipRepo.saveSnippet(snipToPub);
                    // The save counts as successful only when it returns the snippet's own id.
                    addResult = (newSnipID == snipToPub.getId());
                    errMsg = snipRepo.getLastErrorMessage();
                }
                
                progressBar.setVisible(false);
                
                if ( addResult ) {
                    setErrorMessage(null);
                    dispose();
                } else {
                    if ( !Utils.isNullOrEmpty(errMsg) ) {
                        log.error(errMsg);
                    }
                    
                    // The user sees the message of the last error code; the raw error text is only
                    // logged.
                    setErrorMessage(snipRepo.getLastErrorCode().getErrMsg());
                }
            }
        });
    }

    /**
     * Always true, so doAction only checks for a logged-in user.
     */
    private boolean isValidInput() {
        return true;
    }
    
}
