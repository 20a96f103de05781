/*
 * Starts a fresh IDE host with no file open and checks what startup leaves behind. It expects
 * config files unpacked into the local temp folder, the log written there, the stored custom
 * server path overriding the configured base path, and a pre-written search history loaded. The
 * finally block disposes the host and restores the custom path and connector path so later tests
 * keep the fixture's server.
 */
package com.mirafen.intellij.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mirafen.utils.AppConfig;
import com.mirafen.utils.SearchHistoryManager;
import com.mirafen.utils.Utils;
import com.mirafen.utils.WebConnector;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

import stubs.ide.IdeHost;

public class StartTest {

	@Test
	public void startUnpacksConfigAppliesServerPathAndLoadsSavedHistory() throws Exception {
		String temp = IdeaUtils.LOCAL_TEMP_PATH;
		new File(temp).mkdirs();
		// The history file is written before the host starts, so startup has a saved entry to
		// load.
		Utils.saveContentToFile("4,2026-01-02 10:00:00,parse json, fast" + Utils.LINE_SEPARATOR,
				temp + File.separator + SearchHistoryManager.SEARCH_HISTORY_FILENAME);
		IdeaUtils.setCustomSitePath("http://localhost:4321/");
		// Kept so the finally block can put back the path the fixture set.
		String configuredPath = WebConnector.getServerPath();
		IdeHost host = new IdeHost(null);
		try {
			host.start();
			assertTrue(new File(temp, "mirafenConfig.xml").isFile());
			// The log path is stored with forward slashes, so backslashes in the temp path are
			// swapped before comparing.
			assertTrue(Utils.readFileAsString(temp + File.separator + "log4jConfig.xml")
					.contains("value=\"" + temp.replace("\\", "/") + "/mirafen.log\""));
			// The shipped base path is unchanged; only the connector takes the stored custom path.
			assertEquals("http://localhost:1515/", AppConfig.get().getSiteBasePath());
			assertEquals("http://localhost:4321/", WebConnector.getServerPath());
			// History may not be loaded yet when start returns, so this polls up to 50 times at
			// 100 ms.
			for (int i = 0; i < 50 && SearchHistoryManager.getTopHistoryStrings(1, "json").isEmpty(); i++) {
				Thread.sleep(100);
			}
			assertEquals(Arrays.asList("parse json, fast"), SearchHistoryManager.getTopHistoryStrings(1, "json"));
			assertTrue(new File(temp, "mirafen.log").isFile());
		} finally {
			host.dispose();
			IdeaUtils.setCustomSitePath(null);
			WebConnector.setServerPath(configuredPath);
		}
	}
}
