/* Stand-in backend (see Backend): one user account and what the server keeps of it. */
package com.welranex.backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.Set;

public class User {
    public String userCode;
    public String phone;
    /** MD5 of the login password, as the app sends it. */
    public String password;
    /** MD5 of the pay password; empty while none is set. */
    public String payPassword = "";
    public String userName = "";
    public String nickName = "";
    public String headImage = "";
    public String hobby = "";
    public String sign = "";
    /** 0 member, 1 coach. */
    public int userType;
    /** 0 not identified, 3 identification under review, 1 identified. */
    public int state;
    /** The sex chosen at registration (the app's mobileCode): 1 man, 0 woman. */
    public int sex;
    /** The place of the last heartbeat, if any. */
    public Double latitude, longitude;
    public BigDecimal balance = BigDecimal.ZERO;
    /** "2" while the account is frozen. */
    public String accountState = "1";
    public String realName = "", idCard = "", bankCard = "", profile = "";
    public final Set<String> friends = new LinkedHashSet<>();

    public JSONObject json() throws JSONException {
        return new JSONObject().put("userName", userName).put("userCode", userCode).put("phone", phone)
                .put("headImage", headImage).put("nickName", nickName).put("userType", userType)
                .put("state", state).put("hobby", hobby).put("sign", sign);
    }
}
