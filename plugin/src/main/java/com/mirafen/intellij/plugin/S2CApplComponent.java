package com.mirafen.intellij.plugin;

import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.util.PathUtil;
import com.mirafen.utils.AppConfig;
import com.mirafen.utils.SearchHistoryManager;
import com.mirafen.utils.Utils;
import com.mirafen.utils.WebConnector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

import org.jetbrains.annotations.NotNull;

/**
 * Application-level setup: unpacks config files from the plugin jar, points log4j at the temp
 * directory, applies the server path and proxy, and starts auto-login.
 */
public class S2CApplComponent implements ApplicationComponent {

	@NotNull
	public String getComponentName() {
		return "Snip2CodePlugin";
	}

	public static void manageActionVisibility() {
    }

    public void initComponent() {

        // La dir delle classi
        File base = new File(PathUtil.getJarPathForClass(AppConfig.class));

        // Preparo al salvataggio la versione del plugin e il file di configurazione
        InputStream inLog4J = null;
        InputStream inConfig = null;
        InputStream versionData = null;

        // If the jar cannot be opened, every stream stays null and the matching file is not
        // written.
        ZipFile zip = null;
        try {
            // file zip
            zip = new ZipFile(base);
            // entry manifest, file di config
            inLog4J = zip.getInputStream(zip.getEntry("log4jConfig.xml"));
            inConfig = zip.getInputStream(zip.getEntry("mirafenConfig.xml"));
            versionData = zip.getInputStream(zip.getEntry("META-INF/MANIFEST.MF"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // dir temporanea di installazione
        String filePath = IdeaUtils.LOCAL_TEMP_PATH;

        // creo la directory
        File dir = new File(filePath);
        dir.mkdirs();

        // File di configurazione

        String log4jConfigPath = filePath + File.separator + "log4jConfig.xml";

        // Salvo le cose da mantenere
        if (inLog4J != null) {
            // Must be written before the path rewrite below, which reads this file back.
            Utils.saveInputStreamToFile(inLog4J, log4jConfigPath);
        }

        if (inConfig != null) {
            Utils.saveInputStreamToFile(inConfig, filePath + File.separator + "mirafenConfig.xml");
        }

        if (versionData != null) {
            Utils.saveInputStreamToFile(versionData, filePath + File.separator + "MANIFEST.MF");
        }

        // The streams are read: the jar is closed
        try {
            if (zip != null) {
                zip.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Imposto il path della cartella temporanea anche al log4j
        String pattern = "<param name=\"File\" value=\"./mirafen.log\"/>";
        // Backslashes become forward slashes so Windows paths stay valid inside the XML value.
        String replace = "<param name=\"File\" value=\"" + filePath.replace("\\", "/") + "/mirafen.log\"/>";

        try {
            String log4jContent = Utils.readFileAsString(log4jConfigPath);
            if (log4jContent != null) {
                log4jContent = log4jContent.replace(pattern, replace);
            }
            // Writes the content back even when the read returned null.
            Utils.saveContentToFile(log4jContent, log4jConfigPath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Inizializzo la classe AppConfig coi valori del file di configurazione
        AppConfig.get().initialize(filePath);

        // Controllo se è stato definito un custom site per websconnector
        String customSitePath = IdeaUtils.getCustomSitePath();
        if (!Utils.isNullOrEmpty(customSitePath)) {
            // A custom site replaces the server path before the proxy lookup, so the proxy is
            // chosen for that site.
            WebConnector.setServerPath(customSitePath);
        }

        // Runs after the server path is final, because the proxy is selected per URL.
        ProxyManager.setProxy();

        // Auto-login if possible:
        new Thread(new Runnable() {
            public void run() {

                // Avvio il login poller se ci sono credenziali salvate
                String[] loginData = IdeaUtils.getCredentials();

                // Polling starts only when all four credential fields are stored.
                if (loginData != null && loginData.length == 4) {
                    LoginPoller.start(LoginPoller.PERIOD_NOT_LOGGED);
                }

                // Read back from the temp path, where SearchView saves it.
                File searchHistoryFile = new File(filePath + File.separator + SearchHistoryManager.SEARCH_HISTORY_FILENAME);
                SearchHistoryManager.loadSearchHistoryFromFile(searchHistoryFile);
            }
        }).start();


    }

    public void disposeComponent() {
    }

}
