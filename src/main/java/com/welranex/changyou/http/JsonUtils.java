/*
 * Reads the standard envelope of a backend reply. It offers a success check on resultCode and
 * result, and lookups of msg, token, data, dynamicKey or any named key. Each lookup returns null
 * instead of throwing when the key is missing.
 */
package com.welranex.changyou.http;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Succeeds only when resultCode reads as the integer 1 and result reads as the string "true";
     * a missing or unreadable field prints the stack trace and counts as failure.
     */
    public static boolean getDataSuccess(JSONObject jObject) {
        try {
            int reslutCode = jObject.getInt("resultCode");
            String result = jObject.getString("result");
            if (reslutCode == 1 && "true".equals(result)) {
                return true;
            } else {
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String getMsg(JSONObject jObject) {
        String msg = null;
        try {
            msg = jObject.getString("msg");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return msg;
    }

    public static String getToken(JSONObject jObject) {
        String token = null;
        try {
            token = jObject.getString("token");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return token;
    }

    public static String getData(JSONObject jObject) {
        String data = null;
        try {
            data = jObject.getString("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Same null-on-missing rule for any key; callers use it on the nested object parsed from
     * "data", for example "state" or "balance".
     */
    public static String getData(JSONObject jObject, String name) {
        String data = null;
        try {
            data = jObject.getString(name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }

    public static String getDynamicKey(JSONObject jObject) {
        String dynamicKey = null;
        try {
            dynamicKey = jObject.getString("dynamicKey");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return dynamicKey;
    }

}
