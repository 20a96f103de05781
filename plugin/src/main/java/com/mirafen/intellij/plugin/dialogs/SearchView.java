package com.mirafen.intellij.plugin.dialogs;

import com.mirafen.entities.Snippet;
import com.mirafen.intellij.plugin.Icons;
import com.mirafen.intellij.plugin.IdeaUtils;
import com.mirafen.intellij.plugin.RollableText;
import com.mirafen.intellij.plugin.S2CJPanel;
import com.mirafen.intellij.plugin.S2CKeyListener;
import com.mirafen.intellij.plugin.S2CMouseClickListener;
import com.mirafen.intellij.plugin.SearchAutoCompleter;
import com.mirafen.utils.ErrorCodes;
import com.mirafen.utils.SearchHistoryManager;
import com.mirafen.utils.SitePathObservable;
import com.mirafen.utils.Utils;
import com.mirafen.utils.WebConnector;
import com.mirafen.wsframework.BaseWS;
import com.mirafen.wsframework.SnippetsWS;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.log4j.Logger;

// Search panel
// Uses a model class to encapsulate webservice search operations.
public class SearchView extends S2CView implements Observer {

	private static Logger log = Logger.getLogger(SearchView.class);

	// menu UI
	private JTextField searchText;
	private RollableText searchTextPanel;
	private CustomListBox scrolledResults;
	private JLabel btnSearch;
	private JEditorPane lblPages;
	private boolean linkEnabled = false;
	private JLabel btnShowMore;
	private JProgressBar progressBar;

	private String search = "";
	private String searchToReplace = "";

	private List<String> keywords = null; // used for snippet row "highlighting"

	private SnippetsWS   snipRepo = new SnippetsWS();
	private List<Snippet> foundSnippets = new ArrayList<Snippet>();
	private int startSearchParam = 0;
	private int remotelyAvailableSnippetCount = 0;
	public static final String STARTING_LABEL   = "Search instead for "; // label which precedes the substitute search term
	private final int MAX_RESULTS_RETRIEVED   = 20; // how many results are retrieved per call
	private final int MAX_RESULTS_DISPLAYED   = 10; // below this count, rows are drawn wider
	private int MAX_DISPLAYED_DESCR = 300; // max number of chars displayed in a snippet description
	private int NUM_CHARS_IN_A_ROW  = 150; // numer of chars in a row displayed in a snippet description
	private final int ROWS_IN_DESCR = 2; // rows displayed in a snippet description

	private final int marginLeft       = 15;
	private final int searchTxtTop     = 15;
	private final int searchTxtLen     = 515;
	private final int resultsTop       = 80;
	private final int formWidth        = 600;
	private final int formHeight       = 650;
	private final int SCROLL_WIDTH    = formWidth - 50;
	private final int RESULT_ROW_HEIGHT= 80;
	private final int ROW_WIDTH       = 515;
	private final int SCROLL_MIN_HEIGHT = 483; // minimum set space for the scrolled results
	                                           // panel height in pixels
	private int numSnipRows = 0; //how many snippets are being displayed

	private final int btnSearchWidth       = 24;

	private String previousServerUrl = WebConnector.getServerPath();

	// Functional UI
	public SearchView() {
		super();

		SitePathObservable.get().addObserver(this);

		setTitle("Search");
		// view size
		setSize(formWidth, formHeight);
		
		// Background color
		setBackground(Color.WHITE);
		

		{ // Search text
			{
			JLabel searchTip = new JLabel();
			searchTip.setBounds(25, searchTxtTop + 3, 200, searchTxtTop + 3);
			searchTip.setBackground(Color.WHITE);
			searchTip.setForeground(LIGHT_GREY);
			searchTip.setFont(LBL_TEXT);
			searchTip.setOpaque(true);
			searchTip.setText("Search Snippets");
			searchText = new JTextField();
			searchText.setBounds(marginLeft, searchTxtTop, searchTxtLen, 24);
			searchText.setFont(LBL_TEXT);
			searchText.setOpaque(true);

			SearchAutoCompleter autoCompleter = new SearchAutoCompleter(searchText);
			searchTextPanel = new RollableText("", searchText, searchTip, false);
			// KeyListener for search input text
			searchText.addKeyListener(new S2CKeyListener(){

				@Override
				public void keyReleased(KeyEvent e) {
					// Set before every key is handled; only a backspace while the autocomplete
					// popup is open turns it off, so the tip label stays put as the popup filters.
					searchTextPanel.setConsiderSwitchCard(true);
					switch(e.getKeyCode()){
					case KeyEvent.VK_BACK_SPACE:
						//auto complete box will filter away, therefore avoid label to shift up
						if (autoCompleter.isPopupVisible())
							searchTextPanel.setConsiderSwitchCard(false);
						break;
					case KeyEvent.VK_ENTER:
						performSearch();
						break;
					}
				}

			});
			}

			searchTextPanel.setBounds(marginLeft, searchTxtTop, searchTxtLen, 24);
			contentPane.add(searchTextPanel);

			// Search button
			btnSearch = new JLabel();
			btnSearch.setBounds(marginLeft + searchTextPanel.getWidth() + 10, searchTxtTop,
							btnSearchWidth, 24);
			btnSearch.setIcon(Icons.SEARCH_BTN);
			btnSearch.setCursor(new Cursor(Cursor.HAND_CURSOR));
			btnSearch.addMouseListener(new S2CMouseClickListener() {
					@Override
					public void mouseClicked(MouseEvent e) {}
					@Override
					public void mousePressed(MouseEvent e) {
						btnSearch.setBackground(BLUE);
						performSearch();
					}

					@Override
					public void mouseReleased(MouseEvent e) {
						btnSearch.setBackground(LIGHT_GREY);
					}
				});
			contentPane.add(btnSearch);

			errorMsgLabel = new JLabel();
			errorMsgLabel.setBounds(marginLeft, searchTxtTop + 34, 540, 35);
			errorMsgLabel.setBackground(Color.WHITE);
			errorMsgLabel.setFont(new Font("Verdana", Font.BOLD, 10));
			errorMsgLabel.setHorizontalAlignment(SwingConstants.CENTER);
			errorMsgLabel.setForeground(Color.red);
			setErrorMessage(null);
			contentPane.add(errorMsgLabel);

			// Progress bar
			progressBar = new JProgressBar();
			progressBar.setBounds(marginLeft, searchTxtTop + 34, 540, 20);
			progressBar.setIndeterminate(true);
			progressBar.setVisible(false);
			progressBar.setOpaque(true);
			progressBar.setBackground(Color.WHITE);
			contentPane.add(progressBar);

			// Label-like text pane who displays a message saying how many snippets
			// have been found
			lblPages = new JEditorPane("text/html", "");
			lblPages.setEditable(false);
			lblPages.setBackground(Color.WHITE);
			lblPages.setFont(LBL_TEXT);
			lblPages.setBounds(marginLeft, searchTxtTop + 34, 540, 20);
			lblPages.setOpaque(false);
			lblPages.addHyperlinkListener(new HyperlinkListener(){
					@Override
					public void hyperlinkUpdate(HyperlinkEvent hle) {
					     if (HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType())) {
						     // Clicks are ignored unless a suggestion is currently shown;
						     // linkEnabled is reset at the start of every result display.
						     if (!linkEnabled || Utils.isNullOrEmpty(searchToReplace))
							     return;
						     //Prevent multiple invocation
						     lblPages.setVisible(false);
						     searchText.setText(searchToReplace);
						     saveInput();
						     search(false);
					     }
					}
				 });
			contentPane.add(lblPages);

			// Results scrolled area
			scrolledResults = new CustomListBox(marginLeft, resultsTop,
							SCROLL_WIDTH, SCROLL_MIN_HEIGHT, RESULT_ROW_HEIGHT);
			scrolledResults.setBackground(Color.WHITE);
			scrolledResults.setBorder(BorderFactory.createLineBorder(LIGHT_GREY));
			contentPane.add(scrolledResults);

			btnShowMore = new JLabel(); // Show more results
			int btnShowMoreWidth = 110;
			btnShowMore.setBounds(formWidth / 2 - btnShowMoreWidth / 2, 
					resultsTop + scrolledResults.getHeight() + 10, 
					btnShowMoreWidth, 20);
			btnShowMore.setHorizontalAlignment(SwingConstants.CENTER);
			btnShowMore.setBackground(LIGHT_GREY);
			btnShowMore.setOpaque(true);
			btnShowMore.setForeground(Color.WHITE);
			btnShowMore.setFont(new Font("Verdana", Font.BOLD, 14));
			btnShowMore.setText("SHOW MORE");
			btnShowMore.setCursor(new Cursor(Cursor.HAND_CURSOR));
			btnShowMore.setVisible(false);
			btnShowMore.addMouseListener(new S2CMouseClickListener() {
					@Override
					public void mouseClicked(MouseEvent e) {}
					@Override
					public void mousePressed(MouseEvent e) {
						btnShowMore.setBackground(BLUE);
						search(true);
					}

					@Override
					public void mouseReleased(MouseEvent e) {
						btnShowMore.setBackground(LIGHT_GREY);
					}
				});
			contentPane.add(btnShowMore);
			searchTextPanel.switchRightCard();
		}

		makePagesVisible(false);
	}

	private void performSearch(){
		saveInput();
		search(false);
	}

	private void saveInput(){
		search = searchText.getText();
		
		keywords = Utils.buildTagList(search);
	}

	/**
	 * Null-tolerant count of the snippets collected so far across all fetched pages.
	 */
	private int totFoundSnippets(){
		return (foundSnippets == null ? 0 : foundSnippets.size());
	}

	private void search(final boolean moreResults) {
		progressBar.setVisible(true);
		// A fresh search, or paging after the server path changed, discards collected results and
		// restarts at offset 0; only "show more" against the same server appends to the current
		// list.
		if (!moreResults || !WebConnector.getServerPath().equalsIgnoreCase(previousServerUrl)) {
			foundSnippets = new ArrayList<Snippet>();
			startSearchParam = 0;
			remotelyAvailableSnippetCount = 0;

			// We start the search with fresh new - empty - results
			cleanResults();
			// The history file is rewritten only on a new search, not when paging, and only if the
			// manager returns non-empty content.
			String serializedHistory = SearchHistoryManager.addSearchHistoryEntry(search);
			if (! Utils.isNullOrEmpty(serializedHistory)) {
				String searchHistoryPath = IdeaUtils.LOCAL_TEMP_PATH + File.separator + SearchHistoryManager.SEARCH_HISTORY_FILENAME;
				try {
					Utils.saveToFile(searchHistoryPath, serializedHistory.getBytes());
				} catch (IOException e) {
					log.error("Cannot save into history search " + search);
				}
			}
		}
		// Recorded after the check above so the next "show more" compares against the server this
		// page came from.
		previousServerUrl = WebConnector.getServerPath();

		// The web service call runs later on the event dispatch thread, so the progress bar made
		// visible above can be painted before the call blocks it.
		SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					log.info("Searching: " + search);
					BaseWS.PaginatedList<Snippet> searchRes = snipRepo.getSnippetsForSearch(
									(Utils.isNullOrEmpty(search) ? "*" : search), MAX_RESULTS_RETRIEVED, startSearchParam);
					setErrorMessage(null);
					progressBar.setVisible(false);	// Turns invisible the progress bar
					displayAsyncSearchRes(searchRes);
				}
			});
	}

	private void displayAsyncSearchRes(BaseWS.PaginatedList<Snippet> searchRes) {
		if (!Utils.isNullOrEmpty(snipRepo.getLastErrorMessage()))
			log.error(snipRepo.getLastErrorMessage());

		linkEnabled = false;
		// Let's check if any results are actually available for the search.
		searchToReplace = "";
		if (searchRes != null) {
			// If browsing against an index that has less entries, we want to
			// restart the query from scratch, to refresh the content pane.
			if (startSearchParam > searchRes.totNum) {
				cleanResults();
				startSearchParam = 0;
				foundSnippets.clear();
				// Repeat the search from the first result.
				searchRes = snipRepo
					.getSnippetsForSearch(
							(Utils.isNullOrEmpty(search) ? "*" : search),
							MAX_RESULTS_RETRIEVED, startSearchParam);
			}

			// Retrieved some values? Append them.
			if (searchRes != null) {
				// The offset advances by the requested page size, not by the number of items
				// returned, so after two pages it is 40 even if the last page held fewer.
				startSearchParam += MAX_RESULTS_RETRIEVED;
				foundSnippets.addAll(searchRes.list);
				remotelyAvailableSnippetCount = searchRes.totNum;
				String msg = "Found "
					+ remotelyAvailableSnippetCount + " snippets";
				// The message shows how many of the server's total are loaded, e.g. "Found 57
				// snippets: these are the first 20 ones".
				int locallyCollected = totFoundSnippets();
				if (remotelyAvailableSnippetCount > locallyCollected)
					msg += ": these are the first " + locallyCollected
						+ " ones";
				log.info(msg);
				// Display how many snippets were found.
				prepareLblPageText(msg, false);
				addResults(searchRes.list);
			}
		}

		if (snipRepo.getLastErrorCode() == ErrorCodes.OK)	// Sets the error message UI
			setErrorMessage(null);
		else{
			setErrorMessage(snipRepo.getLastErrorCode().getErrMsg());
		}

		// Auto suggest in case of spelling errors. Search mispellings
		if (remotelyAvailableSnippetCount <= 0) {
			scrolledResults.displayMessage("No results found", new Font("Verdana", Font.BOLD, 12), Color.WHITE, "");
			if ((searchRes == null) || (searchRes.misc == null) || searchRes.misc.isEmpty())	{
				makePagesVisible(false);	// Tuck away the pages label
			}
			else{
				List<String> mispellingArr = Utils.splitWords(search);
				List<String> correctedTerms = new ArrayList<String>();
				
				searchToReplace = search;
				String htmlToDisplay = searchToReplace;
				int lastPositionFound = 0;
				int lastPositionFoundForHtml = 0;
				// Each input word is looked up case-insensitively among the server's misspelling
				// keys; only the first comma-separated suggestion is used.
				for(int i = 0; i < mispellingArr.size(); i++){
					String mispellingFound = "";
					String inputMispelling = mispellingArr.get(i);
					for (String key : searchRes.misc.keySet()) {
						String mispellingToReplace = searchRes.misc
					                .get(key);
						if (!inputMispelling.equalsIgnoreCase(key))
							continue;
						if (Utils.isNullOrEmpty(mispellingToReplace))
							continue;

						String[] correctTermsArray = mispellingToReplace.split(",");
						if (Utils.isNullOrEmpty(correctTermsArray))
						    continue;
						mispellingFound = correctTermsArray[0];
						correctedTerms.add(mispellingFound);
						break;
					}
					// The search resumes from the previous match so that a repeated word is
					// replaced at its next occurrence rather than the first one again. When not
					// found the result is -1, which the next word's search treats as a start of 0.
					lastPositionFound = searchToReplace.indexOf(inputMispelling, lastPositionFound);
					if (lastPositionFound >= 0){
                          // The HTML text and the plain replacement text are tracked with separate
                          // positions because inserted anchor tags shift offsets in the HTML copy
                          // only.
                          lastPositionFoundForHtml = htmlToDisplay.indexOf(inputMispelling, lastPositionFoundForHtml);
						  if (lastPositionFoundForHtml >= 0 && !Utils.isNullOrEmpty(mispellingFound)){
								  String prefix = searchToReplace.substring(0, lastPositionFound);
								  String suffix = searchToReplace.substring(lastPositionFound + inputMispelling.length());
						          StringBuilder newSearchReplaced = 
								  new StringBuilder(prefix);
								  // Multi-word suggestions are quoted so the replacement search
								  // treats them as one phrase.
								  if (mispellingFound.contains(" ")) newSearchReplaced.append('"');
								  newSearchReplaced.append(mispellingFound);
						          if (mispellingFound.contains(" ")) newSearchReplaced.append('"');
								  newSearchReplaced.append(suffix);
								  searchToReplace = newSearchReplaced.toString();
								  String prefixToDisplay = htmlToDisplay.substring(0, lastPositionFoundForHtml);
								  String suffixToDisplay = htmlToDisplay.substring(lastPositionFoundForHtml + inputMispelling.length());
								  // The suggestion is wrapped in a link; activating any link runs
								  // the whole rebuilt query held in searchToReplace, not just that
								  // word.
								  htmlToDisplay = prefixToDisplay + "<a href=\"" + mispellingFound + "\">" 
										  + mispellingFound + "</a>" + suffixToDisplay;
						      }
					}
				}
				prepareLblPageText(STARTING_LABEL + htmlToDisplay,
					true);
				    lblPages.setCursor(new Cursor(Cursor.HAND_CURSOR));
					   linkEnabled = true;
			}
		}
		scrolledResults.resizeScrollableResults();
	}

	private void prepareLblPageText(String msg, boolean addCursorHand){
		String cursor = addCursorHand ? "cursor: pointer;" : "";
		StringBuilder sb = new StringBuilder("<span style=\"font-family: Verdana; font-size:10px; ")
		    .append(cursor).append("\">").append(msg).append("</span>");
		lblPages.setText(IdeaUtils.html(sb.toString()));

	}

	private void cleanResults(){
		scrolledResults.cleanItems();
		numSnipRows = 0;
	}

	private void addResults(List<Snippet> snippetsToAdd){
		if (snippetsToAdd != null) {
			for (int i = 0; i < snippetsToAdd.size(); i++){
				addSnippetRow(snippetsToAdd.get(i));
			}
			makePagesVisible(true);
		}
		scrolledResults.resizeScrollableResults();
	}

	private void makePagesVisible(boolean visible){
		lblPages.setVisible(visible);
		// "Show more" appears only while fewer rows are drawn than the server reports, e.g. 20 of
		// 57.
		btnShowMore.setVisible(visible && (numSnipRows < remotelyAvailableSnippetCount));
	}


	private final int imageColumnWidth = 50;
	private final int infoColumnLeft = 55;
	private final int infoColumnWidth = 450;

	private void addSnippetRow(final Snippet snip) {
		// The nano time only serves as a row key that differs between successive rows.
		final S2CJPanel rowCompo = scrolledResults.addRow(System.nanoTime() + "");

		rowCompo.setBorder(BorderFactory.createLineBorder(LIGHT_GREY));
		rowCompo.setCursor(new Cursor(Cursor.HAND_CURSOR));
		final Color normalBck = rowCompo.getBackground();

		//Increase ROW_WIDTH if size of results too small
		int rowCompoWidth = ROW_WIDTH;
		int infoColWidth = infoColumnWidth;
		// With fewer than MAX_RESULTS_DISPLAYED snippets the list is not expected to scroll, so
		// the row takes the space otherwise left for the scrollbar.
		if (totFoundSnippets() < MAX_RESULTS_DISPLAYED) {
			rowCompoWidth += 20;
			infoColWidth += 15;
		}

		JLabel imgAuthor = new JLabel();
		imgAuthor.setIcon(IdeaUtils.getImageOfUser(snip.getCreatorID(), imageColumnWidth, snip.getCreatorImageNum()));
		imgAuthor.setBounds(2, 2, imageColumnWidth, imageColumnWidth);
		rowCompo.add(imgAuthor);

		JLabel lblAuthor = new JLabel();
		lblAuthor.setBounds(infoColumnLeft, 2, infoColWidth, 20);
		lblAuthor.setFont(new Font("Verdana", Font.PLAIN, 11));
		lblAuthor.setOpaque(true);
		lblAuthor.setBackground(Color.WHITE);
		lblAuthor.setText(snip.getCreatorName());
		enlightStyledText(lblAuthor); // highlight found keywords
		rowCompo.add(lblAuthor);

		JLabel lblTitle = new JLabel();
		lblTitle.setBounds(infoColumnLeft, lblAuthor.getBounds().height, infoColWidth, 20);
		lblTitle.setFont(new Font("Verdana", Font.BOLD, 12));
		lblTitle.setBackground(Color.WHITE);
		lblTitle.setCursor(new Cursor(Cursor.HAND_CURSOR));
		String title = snip.getName();
		// Titles over 60 characters are cut to 57 plus "...", keeping the result at 60.
		if (title.length() > 60)
			title = title.substring(0, 57) + "...";
		lblTitle.setText(title);
		enlightStyledText(lblTitle);
		rowCompo.add(lblTitle);

		JLabel lblDescription = new JLabel();
		lblDescription.setBounds(infoColumnLeft, lblAuthor.getBounds().height + lblTitle.getBounds().height, infoColWidth, 35);
		lblDescription.setFont(new Font("Verdana", Font.PLAIN, 13));
		lblDescription.setBackground(Color.WHITE);
		lblDescription.setCursor(new Cursor(Cursor.HAND_CURSOR));
		lblDescription.setVerticalAlignment(SwingConstants.TOP);
		// Truncate the description so that it fits in ROWS_IN_DESCR rows
		String descr = snip.getDescr();
		if (Utils.isNullOrEmpty(descr))
			descr = "";
		else {
			int maxCharsDisplayable = MAX_DISPLAYED_DESCR;
			//Keep effective snippet newlines into account
			int newLinePosInRow = -1, numcharsInPrevLine = 0, numcharsInLine = NUM_CHARS_IN_A_ROW;
			// Each real newline within the first ROWS_IN_DESCR rows ends that visual row early, so
			// the chars the row would have held are dropped from the limit. Example: a newline at
			// index 40 gives a first row of 40 chars and a limit of 300 - 150 + 40 = 190.
			for (int i = 0; i < ROWS_IN_DESCR; i++) {
				newLinePosInRow = descr.indexOf('\n', newLinePosInRow + 1);
				numcharsInLine = NUM_CHARS_IN_A_ROW;
				if ((newLinePosInRow >= 0) && (newLinePosInRow < maxCharsDisplayable)) {
					numcharsInLine = newLinePosInRow - numcharsInPrevLine;
					numcharsInPrevLine += numcharsInLine;
					maxCharsDisplayable = maxCharsDisplayable - NUM_CHARS_IN_A_ROW + numcharsInLine;
				}
			}
			if (descr.length() > maxCharsDisplayable) {
				// Three chars are reserved for the "..." so the shown text stays within the limit;
				// below 3 the text is cut at the limit itself.
				int endIndex = (maxCharsDisplayable >= 3 ? maxCharsDisplayable - 3 : maxCharsDisplayable);
				descr = descr.substring(0, endIndex) + "...";
			}

		}
		lblDescription.setText(descr);
		enlightStyledText(lblDescription);
		rowCompo.add(lblDescription);

		S2CMouseClickListener enlighter = new S2CMouseClickListener() {
			@Override
			public void mouseClicked(MouseEvent e) {
				AddSnippetView dialog = new AddSnippetView("", snip, null);
				dialog.setVisible(true);
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				rowCompo.setBackground(ORANGE);
				lblAuthor.setBackground(ORANGE);
				lblTitle.setBackground(ORANGE);
				lblDescription.setBackground(ORANGE);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				rowCompo.setBackground(normalBck);
				lblAuthor.setBackground(normalBck);
				lblTitle.setBackground(normalBck);
				lblDescription.setBackground(normalBck);
			}
		};
		rowCompo.addMouseListener(enlighter);
		lblAuthor.addMouseListener(enlighter);
		lblTitle.addMouseListener(enlighter);
		lblDescription.addMouseListener(enlighter);
		numSnipRows++;
		scrolledResults.resizeScrollableResults();
	}

	/**
	 * Every occurrence of each keyword is wrapped in a red span, matched case-sensitively; the
	 * label is only turned into HTML (its text escaped) when something was marked, detected
	 * through the changed length.
	 */
	private void enlightStyledText(JLabel styledText) {
		if (keywords == null)
			return;
		String content = styledText.getText();
		for (String key : keywords)
			content = content.replace(key, "\u0001" + key + "\u0002");
		if (content.length() != styledText.getText().length()) {
			content = content.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
					.replace("\u0001", "<span style=\"color:red;\">").replace("\u0002", "</span>");
			content = IdeaUtils.html(content);
			styledText.setText(content);
		}
	}

	@Override
	protected void doAction() {
	}

	@Override
	public void dispose() {
		SitePathObservable.get().deleteObserver(this);
		super.dispose();
	}

	/**
	 * Unregisters from the site path observable, which otherwise keeps a reference to this view.
	 */
	@Override
	public void finalize() throws Throwable {
		SitePathObservable.get().deleteObserver(this);
		super.finalize();
	}

	@Override
	public void update(Observable o, Object arg) {
		//reset snippet count and search results
		if (!SitePathObservable.get().getCurrentSitePath().equalsIgnoreCase(previousServerUrl)) {
			previousServerUrl = SitePathObservable.get().getCurrentSitePath();
			cleanResults();
			startSearchParam = 0;
			remotelyAvailableSnippetCount = 0;
			foundSnippets.clear();
			makePagesVisible(false);
			// Passing null shows "No results found" and the error state of the last call without
			// querying the server.
			displayAsyncSearchRes(null);
		}
	}

}
