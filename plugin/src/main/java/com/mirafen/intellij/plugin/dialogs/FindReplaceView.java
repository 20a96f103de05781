/*
 * Shows a small find-and-replace dialog with a search field and a replacement field, both
 * prefilled with the text passed to the constructor, plus a REPLACE button. Each key release in
 * either field or on the button copies both fields into oldTxt and newTxt. A click on the button
 * does the same copy before doAction hands the pair to the adapter given at construction.
 */
package com.mirafen.intellij.plugin.dialogs;

import com.mirafen.intellij.plugin.S2CKeyListener;
import com.mirafen.intellij.plugin.S2CMouseClickListener;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

public class FindReplaceView extends S2CView {

	protected static Logger log = Logger.getLogger(FindReplaceView.class);
	
	private JTextField oldText;
	private JTextField newText;
	private JButton replaceButton;
	
	
	/**
	 * These hold the last copied values of the two fields; both start equal to the selected text,
	 * so replacing before any edit passes two identical strings.
	 */
	private String oldTxt = "";
	private String newTxt= "";
	
	private FindReplaceMouseAdapter dialog;
	
	private int marginLeft = 20;
	private int labelLen = 90;
	private int labelHigh = 15;
	
	private int textHigh = 25;
	/**
	 * The text fields start to the right of the labels, at 20 + 90 + 10 = 120 pixels from the
	 * left.
	 */
	private int startTextLeft = marginLeft + labelLen + 10;
	private int textLen = 250;
	
	public FindReplaceView(String selText, FindReplaceMouseAdapter dialog) {
		
		oldTxt = selText;
		newTxt= selText;
		
		this.dialog = dialog;
		
		setTitle("Find and Replace");
				
		setSize(400, 160);
		
		JLabel lblOldText = new JLabel();
		lblOldText.setBounds(marginLeft, 15, labelLen, labelHigh);
		lblOldText.setText("Search");
		lblOldText.setFont(LBL_TEXT);
		lblOldText.setBackground(Color.WHITE);
		lblOldText.setOpaque(true);
		contentPane.add(lblOldText);
		
		oldText = new JTextField();
		oldText.setFont(LBL_TEXT);
		oldText.setBackground(Color.WHITE);		
		oldText.setOpaque(true);
		oldText.addKeyListener(new S2CKeyListener() {
			
			@Override
			public void keyReleased(KeyEvent e) {	

				// Tab moves focus on to the replacement field, and the key then still goes through
				// saveInput and checkEnterKeyPressure like any other key.
				if(e.getKeyCode() == KeyEvent.VK_TAB) {
					newText.grabFocus();
				}
				
				saveInput();
				// This runs after saveInput, so whatever it does with the event sees the fields'
				// current text.
				checkEnterKeyPressure(e);
			}
			
		});
		oldText.setBounds(startTextLeft,10,textLen,textHigh);
		contentPane.add(oldText);
		
		JLabel lblNewText = new JLabel();
		lblNewText.setText("Replace with");
		lblNewText.setBounds(marginLeft,51,labelLen,labelHigh);
		lblNewText.setFont(LBL_TEXT);
		lblNewText.setBackground(Color.WHITE);		
		lblNewText.setOpaque(true);
		contentPane.add(lblNewText);
		
		newText = new JTextField();
		newText.setFont(LBL_TEXT);
		newText.setBackground(Color.WHITE);		
		newText.setOpaque(true);
		newText.addKeyListener(new S2CKeyListener() {

			@Override
			public void keyReleased(KeyEvent e) {

				if(e.getKeyCode() == KeyEvent.VK_TAB) {
					replaceButton.grabFocus();
				}
				
				saveInput();
				checkEnterKeyPressure(e);
				
				
			}
			
		});
		newText.setBounds(startTextLeft,48,textLen,textHigh);
		contentPane.add(newText);
		
		oldText.setText(oldTxt);
		newText.setText(newTxt);
		
		errorMsgLabel = new JLabel();
		errorMsgLabel.setHorizontalAlignment(SwingConstants.CENTER);
		errorMsgLabel.setForeground(Color.red);
		errorMsgLabel.setBounds(marginLeft, 135, 254, 48);
		setErrorMessage(null);
		contentPane.add(errorMsgLabel);
		
		replaceButton = new JButton();
		replaceButton.setText("REPLACE");
		replaceButton.setFont(LBL_TEXT);
		replaceButton.setBackground(Color.WHITE);		
		replaceButton.setOpaque(true);
		replaceButton.addKeyListener(new S2CKeyListener() {
			
			@Override
			public void keyReleased(KeyEvent e) {
				saveInput();		
				checkEnterKeyPressure(e);
			}
			
		});
		replaceButton.addMouseListener(new S2CMouseClickListener() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// The fields are copied first, so doAction never sends values older than what is
				// on screen.
				saveInput();
				doAction();
			}
		});
		replaceButton.setBounds(280,80,90,30);
		contentPane.add(replaceButton);
		
		oldText.grabFocus();
		
	}
	
	public String getReplaceText() {
		return newTxt;
	}
	
	/**
	 * Reads both fields into the cached strings that doAction passes on and getReplaceText
	 * returns.
	 */
	private void saveInput() {
		newTxt = newText.getText();
		oldTxt = oldText.getText();
	}
	
	@Override
	protected void doAction() {
		
		// Sends the last copied search and replacement text to the adapter; empty or identical
		// strings are passed on as they are.
		dialog.setNewText(oldTxt, newTxt);
		
	}

}
