/*
 * Opens a find/replace dialog over a syntax text area when the middle button is clicked, and
 * writes the dialog's replacement back into that area's text.
 */
package com.mirafen.intellij.plugin.dialogs;

import com.mirafen.intellij.plugin.S2CMouseClickListener;
import com.mirafen.utils.Utils;

import java.awt.event.MouseEvent;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

public class FindReplaceMouseAdapter extends S2CMouseClickListener {

	private RSyntaxTextArea codeStyledText;

	public FindReplaceMouseAdapter(RSyntaxTextArea codeStyledText) {
		this.codeStyledText = codeStyledText;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (e.getButton() == MouseEvent.BUTTON2) {
			String textToReplace = codeStyledText.getText();
			// With no text in the area, no dialog is opened.
			if (Utils.isNullOrEmpty(textToReplace)) {
				return;
			}
			FindReplaceView dialog = new FindReplaceView(textToReplace, this);
			dialog.setVisible(true);
		}

	}

	/**
	 * String.replace swaps every literal occurrence of oldText, with no regular expression
	 * involved. For example, replacing "a" with "b" in "aXa" gives "bXb".
	 */
	public void setNewText(String oldText, String newText) {
		codeStyledText.setText(codeStyledText.getText().replace(oldText, newText));
	}

}
