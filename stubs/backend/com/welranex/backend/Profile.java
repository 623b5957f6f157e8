/* Stand-in backend (see Backend): profile edits, coach identification and the app version offered for update. */
package com.welranex.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Profile implements Backend.Resettable {

    /** The version the server offers (039); by default the app's own, so the app is already the newest. */
    public int versionCode = 1;
    public String versionName = "1.0";
    /** Where the offered package is served under /cy/ (from backend.files). */
    public String downloadPath = "download/app.apk";
    /** The identification photos each user sent (016), by user code. */
    public final Map<String, List<String>> identifyImages = new HashMap<>();

    Profile(Backend backend) {
        backend.register(this);
        backend.call("005", r -> {
            User user = r.user();
            if (r.params.containsKey("headImgFile")) {
                JSONObject file = new JSONObject(r.get("headImgFile"));
                if (file.optString("fileContent").isEmpty()) {
                    throw new Backend.Refused("图片内容有误");
                }
                user.headImage = backend.store("head", file.optString("fileName"), file.getString("fileContent"));
            } else if (r.params.containsKey("nickName")) {
                user.nickName = r.need("nickName");
            } else if (r.params.containsKey("hobby")) {
                user.hobby = r.need("hobby");
            } else {
                user.sign = r.need("sign");
            }
            return user.json();
        });
        backend.call("016", r -> {
            User user = r.user();
            JSONObject auth = new JSONObject(r.need("authData"));
            JSONArray images = auth.getJSONArray("imageDatas");
            List<String> paths = new ArrayList<>();
            for (int i = 0; i < images.length(); i++) {
                JSONObject image = images.getJSONObject(i);
                paths.add(backend.store("identify", image.optString("fileName"), image.getString("fileContent")));
            }
            user.realName = auth.getString("reallyName");
            user.idCard = auth.getString("cardNumber");
            user.bankCard = auth.getString("bankCard");
            user.profile = auth.getString("userDesc");
            user.state = 3;
            identifyImages.put(user.userCode, paths);
            return "true";
        });
        backend.call("039", r -> {
            r.need("fromType");
            return new JSONObject().put("versionCode", versionCode).put("versionName", versionName)
                    .put("downloadPath", downloadPath);
        });
    }

    @Override
    public void reset() {
        versionCode = 1;
        versionName = "1.0";
        downloadPath = "download/app.apk";
        identifyImages.clear();
    }
}
