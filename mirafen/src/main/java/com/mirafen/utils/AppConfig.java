package com.mirafen.utils;

import java.io.File;
import java.io.FileReader;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class AppConfig {
	public final static String NAMESPACE_URI = "http://www.mirafen.com/ns/snip";
	public final static String S2C_PREFIX = "s2c:";
	public final static String JSON_PREFIX = "Comm";
	/**
	 * Lazily created singleton; see get().
	 */
	private static volatile AppConfig s_current = null;
	private static Object s_ObjSync = new Object();
	protected static Logger log = Logger.getLogger(AppConfig.class);
	protected Document xml;
	/** it must contains the absolute path */
	private String rootPath = System.getProperty("user.dir");

	// XML parsing
	private static DocumentBuilderFactory dbf = DocumentBuilderFactory
			.newInstance();
	private static DocumentBuilder db;

	// static initializer
	static {
		try {
			// On failure db stays null, and loadXML then throws on synchronized(db); that error is
			// logged by getElementStringValue, and every value comes back as "".
			db = dbf.newDocumentBuilder();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** path of the web site */
	private String m_siteBasePath = "http://localhost:1515/";
	/** serialization format to be used */
	private SerialFormat m_serialFormat = SerialFormat.JSON;
	/** Header for S2C Communication JSON messages */
	private String m_s2cHeader = "Ecl";

	/** Search history grid when not log: num of items to display */
	private int m_searchHistoryNumItemToDisplay = 5;
	/** Search history when not log: num of items to store in session */
	private int m_searchHistoryNumItemToStore = 100;

	/**
	 * return the m_siteBasePath
	 */
	public String getSiteBasePath() {
		return m_siteBasePath;
	}

	/**
	 * return the m_s2cHeader
	 */
	public String getS2CHeader() {
		return m_s2cHeader;
	}

	/**
	 * return the m_serialFormat
	 */
	public SerialFormat getSerialFormat() {
		return m_serialFormat;
	}

	/**
	 * return the m_searchHistoryNumItemToDisplay
	 */
	public int getSearchHistoryNumItemToDisplay() {
		return m_searchHistoryNumItemToDisplay;
	}

	/**
	 * return the m_searchHistoryNumItemToStore
	 */
	public int getSearchHistoryNumItemToStore() {
		return m_searchHistoryNumItemToStore;
	}

	/** Initialize application configuration properly with an application
	 *  folder.
	 * @param rootPath folder where the properties files resides
	 * @return true
	 */
	public boolean initialize(String rootPath) {
		// initialize must run before the first getElement* call, because the XML is loaded once
		// from rootPath and cached in xml.
		System.out.println("rootPath:" + rootPath);
		this.rootPath = rootPath;
		// get log4j properties
		DOMConfigurator.configure(rootPath + File.separator + "log4jConfig.xml");
		log.info("Reading configuration from " + rootPath);

		// Site
		m_siteBasePath = getElementStringValue("SiteBasePath");
		// S2C Communication
		m_s2cHeader = getElementStringValue("S2CHeader");
		// Format
		String serialFormat = getElementStringValue("SerialFormat");
		// A missing element keeps the default format.
		if (!Utils.isNullOrEmpty(serialFormat))
			m_serialFormat = SerialFormat.valueOf(serialFormat);
		// History
		Integer searchHistoryNumItemToDisplay = getElementIntValue("SearchHistoryNumItemToDisplay");
		// A missing element yields 0, not the field default of 5; a non-numeric value throws
		// NumberFormatException.
		m_searchHistoryNumItemToDisplay = searchHistoryNumItemToDisplay!=null ? searchHistoryNumItemToDisplay : 0;
		Integer searchHistoryNumItemToStore = getElementIntValue("SearchHistoryNumItemToStore");
		m_searchHistoryNumItemToStore = searchHistoryNumItemToStore!=null ? searchHistoryNumItemToStore : 0;

		return true;
	}

	/** Load the properties from xml file.
	 * @throws Exception 
	 */
	private void loadXML() throws Exception {
		FileReader fr = new FileReader(rootPath + File.separator
				+ "mirafenConfig.xml");
		try {
			synchronized (db) {
				xml = db.parse(new InputSource(fr));
			}
		} catch (Exception e) {
			// The exception is passed on as-is; the finally block still closes the reader.
			throw e;
		} finally {
			if (fr != null)
				fr.close();
		}
	}

	/** Get the specified XML elements.
	 * @param elemName name of the element to be retrieved
	 * @return value
	 */
	protected String getElementStringValue(String elemName) {
		// A missing file or missing element both return "", so callers cannot tell them apart.
		String retValue = "";
		// check the content
		if (xml == null)
			try {
				loadXML();
			} catch (Exception e1) {
				log.error("Cannot load XML content:"+e1.getMessage());
				xml = null;
			}
		// retrieve elements content
		if (xml != null)
			try {
				// Only the first element with this name anywhere in the document is used; if there
				// is none, item(0) is null and the NPE is logged as a warning.
				Node n = xml.getElementsByTagName(elemName).item(0);
				retValue = n.getTextContent();
			} catch (Exception e) {
				log.warn("Cannot read content (" +elemName+"). "+ e.getMessage());
			}
		return retValue;
	}

	/** Get the specified XML elements as an integer value.
	 * @param elemName name of the element to be retrieved
	 * @return value as an Integer
	 */
	protected Integer getElementIntValue(String elemName) {
		Integer retVal = null;
		String s = getElementStringValue(elemName);
		if (s != null && !s.equals(""))
			retVal = Integer.parseInt(s);
		return retVal;
	}

	/** Get the specified XML elements as a long value.
	 * @param elemName name of the element to be retrieved
	 * @return value as an Long
	 */
	protected Long getElementLongValue(String elemName) {
		Long retVal = null;
		String s = getElementStringValue(elemName);
		if (s != null && !s.equals(""))
			retVal = Long.parseLong(s);
		return retVal;
	}

	/** Get the specified XML elements as a Boolean value.
	 * @param elemName name of the element to be retrieved
	 * @return value as an Boolean
	 */
	protected Boolean getElementBooleanValue(String elemName) {
		Boolean retVal = null;
		String s = getElementStringValue(elemName);
		if (s != null && !s.equals(""))
			retVal = Boolean.parseBoolean(s);
		return retVal;
	}

	/** Get the specified XML elements as a short value.
	 * @param elemName name of the element to be retrieved
	 * @return value as an Short
	 */
	protected Short getElementShortValue(String elemName) {
		Short retVal = null;
		String s = getElementStringValue(elemName);
		if (s != null && !s.equals(""))
			retVal = Short.parseShort(s);
		return retVal;
	}

	/** Get the specified XML elements as a float value.
	 * @param elemName name of the element to be retrieved
	 * @return value as an float
	 */
	protected Float getElementFloatValue(String elemName) {
		Float retVal = null;
		String s = getElementStringValue(elemName);
		if (s != null && !s.equals(""))
			retVal = Float.parseFloat(s);
		return retVal;
	}

	/** Get the specified XML elements as a Date value.
	 * @param elemName name of the element to be retrieved
	 * @return value as an Date
	 */
	protected Date getElementDateValue(String elemName) {
		Date retVal = null;
		Long longValue = null;
		String s = getElementStringValue(elemName);
		if (s != null && !s.equals("")){
			longValue = Long.parseLong(s);
			// The value is taken as milliseconds since the epoch, e.g. "0" gives
			// 1970-01-01T00:00:00Z.
			retVal = new Date(longValue);
		}
		return retVal;
	}

	/**
	 * Returns the current instance
	 * 
	 * @return Current conf
	 */
	public static AppConfig get() {
		// Double-checked locking on a volatile field; the constructor does no work, and
		// configuration is only loaded later by initialize.
		if (s_current == null) {
			synchronized (s_ObjSync) {
				if (s_current == null) {
					s_current = new AppConfig();
				}
			}
		}
		return s_current;

	}

	/**
	 * Class constructor
	 */
	protected AppConfig() {
	}

}
