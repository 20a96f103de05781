/*
 * Base class for the plugin's absolute-layout dialogs: it installs a white, non-resizable content
 * pane with a null layout and sends both window close and Escape to dispose. It also supplies
 * shared fonts and colours, an error-label helper, and the abstract doAction hook that subclasses
 * fire from their own controls or from the Enter key. Subclasses must assign errorMsgLabel before
 * calling setErrorMessage.
 */
package com.mirafen.intellij.plugin.dialogs;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

public abstract class S2CView extends JDialog {

    protected JLabel errorMsgLabel;
    /**
     * Tracks whether errorMsgLabel is currently shown.
     */
    protected boolean error = false;

    protected JPanel contentPane = new JPanel();
    
    public static Font LBL_TEXT = new Font("Verdana", Font.PLAIN, 13);
    public static Font ADD_SNIP_TEXT = new Font("Verdana", Font.PLAIN, 11);
    
    public static Color LIGHT_GREY = new Color(156, 155, 155); // #9C9B9B
    public static Color BLUE = Color.BLUE;
    public static Color ORANGE = new Color(0xDC, 0x91, 0x1B); // #DC911B
    
    public S2CView() {
        setContentPane(contentPane);
        // Closing does nothing by default, so the window closes only through windowClosing and
        // then onCancel.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                onCancel();
            }
        });
        // Escape triggers onCancel whenever focus is anywhere inside the content pane.
        contentPane.registerKeyboardAction(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        onCancel();
                    }
                },
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        
        setResizable(false);
        setBackground(Color.WHITE);
        contentPane.setLayout(null);    
        contentPane.setBackground(Color.WHITE);
    }
    
    protected void setErrorMessage(String text) {
        if ( text == null ) {
            error = false;
        } else {
            // Wrapping the text in html lets long messages wrap within the label's bounds; the
            // text is inserted as markup.
            errorMsgLabel.setText("<html>"+text+"</html>");
            error = true;
        }
        
        errorMsgLabel.setVisible(error);
    }
    
    private void onCancel() {
        dispose();
    }
    
    /**
     * Subclasses call this from key listeners so that Enter runs the same action as their submit
     * control.
     */
    protected void checkEnterKeyPressure(KeyEvent e) {
        if ( e.getKeyCode() == KeyEvent.VK_ENTER ) {
            doAction();
        }
    }
    
    protected abstract void doAction();
    
    public void ensureForegroundDisplay() {
        // Defers toFront and repaint to the event dispatch thread.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                toFront();
                repaint();
            }
        });
    }
    
}
