package com.mirafen.wsframework;

import com.mirafen.entities.BaseEntity;
import com.mirafen.entities.User;
import com.mirafen.serialize.S2CRes;
import com.mirafen.serialize.S2CResBaseEntity;
import com.mirafen.serialize.S2CResListBaseEntity;
import com.mirafen.serialize.S2CResListObj;
import com.mirafen.serialize.S2CResObj;
import com.mirafen.serialize.S2CSerializer;
import com.mirafen.utils.AppConfig;
import com.mirafen.utils.ErrorCodes;
import com.mirafen.utils.SerialFormat;
import com.mirafen.utils.WebConnector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Base of the web service facades. The logged user and the credentials are shared by the whole
 * process; the last error belongs to each instance and reflects its last call.
 * Send methods: url is relative to WebConnector.getServerPath(); post selects POST (true) or GET
 * (false); needsLogin (default true) runs checkLogin first and returns null when it fails.
 * */
public class BaseWS
{
	protected static Logger log = Logger.getLogger(BaseWS.class);
	/**
	 * One mapper serves every instance; only getObjFromResp uses it, to turn the loosely typed
	 * response data into the requested class.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * These fields are static, so a login or credential change made through any facade applies to
	 * all of them. checkLogin only overwrites currentUser when a login succeeds; a failed login
	 * leaves the earlier user in place.
	 */
	protected static User currentUser = null;
	private static String s_username = null;
	private static String s_password = null;
	private static String s_identToken = null;
	private static boolean s_useOneAll = false;

	/**
	 * Read from AppConfig once, when the instance is built; this instance's requests are
	 * serialized and its responses parsed in this format.
	 */
	protected SerialFormat m_serialFormat = AppConfig.get().getSerialFormat();
	private ErrorCodes m_lastErrorCode = ErrorCodes.OK;
	private String m_lastErrorMessage = null;

	/**
	 * A page of results: the items, the total the server holds, its misc info (misspelt word to
	 * comma separated suggestions) and the related keywords.
	 * */
	public static class PaginatedList<T>
	{
		public List<T> list;
		public int totNum;
		public Map<String, String> misc;
		public String[] relatedKeywords;

		public PaginatedList(List<T> list, int totNum, Map<String, String> misc)
		{
			this.list = list;
			this.totNum = totNum;
			this.misc = misc;
		}
	}

	/**
	 * A page of snippet IDs and the total the server holds.
	 * */
	public static class PaginatedIDList extends PaginatedList<Long>
	{
		public PaginatedIDList(List<Long> list, int totNum)
		{
			super(list, totNum, null);
		}
	}

	public BaseWS()
	{
	}

	public static User getCurrentUser()
	{
		return currentUser;
	}

	public static String getUsername()
	{
		return s_username;
	}

	protected static void setUsername(String username)
	{
		s_username = username;
	}

	public static String getPassword()
	{
		return s_password;
	}

	protected static void setPassword(String password)
	{
		s_password = password;
	}

	public static String getIdentToken()
	{
		return s_identToken;
	}

	public static void setIdentToken(String identToken)
	{
		s_identToken = identToken;
	}

	protected static void setUseOneAll(boolean useOneAll)
	{
		s_useOneAll = useOneAll;
	}

	public ErrorCodes getLastErrorCode()
	{
		return m_lastErrorCode;
	}

	public String getLastErrorMessage()
	{
		return m_lastErrorMessage;
	}

	protected void setLastErrorMessage(ErrorCodes code, String message)
	{
		m_lastErrorCode = code;
		m_lastErrorMessage = message;
	}

	/**
	 * True when the connector holds a session and a user is set; otherwise logs in with the stored
	 * credentials (the ident token when OneAll is on) and keeps the user when valid.
	 * */
	protected boolean checkLogin()
	{
		// The shortcut needs both a connector session and a user. A session with no user still
		// goes through a fresh login, so currentUser gets filled.
		if (WebConnector.get().isLogged() && currentUser != null)
			return true;

		// Only one credential kind is used per call. With the flag on, the stored username and
		// password are ignored; with it off, the ident token is ignored.
		User user = s_useOneAll ? WebConnector.get().loginWithOneAll(s_identToken)
								: WebConnector.get().login(s_username, s_password);
		if (user != null && user.isValid())
		{
			currentUser = user;
			setLastErrorMessage(ErrorCodes.OK, null);
			return true;
		}
		// login gives null only when the server timed out
		ErrorCodes code = (user == null ? ErrorCodes.TIMEOUT : ErrorCodes.NOT_LOGGED_IN);
		setLastErrorMessage(code, code.getErrMsg());
		return false;
	}

	private String send(String url, String params, boolean post, boolean needsLogin)
	{
		// On a failed login check, null is returned and checkLogin's TIMEOUT or NOT_LOGGED_IN
		// stays as the last error.
		if (needsLogin && !checkLogin())
			return null;
		// No separator is added, so the url constants carry no leading slash; "OAuthSnippets/Get"
		// lands right after the server path.
		String fullUrl = WebConnector.getServerPath() + url;
		return post ? WebConnector.get().sendPostReq(fullUrl, params, true)
					: WebConnector.get().sendGetReq(fullUrl, params, true);
	}

	/** Records the status of the response (COMMUNICATION_ERROR when there is none) as last error. */
	private <R extends S2CRes> R record(R resp)
	{
		ErrorCodes code = (resp == null ? ErrorCodes.COMMUNICATION_ERROR : resp.getStatus());
		setLastErrorMessage(code, code == ErrorCodes.OK ? null : code.getErrMsg());
		return resp;
	}

	private static boolean isOK(S2CRes resp)
	{
		return resp != null && resp.getStatus() == ErrorCodes.OK;
	}

	protected S2CResObj<Object> sendReqObj(String url, String params, boolean post)
	{
		return sendReqObj(url, params, post, true);
	}

	protected S2CResObj<Object> sendReqObj(String url, String params, boolean post, boolean needsLogin)
	{
		String answer = send(url, params, post, needsLogin);
		// A null answer skips record, so the last error stays as checkLogin or an earlier call set
		// it. A null parse result is recorded as COMMUNICATION_ERROR.
		return answer == null ? null : record(S2CSerializer.deserializeObj(answer, m_serialFormat));
	}

	protected S2CResListObj<String> sendReqListObj(String url, String params, boolean post)
	{
		return sendReqListObj(url, params, post, true);
	}

	protected S2CResListObj<String> sendReqListObj(String url, String params, boolean post, boolean needsLogin)
	{
		String answer = send(url, params, post, needsLogin);
		return answer == null ? null : record(S2CSerializer.deserializeObjList(answer, m_serialFormat));
	}

	protected <T extends BaseEntity> S2CResBaseEntity<T> sendReqBaseEntity(String url, String params, boolean post,
																			Class<T> clazz)
	{
		String answer = send(url, params, post, true);
		return answer == null ? null : record(S2CSerializer.deserializeBaseEntity(answer, m_serialFormat, clazz));
	}

	protected <T extends BaseEntity> S2CResListBaseEntity<T> sendReqListBaseEntity(String url, String params,
																					boolean post, Class<T> clazz)
	{
		return sendReqListBaseEntity(url, params, post, true, clazz);
	}

	protected <T extends BaseEntity> S2CResListBaseEntity<T> sendReqListBaseEntity(String url, String params,
												boolean post, boolean needsLogin, Class<T> clazz)
	{
		String answer = send(url, params, post, needsLogin);
		return answer == null ? null
				: record(S2CSerializer.deserializeBaseEntityList(answer, m_serialFormat, clazz));
	}

	/** The items of the response, or an empty list. */
	protected <T extends BaseEntity> List<T> getListFromResp(S2CResListBaseEntity<T> resp, Class<T> clazz)
	{
		if (!isOK(resp) || resp.getData() == null)
			return new ArrayList<T>();
		// The copy is a fresh ArrayList, so callers may add to it or remove from it.
		return new ArrayList<T>(Arrays.asList(resp.getData()));
	}

	/** The page of the response, or an empty page with total 0. */
	protected <T extends BaseEntity> PaginatedList<T> getPaginatedListFromResp(S2CResListBaseEntity<T> resp,
																				Class<T> clazz)
	{
		// The total drops to 0 unless the status is OK, but misc is kept from any response that
		// arrived, even a failed one.
		return new PaginatedList<T>(getListFromResp(resp, clazz), isOK(resp) ? resp.getTotNum() : 0,
									resp == null ? null : resp.getMisc());
	}

	/** The strings of the response, or an empty list. */
	protected List<String> getListOfStringsFromResp(S2CResListObj<String> resp)
	{
		if (!isOK(resp) || resp.getData() == null)
			return new ArrayList<String>();
		return new ArrayList<String>(Arrays.asList(resp.getData()));
	}

	protected List<Integer> getListOfIntFromResp(S2CResListObj<String> resp)
	{
		List<Integer> res = new ArrayList<Integer>();
		for (String val : getListOfStringsFromResp(resp))
			res.add(Integer.valueOf(val));
		return res;
	}

	protected PaginatedIDList getPaginatedListOfLongsFromResp(S2CResListObj<String> resp)
	{
		List<Long> ids = new ArrayList<Long>();
		// A non-numeric ID throws NumberFormatException. The total below is taken only from an OK
		// response.
		for (String val : getListOfStringsFromResp(resp))
			ids.add(Long.valueOf(val));
		return new PaginatedIDList(ids, isOK(resp) ? resp.getTotNum() : 0);
	}

	/**
	 * The data of the response as clazz; a missing or failed response gives false for Boolean (the
	 * caller unboxes it), null otherwise.
	 * */
	protected <T> T getObjFromResp(S2CResObj<Object> resp, Class<T> clazz)
	{
		if (!isOK(resp) || resp.getData() == null)
			return clazz == Boolean.class ? clazz.cast(Boolean.FALSE) : null;
		// convertValue throws IllegalArgumentException when the data cannot be mapped to clazz.
		return mapper.convertValue(resp.getData(), clazz);
	}

	/** The entity of the response, or null. */
	protected <T extends BaseEntity> T parseBaseEntityResponse(S2CResBaseEntity<T> resp, Class<T> clazz)
	{
		return isOK(resp) ? resp.getData() : null;
	}

	protected boolean parseBoolResponse(S2CResObj<Object> resp)
	{
		// parseBoolean accepts only "true" in any letter case; "1", "yes" or no data give false.
		return isOK(resp) && resp.getData() != null && Boolean.parseBoolean(resp.getData().toString());
	}

	/** The number in the response, or -1. */
	protected long parseLongResponse(S2CResObj<Object> resp)
	{
		if (!isOK(resp) || resp.getData() == null)
			return -1;
		// Long.parseLong throws on text such as "12.0" or "abc". A server value of -1 cannot be
		// told apart from a failure.
		return Long.parseLong(resp.getData().toString());
	}
}
