/*
 * Builds a configuration folder from two classpath resources, starts the shared AppConfig from it,
 * and then checks the values it reads. It also checks how the search history ranks and counts
 * entries and how it reloads them from a saved file. AppConfig is set up only once per class, so
 * both tests share that state.
 */
package com.mirafen.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigAndHistoryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static File configDir;

	@BeforeClass
	public static void initializeFromFolder() throws Exception {
		// A temporary directory is used so that initialize reads only the two copied files.
		// REPLACE_EXISTING lets the copy overwrite a file that is already there.
		configDir = Files.createTempDirectory("mirafenConfig").toFile();
		for (String name : new String[] { "mirafenConfig.xml", "log4jConfig.xml" }) {
			Files.copy(ConfigAndHistoryTest.class.getResourceAsStream("/" + name), new File(configDir, name).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}
		AppConfig.get().initialize(configDir.getAbsolutePath());
	}

	@Test
	public void configurationIsReadFromTheFolder() {
		assertEquals("http://localhost:1515/", AppConfig.get().getSiteBasePath());
		assertEquals(SerialFormat.JSON, AppConfig.get().getSerialFormat());
		assertEquals(5, AppConfig.get().getSearchHistoryNumItemToDisplay());
		assertEquals(100, AppConfig.get().getSearchHistoryNumItemToStore());
	}

	@Test
	public void historyIsRankedByHitsAndReloadedFromItsFile() throws Exception {
		// Loading from a null file comes first, so the test adds its entries to the history as
		// that call leaves it.
		SearchHistoryManager.loadSearchHistoryFromFile(null);
		// The same string is added twice. The test then expects it to rank first and to keep a hit
		// count of 2 after the reload.
		SearchHistoryManager.addSearchHistoryEntry("read file, fast");
		SearchHistoryManager.addSearchHistoryEntry("read file, fast");
		// The value returned by the last add is what gets written to the file and loaded back.
		String saved = SearchHistoryManager.addSearchHistoryEntry("parse xml");
		// The test expects a case-insensitive match, since "FILE" must find the entry "read file,
		// fast".
		assertEquals(Arrays.asList("read file, fast"), SearchHistoryManager.getTopHistoryStrings(1, "FILE"));
		assertEquals(7, SearchHistoryManager.getHistoryEntries("*").size());

		File file = new File(folder.getRoot(), SearchHistoryManager.SEARCH_HISTORY_FILENAME);
		Utils.saveContentToFile(saved, file.getAbsolutePath());
		SearchHistoryManager.loadSearchHistoryFromFile(file);
		// After the reload, the count must equal the seven that "*" gave before saving.
		assertEquals(7, SearchHistoryManager.getHistoryEntries(null).size());
		assertEquals(Arrays.asList("parse xml"), SearchHistoryManager.getTopHistoryStrings(5, "XML"));
		assertEquals(2, SearchHistoryManager.getHistoryEntries("read file, fast").get(0).getHitCount());
	}
}
