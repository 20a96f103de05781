/*
 * Keeps one shared client session with the site server: it obtains OAuth-style tokens, logs users
 * in and out, pings the server and sends form-encoded GET and POST requests through Apache
 * HttpClient. login and loginWithOneAll first make sure a fresh access token exists, by refreshing
 * it or requesting a new one through receiveAccessToken, then post to a user endpoint whose reply
 * is deserialized into a User. Every request goes through sendGetReq or sendPostReq. These build a
 * throwaway client from createHttpClient but carry cookies across calls through m_cookies, adding
 * the access token as an oauth_token cookie when asked. Tokens, expiry, cookies and login flags
 * live on the single instance returned by get(), so all callers share one session.
 */
package com.mirafen.utils;

import com.mirafen.entities.User;
import com.mirafen.serialize.S2CResBaseEntity;
import com.mirafen.serialize.S2CResObj;
import com.mirafen.serialize.S2CSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * A process-wide singleton; its session fields are plain instance state without locking, apart
 * from the two volatile flags.
 */
public class WebConnector {

	private static Logger log = Logger.getLogger(WebConnector.class);

	/**
	 * Volatile so the double-checked locking in get() never hands out a partly constructed
	 * instance.
	 */
	private static volatile WebConnector s_current = null;
	private static Object s_ObjSync = new Object();

	private CookieStore m_cookies = null;
	private String m_accessToken = null;
	private String m_refreshToken = null;
	/**
	 * Epoch milliseconds at which the access token stops being used. A value of -1 or any past
	 * value makes accessTokenInvalid() report true.
	 */
	private long m_expirationAccessToken = -1;
	/**
	 * Expiry put on the oauth_token cookie; the constructor sets it ten years ahead.
	 */
	private Date m_expirationCookie = null;
	private SerialFormat m_requestFormat = SerialFormat.JSON;
	public static final String S2C_HEADER = "S2cHead";
	/**
	 * Read from AppConfig when the class loads, so later config changes do not affect it.
	 */
	public static final String S2C_HEADER_VALUE = AppConfig.get().getS2CHeader();
	private static final boolean useOAuth = true;
	private final String OAUTH_LOGIN_URL = "OAuthUser/GetUser";
	private final String LOGIN_URL = "Access/Login";
	private final String PING_URL = "Access/Ping";
	private final String OAUTH_ONEALL_LOGIN_URL = "OAuthUser/LoginWithOneAll";
	private final String LOGIN_ONEALL_URL = "User/LoginWithOneAll";
	private final String LOGOUT_URL = "Access/Logout";
	private final String USERNAME_TEXTBOX_NAME = "Username";
	private final String PASSWORD_TEXTBOX_NAME = "Password";
	private final String LOGIN_BUTTON_NAME = "LoginBtn";
	private final String LOGIN_BUTTON_VALUE = "Login";
	/**
	 * Marker that sendPostReq returns when it cannot connect to a URL containing LOGIN_URL. The
	 * login methods turn it into a null result and set m_isTimeout.
	 */
	private final static String TIMEOUT_RESP = "TIMEOUT";
	private final static ObjectMapper mapper = new ObjectMapper();
	private volatile boolean m_isLogged = false;
	private volatile boolean m_isTimeout = false;
	/**
	 * A proxy is used only when this is above zero and proxyAddress is non-empty. Both are static,
	 * so they affect every instance.
	 */
	private static int proxyPort = -1;
	private static String proxyAddress = "";
	private static String s_serverPath = AppConfig.get().getSiteBasePath();
	/**
	 * Static initializers run in textual order, so log is already set when initSSL() runs here. A
	 * null result makes createHttpClient keep the client's default https handling.
	 */
	private static SSLSocketFactory s_socketFactory = initSSL();

	/**
	 * Builds a TLS context with S2CTrustManager and wraps it in an HttpClient socket factory that
	 * uses S2CX509HostnameVerifier. Any Throwable is logged and turned into a null return.
	 */
	private static SSLSocketFactory initSSL() {
		S2CTrustManager tm = new S2CTrustManager();
		SSLContext ctx = null;
		SSLSocketFactory ssl = null;
		try {
			ctx = SSLContext.getInstance("TLS");
			ctx.init(null, new S2CTrustManager[] { tm }, null);
			ssl = new SSLSocketFactory(ctx);
			S2CX509HostnameVerifier verifier = new S2CX509HostnameVerifier();
			ssl.setHostnameVerifier(verifier);
		}
		catch (Throwable e) {
			log.error("Cannot create SSL Context due to " + e, e);
			ssl = null;
		}
		return ssl;
	}

	public boolean isLogged() {
		log.debug("m_isLogged:" + m_isLogged + ";useOAuth:" + useOAuth + ";accessTokenInvalid:" + accessTokenInvalid());
		// Because useOAuth is true, the login flag alone is not enough; the access token must also
		// be present and unexpired.
		if (m_isLogged && (!useOAuth || !accessTokenInvalid())) {
			return true;
		}
		return false;
	}

	public boolean isTimeout() {
		return m_isTimeout;
	}

	public static void setProxySettings(String address, int port) {
		proxyPort = port;
		proxyAddress = address;
	}

	public static void setServerPath(String newPath) {
		s_serverPath = newPath;
	}

	public static String getServerPath() {
		return s_serverPath;
	}

	/**
	 * Double-checked locking: the outer check avoids the lock on the common path, and the inner
	 * check stops two threads that both saw null from creating two instances.
	 */
	public static WebConnector get() {
		if (s_current == null) {
			synchronized (s_ObjSync) {
				if (s_current == null) {
					s_current = new WebConnector();
				}
			}
		}
		return s_current;
	}

	private WebConnector() {
		m_isLogged = false;
		// Overrides the JSON default in the field initializer with the configured format. That
		// format sets the Accept header and the deserialization of every reply.
		m_requestFormat = AppConfig.get().getSerialFormat();
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.YEAR, 10);
		m_expirationCookie = calendar.getTime();
	}

	/**
	 * Empty strings count as missing for accessTokenInvalid and refreshToken. Expiry -1 and null
	 * cookies mean the next login starts a new token handshake with an empty cookie store.
	 */
	public void resetLoginStatus() {
		m_accessToken = "";
		m_refreshToken = "";
		m_expirationAccessToken = -1;
		m_isLogged = false;
		m_cookies = null;
	}

	public boolean logout() {
		String logoutUrl = s_serverPath + LOGOUT_URL;
		// Sends the current access token as a cookie. Local state is cleared only when the server
		// answers with status OK, so a failed logout leaves the session as it was.
		String response = sendGetReq(logoutUrl, "", true);
		if (Utils.isNullOrEmpty(response)) {
			return false;
		}
		S2CResObj<Object> resp = S2CSerializer.deserializeObj(response, m_requestFormat);
		if (resp != null && resp.getStatus() == ErrorCodes.OK) {
			resetLoginStatus();
			return true;
		}
		return false;
	}

	public User login(String username, String password) {
		// Rejects the call with no request unless the username passes the name check or the email
		// check and the password is non-empty.
		if ((!Utils.nameIsValid(username, 1, 50, false) && !Utils.emailIsValid(username)) || Utils.isNullOrEmpty(password)) {
			return new User(false);
		}

		// The value from computeMD5Hash replaces the password for both the token request and the
		// form post below.
		password = Utils.computeMD5Hash(password);
		String postData = USERNAME_TEXTBOX_NAME + "=" + username + "&" + PASSWORD_TEXTBOX_NAME + "=" + password + "&" + LOGIN_BUTTON_NAME + "=" + LOGIN_BUTTON_VALUE;
		String response = null;
		if (useOAuth) {
			if (accessTokenInvalid()) {
				// Token invalid and expired, which includes the initial -1: try the refresh token
				// first and fall back to full credentials. With no refresh token yet,
				// refreshToken() returns false at once, so a first login goes straight to
				// receiveAccessToken.
				if (m_expirationAccessToken <= System.currentTimeMillis()) {
					if (!refreshToken()) {
						if (!receiveAccessToken(username, password)) {
							return new User(false);
						}
					}
				}
				else {
					// Token empty but expiry still in the future: a refresh is skipped and new
					// credentials are requested directly.
					if (!receiveAccessToken(username, password)) {
						return new User(false);
					}
				}
			}
			String loginUrl = s_serverPath + OAUTH_LOGIN_URL;
			// True adds the access token as the oauth_token cookie on this post.
			response = sendPostReq(loginUrl, postData, true);
		}

		S2CResBaseEntity<User> resp = null;
		// Cleared before each reply check so a timeout from an earlier call does not leak into
		// this result.
		m_isTimeout = false;
		if (Utils.isNullOrEmpty(response)) {
			resp = new S2CResBaseEntity<User>(-1, ErrorCodes.COMMUNICATION_ERROR, null);
		}
		else {
			if (response.equalsIgnoreCase(TIMEOUT_RESP)) {
				m_isTimeout = true;
				// Null, unlike User(false), tells callers the server could not be reached;
				// isTimeout() then returns true.
				return null;
			}
			resp = S2CSerializer.deserializeBaseEntity(response, m_requestFormat, User.class);
		}
		if (useOAuth) {
			// Logged-in requires a non-empty cookie store plus an OK reply carrying a User. An OK
			// reply with no cookies still returns the User below but leaves m_isLogged false.
			m_isLogged = m_cookies != null && m_cookies.getCookies() != null && !m_cookies.getCookies().isEmpty() && resp != null && resp.getStatus() == ErrorCodes.OK && resp.getData() != null;
		}

		if (resp != null && resp.getStatus() == ErrorCodes.OK) {
			return resp.getData();
		}
		return new User(false);
	}

	public User loginWithOneAll(String identToken) {
		if (Utils.isNullOrEmpty(identToken)) {
			return new User(false);
		}

		String postData = "identToken" + "=" + identToken;
		String response = null;
		if (useOAuth) {
			if (accessTokenInvalid()) {
				// The literal marker goes in the username slot and the identity token in the
				// password slot of the token request. Unlike login, no refresh is tried here.
				if (!receiveAccessToken("$$$ONEALL$$$", identToken)) {
					return new User(false);
				}
			}
			String loginUrl = s_serverPath + OAUTH_ONEALL_LOGIN_URL;
			response = sendPostReq(loginUrl, postData, true);
		}

		S2CResBaseEntity<User> resp = null;
		m_isTimeout = false;
		if (Utils.isNullOrEmpty(response)) {
			resp = new S2CResBaseEntity<User>(-1, ErrorCodes.COMMUNICATION_ERROR, null);
		}
		else {
			if (response.equalsIgnoreCase(TIMEOUT_RESP)) {
				m_isTimeout = true;
				return null;
			}
			resp = S2CSerializer.deserializeBaseEntity(response, m_requestFormat, User.class);
		}
		if (useOAuth) {
			m_isLogged = m_cookies != null && m_cookies.getCookies() != null && !m_cookies.getCookies().isEmpty() && resp != null && resp.getStatus() == ErrorCodes.OK && resp.getData() != null;
		}

		if (resp != null && resp.getStatus() == ErrorCodes.OK) {
			return resp.getData();
		}
		return new User(false);
	}

	private boolean accessTokenInvalid() {
		log.debug("m_accessToken empty:" + Utils.isNullOrEmpty(m_accessToken) + ";m_expirationAccessToken:" + m_expirationAccessToken + ";System.currentTimeMillis():"
				+ System.currentTimeMillis());
		// An empty token or an expiry at or before now both count as invalid. The expiry already
		// carries a 10 second margin from parseAccessTokenResp.
		if (Utils.isNullOrEmpty(m_accessToken) || m_expirationAccessToken <= System.currentTimeMillis()) {
			return true;
		}
		return false;
	}

	private boolean receiveAccessToken(String username, String password) {
		// Two-step handshake: fetch a request token, then exchange it with the credentials for an
		// access token. Neither step sends the oauth_token cookie.
		String requestTokenData = sendGetReq(s_serverPath + "OAuth/RequestToken", "", false);
		if (Utils.isNullOrEmpty(requestTokenData)) {
			log.error("Cannot retrieve request Token");
			return false;
		}
		String reqToken = "";
		// parse the JSON request token response
		try {
			JsonNode root = mapper.readTree(requestTokenData);
			JsonNode reqTokenNode = root.get("RequestToken");
			if (reqTokenNode != null) {
				// If the reply lacks RequestToken, reqToken stays empty and the exchange below is
				// still attempted.
				reqToken = reqTokenNode.getTextValue();
			}
		}
		catch (IOException e) {
			log.error("Cannot parse request token response due to " + e, e);
			return false;
		}

		String accessTokenData = sendPostReq(s_serverPath + "OAuth/AccessToken", "oauth_token=" + reqToken + "&grant_type=" + "unused" + "&username=" + username + "&password="
				+ password, false);
		return parseAccessTokenResp(accessTokenData);
	}

	private boolean refreshToken() {
		if (Utils.isNullOrEmpty(m_refreshToken)) {
			return false;
		}
		// The refresh token goes in the query string. Success updates the tokens and expiry
		// through parseAccessTokenResp.
		String refreshTokenData = sendGetReq(s_serverPath + "OAuth/RefreshToken", "refresh_token=" + m_refreshToken, false);
		return parseAccessTokenResp(refreshTokenData);
	}

	private boolean parseAccessTokenResp(String accessTokenBodyResp) {
		if (Utils.isNullOrEmpty(accessTokenBodyResp)) {
			log.error("Cannot parse Access Token Data");
			return false;
		}
		try {
			JsonNode root = mapper.readTree(accessTokenBodyResp);
			JsonNode successNode = root.get("Success");
			// A missing Success field counts as success. Only an explicit false rejects the reply,
			// and then the stored tokens are left untouched.
			if (successNode != null && !successNode.getBooleanValue()) {
				return false;
			}
			JsonNode accessTokenNode = root.get("AccessToken");
			// Each missing field keeps its previous value, so a reply without RefreshToken keeps
			// the old refresh token.
			if (accessTokenNode != null) {
				m_accessToken = accessTokenNode.getTextValue();
			}
			JsonNode refreshTokenNode = root.get("RefreshToken");
			if (refreshTokenNode != null) {
				m_refreshToken = refreshTokenNode.getTextValue();
			}
			JsonNode expirationTokenNode = root.get("Expires");
			if (expirationTokenNode != null) {
				int expirationInSeconds = expirationTokenNode.getIntValue();
				// Zero or negative lifetimes leave the previous expiry in place. Example: Expires
				// 3600 gives now + 3,600,000 - 10,000, which is now + 3,590,000 ms.
				if (expirationInSeconds > 0) {
					// Add in millisecond the expiring time and remove 10 seconds
					m_expirationAccessToken = System.currentTimeMillis() + expirationInSeconds * 1000L - 10000;
				}
			}
			return true;
		}
		catch (IOException e) {
			log.error("Cannot parse Access Token response due to " + e, e);
			return false;
		}
	}

	/**
	 * Uses the given base URL, not s_serverPath, so another server can be checked before switching
	 * to it. The reply data's text is parsed as a boolean: "true" in any case gives true, and
	 * anything else gives false.
	 */
	public boolean pingServer(String baseUrl) {
		String response = sendGetReq(baseUrl + PING_URL, "", false);
		if (!Utils.isNullOrEmpty(response)) {
			S2CResObj<Object> res = S2CSerializer.deserializeObj(response, m_requestFormat);
			if (res != null && res.getStatus() == ErrorCodes.OK && res.getData() != null) {
				String data = res.getData().toString();
				return Boolean.parseBoolean(data);
			}
		}
		return false;
	}

	public String sendPostReq(String url, String data, boolean addAccessToken) {
		// A new client is made for each call and its connection manager is shut down in finally.
		// Only the cookie store carries over between requests.
		DefaultHttpClient httpClient = createHttpClient(url.startsWith("https"));

		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
		httppost.setHeader("Charset", "UTF-8");
		httppost.setHeader("Accept", m_requestFormat.getMimeType());
		httppost.setHeader(S2C_HEADER, S2C_HEADER_VALUE);

		// Adds the token cookie into m_cookies itself, so it stays in the store that is handed
		// back after the call.
		if (useOAuth && addAccessToken && !Utils.isNullOrEmpty(m_accessToken)) {
			addAccessTokenToCookies();
		}
		httpClient.setCookieStore(m_cookies);

		HttpResponse response;
		String res = "";
		// Execute HTTP Post Request
		try {
			httppost.setEntity(new StringEntity(data, "UTF-8"));
		}
		catch (UnsupportedEncodingException e1) {
			log.error("Cannot encode data due to " + e1);
			return "";
		}

		try {
			response = httpClient.execute(httppost);
			res = readStreamData(response.getEntity().getContent());
			log.info("Response received, length:" + res.length());
		}
		catch (HttpHostConnectException e) {
			log.error("Cannot receive response due to " + e);
			// Only connection refusals on URLs containing LOGIN_URL give the TIMEOUT marker. Every
			// other failure returns an empty string.
			if (useOAuth && url.contains(LOGIN_URL)) {
				res = TIMEOUT_RESP;
			}
		}
		catch (IOException e) {
			log.error("Cannot parse incoming response due to " + e);
		}
		finally {
			httpClient.getConnectionManager().shutdown();
		}
		// Keeps the client's store, with any cookies the server set, for the next request.
		m_cookies = httpClient.getCookieStore();
		return res;
	}

	public String sendGetReq(String url, String querystring, boolean addAccessToken) {
		DefaultHttpClient httpClient = createHttpClient(url.startsWith("https"));

		String getUrl = url;
		if (!Utils.isNullOrEmpty(querystring)) {
			// The query string is appended only when non-empty and is added as given, with no
			// encoding.
			getUrl += "?" + querystring;
		}
		HttpGet httpget = new HttpGet(getUrl);
		httpget.setHeader("Content-Type", "application/x-www-form-urlencoded");
		httpget.setHeader("Charset", "UTF-8");
		httpget.setHeader("Accept", m_requestFormat.getMimeType());
		httpget.setHeader(S2C_HEADER, S2C_HEADER_VALUE);

		if (useOAuth && addAccessToken && !Utils.isNullOrEmpty(m_accessToken)) {
			addAccessTokenToCookies();
		}
		httpClient.setCookieStore(m_cookies);

		HttpResponse response = null;
		String res = "";
		// Execute HTTP Get Request
		try {
			response = httpClient.execute(httpget);
			res = readStreamData(response.getEntity().getContent());
		}
		catch (Exception e1) {
			log.error("Cannot parse incoming response due to " + e1);
		}
		finally {
			httpClient.getConnectionManager().shutdown();
		}
		m_cookies = httpClient.getCookieStore();
		return res;
	}

	private void addAccessTokenToCookies() {
		log.debug("Adding cookie with access token");
		BasicClientCookie cookie = new BasicClientCookie("oauth_token", m_accessToken);
		cookie.setPath("/");
		try {
			// The cookie domain is the host of s_serverPath. If that path cannot be parsed, the
			// error is logged and the cookie is still added with no domain.
			cookie.setDomain(new URI(s_serverPath).getHost());
		}
		catch (URISyntaxException e) {
			log.error("Cannot guess domain for cookies due to " + e, e);
		}
		cookie.setExpiryDate(m_expirationCookie);
		m_cookies.addCookie(cookie);
	}

	private static DefaultHttpClient createHttpClient(boolean isHttps) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// When the socket factory exists, it is registered for https on port 443 in the first
		// client's connection manager. A second client is then built over that manager and its
		// params.
		if (isHttps && s_socketFactory != null) {
			ClientConnectionManager ccm = httpClient.getConnectionManager();
			SchemeRegistry sr = ccm.getSchemeRegistry();
			sr.register(new Scheme("https", s_socketFactory, 443));
			httpClient = new DefaultHttpClient(ccm, httpClient.getParams());
		}
		if (!Utils.isNullOrEmpty(proxyAddress) && proxyPort > 0) {
			HttpHost httpproxy = new HttpHost(proxyAddress, proxyPort);
			httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, httpproxy);
		}
		return httpClient;
	}

	public static class S2CTrustManager implements X509TrustManager {

		// platform trust manager that performs the actual certificate validation
		private final X509TrustManager m_defaultTrustManager = findDefaultTrustManager();

		/**
		 * Initializing with a null KeyStore makes the factory use the platform's default trust
		 * store. The first X509TrustManager it offers is returned.
		 */
		private static X509TrustManager findDefaultTrustManager() {
			try {
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init((KeyStore) null);
				for (TrustManager manager : factory.getTrustManagers()) {
					if (manager instanceof X509TrustManager) {
						return (X509TrustManager) manager;
					}
				}
			}
			catch (GeneralSecurityException e) {
				log.error("Cannot load default trust manager due to " + e, e);
			}
			return null;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			if (m_defaultTrustManager == null) {
				// Throwing instead of passing makes a handshake fail whenever no platform trust
				// manager could be loaded.
				throw new CertificateException("No trust manager available");
			}
			m_defaultTrustManager.checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			if (m_defaultTrustManager == null) {
				throw new CertificateException("No trust manager available");
			}
			m_defaultTrustManager.checkServerTrusted(chain, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			if (m_defaultTrustManager == null) {
				return null;
			}
			return m_defaultTrustManager.getAcceptedIssuers();
		}
	}

	public static class S2CX509HostnameVerifier implements X509HostnameVerifier {

		/**
		 * Each verify overload below hands off unchanged to HttpClient's strict verifier.
		 */
		private final X509HostnameVerifier m_delegate = SSLSocketFactory.STRICT_HOSTNAME_VERIFIER;

		@Override
		public boolean verify(String host, SSLSession session) {
			return m_delegate.verify(host, session);
		}

		@Override
		public void verify(String host, SSLSocket socket) throws IOException {
			m_delegate.verify(host, socket);
		}

		@Override
		public void verify(String host, X509Certificate cert) throws SSLException {
			m_delegate.verify(host, cert);
		}

		@Override
		public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
			m_delegate.verify(host, cns, subjectAlts);
		}
	}

	/**
	 * Decodes the body as UTF-8. A read failure returns an empty string rather than the partly
	 * read text.
	 */
	private static String readStreamData(InputStream in) {
		StringWriter sw = new StringWriter();
		try {
			Reader reader = new InputStreamReader(in, "UTF-8");
			pipe(reader, sw);
		}
		catch (IOException e) {
			return "";
		}
		return sw.toString();
	}

	private static void pipe(Reader reader, Writer writer) throws IOException {
		char[] buf = new char[1024];
		int read = 0;
		// Copies up to 1024 chars per pass until read() returns -1 at end of stream.
		while ((read = reader.read(buf)) >= 0) {
			writer.write(buf, 0, read);
		}
		writer.flush();
	}
}
