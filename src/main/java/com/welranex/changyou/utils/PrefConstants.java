/*
 * Shared preference key names kept as string constants, so code that writes and reads a preference
 * uses the same key text. LoginActivity fills the token and the user fields after a successful
 * login. Two entries hold a host name and an integer port rather than key names.
 */
package com.welranex.changyou.utils;

public class PrefConstants {
    public final static String SERVER = "server";
    public final static String GOOGLE_SERVER = "talk.google.com";

    public final static String SERVER_PORT = "server_port";
    public final static int SERVER_PORT_INT = 5222;

    public final static String REQUIRE_TLS = "require_tls";
    public final static String SMACKDEBUG = "smackdebug";
    public final static String ACCOUNT = "account";
    public final static String RESSOURCE = "account_resource";
    /**
     * Login stores the MD5 hash of the entered password under this key, not the plain text.
     */
    public final static String PASSWORD = "password";
    public final static String PRIORITY = "account_prio";
    public final static String SHOW_OFFLINE = "showOffline";

    public final static String USER_NAME = "user_name";
    public final static String USER_CODE = "user_code";
    public final static String TOKEN = "token";
    public final static String USER_ICON_URL = "user_icon_url";
    public final static String USER_NICK_NAME = "user_nick_name";
    /**
     * USER_TYPE and USER_STATE are written with setPrefInt by login, unlike the neighbouring
     * string keys.
     */
    public final static String USER_TYPE = "user_type";
    public final static String USER_STATE = "user_state";
    public final static String USER_PHONE = "user_phone";
    public final static String USER_HOBBY = "user_hobby";
    public final static String USER_SIGN = "user_sign";
    public final static String USER_ADDRESS = "user_address";

    public static final String FIRST_START = "first_start";


    public final static String MESSAGE_CARBONS = "carbons";
    public final static String AVAILABLE = "available";
    public final static String STATUS_MODE = "status_mode";
    public final static String STATUS_MESSAGE = "status_message";

}
