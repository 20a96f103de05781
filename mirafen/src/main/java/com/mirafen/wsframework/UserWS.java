package com.mirafen.wsframework;

import com.mirafen.entities.Group;
import com.mirafen.entities.User;
import com.mirafen.serialize.S2CResListBaseEntity;
import com.mirafen.serialize.S2CResListObj;
import com.mirafen.serialize.S2CResObj;
import com.mirafen.utils.ErrorCodes;
import com.mirafen.utils.SortDirection;
import com.mirafen.utils.Utils;
import com.mirafen.utils.WebConnector;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class UserWS extends BaseWS {

    private final String GET_GROUPS_URL = "OAuthUser/GetGroups";
    private final String GET_ADMINISTEREDGROUPS_URL = "OAuthUser/GetAdministeredGroups";
    private final String GET_WRITABLE_GROUPS_URL = "OAuthUser/GetWritableGroups";
    private final String GET_CHANNELS_URL = "OAuthUser/GetChannels";
    private final String GET_GROUPMEMBERS_URL = "OAuthUser/GetMembersOfGroups";
    private final String PING_URL = "Access/Ping";

    private final String SEARCH_CHANNELS_URL = "Channel/GetChannels";
    private final String GET_CHANNELS_BYID_URL = "Channel/GetChannelsById";

    /**
     * Sign in as a registered user
     *
     * @param email
     * @param password
     * @return if user is sign in success, return the user entity
     * otherwise return null
     */
    public User loginUser(String email, String password) {
        setUsername(email);
        setPassword(password);
        // The OneAll flag is turned off here so that the email/password credentials are used, even
        // if the last login went through OneAll.
        setUseOneAll(false);
        if (checkLogin()) {
            return getCurrentUser();
        }
        return null;
    }

    public User loginUserWithOneAll(String identToken) {
        setIdentToken(identToken);
        // The OneAll flag is turned on so that checkLogin uses the identity token instead of the
        // username and password.
        setUseOneAll(true);
        if (checkLogin()) {
            return getCurrentUser();
        }

        return null;
    }

    /**
     * Get all group entities which user joined
     *
     * @param userID the id of the user which we want to query
     * @return List of Group entities
     */
    public List<Group> getGroupsOfUser(int userID) {
        S2CResListBaseEntity<Group> resp = sendReqListBaseEntity(GET_GROUPS_URL, "ID=" + userID, false, Group.class);
        return getListFromResp(resp, Group.class);
    }

    public List<Group> getAdministeredGroupsOfUser(int userID) {
        S2CResListBaseEntity<Group> resp = sendReqListBaseEntity(GET_ADMINISTEREDGROUPS_URL, "ID=" + userID, false, Group.class);
        return getListFromResp(resp, Group.class);
    }

    /**
     * Get all group entities the user can write to
     *
     * @param userID the id of the user which we want to query
     * @return list of Group entities
     */
    public List<Group> getWritableGroupsOfUser(int userID) {
        S2CResListBaseEntity<Group> resp = sendReqListBaseEntity(GET_WRITABLE_GROUPS_URL, "ID=" + userID, false, Group.class);
        return getListFromResp(resp, Group.class);
    }

    /**
     * Get all channel entities which user subscribed
     *
     * @param userID the id of the user which we want to query
     * @return list of Group entities representing the channels
     */
    public List<Group> getChannelsOfUser(int userID) {
        // Channels come back as Group entities.
        S2CResListBaseEntity<Group> resp = sendReqListBaseEntity(GET_CHANNELS_URL, "ID=" + userID, false, Group.class);
        return getListFromResp(resp, Group.class);
    }

    /**
     * Get the members of the groups of the user
     *
     * @param userID the id of the user which we want to query
     * @return member list of the groups of the user
     */
    public List<String> getGroupMembersOfUser(int userID) {
        S2CResListObj<String> resp = sendReqListObj(GET_GROUPMEMBERS_URL, "ID=" + userID, false);
        return getListOfStringsFromResp(resp);
    }

    /**
     * Sign out current user
     */
    public void logout() {
        // The server logout runs first, while the connector still holds the session, and only then
        // is the local login status reset.
        WebConnector.get().logout();
        WebConnector.get().resetLoginStatus();
        // Every credential is cleared, both password and OneAll token, so a later checkLogin
        // cannot silently sign back in with the old user.
        setUsername("");
        setPassword("");
        setIdentToken("");
        currentUser = null;
    }


    public boolean ping() {
        S2CResObj<Object> resp = sendReqObj(PING_URL, "", false, false);
        // The ping response is read as a Boolean and unboxed.
        return getObjFromResp(resp, Boolean.class).booleanValue();
    }

    public List<Group> searchChannels(String searchText, int start, int maxNum) {
        String querystring = "";
        try {
            // The search text is URL-encoded because users type it freely; maxNum and start are
            // ints and need no encoding. The results are always sorted alphabetically in ascending
            // order.
            querystring = String.format("query=%s&maxNum=%d&start=%d&field=alphabetically&direction=%s",
                    URLEncoder.encode(searchText, "UTF-8"), maxNum, start, SortDirection.Ascent);
        } catch (UnsupportedEncodingException e) {
            setLastErrorMessage(ErrorCodes.WRONG_INPUT, "Cannot encode search text:" + searchText);
            return new ArrayList<Group>();
        }
        S2CResListBaseEntity<Group> resp = sendReqListBaseEntity(SEARCH_CHANNELS_URL, querystring, false, false, Group.class);
        return getListFromResp(resp, Group.class);
    }

    public List<Group> searchChannels(String searchText) {
        // Short.MAX_VALUE (32767) stands in as the page size, so a single request asks for up to
        // 32767 channels starting at index 0.
        return searchChannels(searchText, 0, Short.MAX_VALUE);
    }

    public List<Group> getChannels(int[] ids) {
        // An empty or null id array returns an empty list without sending a request, so the server
        // never receives a bare "ids=" parameter.
        if (Utils.isNullOrEmpty(ids)) {
            return new ArrayList<Group>();
        }
        // The ids are joined with commas, e.g. {3, 7, 12} becomes "ids=3,7,12".
        String querystring = "ids=" + Utils.mergeIntoCommaSeparatedString(ids, ',');
        S2CResListBaseEntity<Group> resp = sendReqListBaseEntity(GET_CHANNELS_BYID_URL, querystring, false, false, Group.class);
        return getListFromResp(resp, Group.class);
    }
}
