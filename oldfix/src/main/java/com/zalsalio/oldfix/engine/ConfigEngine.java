/*
 * Fetches the app configuration and the site list from the server over HttpURLConnection and
 * spreads the results across the app. getAppConfig posts a signed request. parseAppConfig then
 * sets OldFixEngine's polling flag, saves tag labels through CacheEngine, inserts Android content
 * entries into the database, and turns the themes into entities with hex colors. getWebSiteList
 * makes a separate GET request and reports through an ApiCallBack. Both calls do blocking network
 * I/O on the calling thread, so they must not run on Android's main thread.
 */
package com.zalsalio.oldfix.engine;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.zalsalio.oldfix.entity.AppConfigRequestEntity;
import com.zalsalio.oldfix.entity.ConfigEntity;
import com.zalsalio.oldfix.entity.ContentEntity;
import com.zalsalio.oldfix.entity.WebSitEntity;
import com.zalsalio.oldfix.helper.OldFixDBManager;
import com.zalsalio.oldfix.utils.ColorUtil;
import com.zalsalio.oldfix.utils.DesUtils;
import com.zalsalio.oldfix.utils.PLog;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigEngine {

    /**
     * Preference key under which the full configuration response is saved, but only when that
     * response contains themes.
     */
    static String extAppConfig = "ext_app_config";
    static String testUrl = "http://api.example/api/services/Accessibility/Configuration/GetAll?appId=YOUR_APP_ID&timestamp=1654081358&token=YOUR_TOKEN";

    /**
     * 获取配置
     */
    public Pair<String,List<ConfigEntity.ThemeEntity>> getAppConfig() {
        try {
            AppConfigRequestEntity entity = new AppConfigRequestEntity();
            // Seconds, not milliseconds. The same value goes into both the body and the token, so
            // both must come from this one reading.
            long timestamp = System.currentTimeMillis() / 1000;
            entity.setTimestamp(timestamp);
            entity.setAppId(ApiEngine.getInstance().getEngine().getPubKey());
            entity.setVer("Android");
            // The token is derived from the public key, the private key and that timestamp through
            // DesUtils.getSha1.
            entity.setToken(DesUtils.getSha1(ApiEngine.getInstance().getEngine().getPubKey(), ApiEngine.getInstance().getEngine().getPriKey(), timestamp));
            //转出json进行提交
            String json = entity.toString();
            URL url = new URL(ApiEngine.getInstance().getEngine().getBaseUrl() + "/api/services/Accessibility/Configuration/AppGetAll");
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setRequestProperty("Content-Type", "application/json");
            httpURLConnection.connect();
            // The body is written as UTF-8 to match the JSON content type, and closing the writer
            // finishes the request before the response code is read.
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(httpURLConnection.getOutputStream(), "UTF-8"));
            out.write(json);
            out.flush();
            out.close();
            // Any status other than 200 gives null, and so does any exception thrown here or
            // escaping parseAppConfig.
            if (httpURLConnection.getResponseCode() == 200) {
                String result = DesUtils.is2String(httpURLConnection.getInputStream());
                PLog.e(result);
                return parseAppConfig(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private Pair<String,List<ConfigEntity.ThemeEntity>> parseAppConfig(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            boolean success = jsonObject.optBoolean("success", false);
            JSONObject resultJson = jsonObject.optJSONObject("result");
            PLog.e(resultJson.toString());
            if (success) {
                JSONArray themes = resultJson.optJSONArray("themes");
                JSONObject appSettings = resultJson.optJSONObject("appSettings");
                // Settings, tag labels and content entries are saved before the themes check. They
                // therefore persist even when the response has no themes and null is returned.
                settingConfig(appSettings);
                JSONArray elemTags = resultJson.optJSONArray("elemTags");
                saveConfigCommonView(elemTags);
                JSONArray contentTexts = resultJson.optJSONArray("contentTexts");
                saveConfigContentView(contentTexts);
                if (themes == null || themes.length() <= 0) return null;
                // 解析json
                List<ConfigEntity.ThemeEntity> themeList = new ArrayList<>();
                // Stays null unless a theme with order 0 has both colors parseable; if several do,
                // the last one in the array wins.
                String defaultTheme = null;
                for (int i = 0; i < themes.length(); i++) {
                    JSONObject themeJson = themes.optJSONObject(i);
                    String name = themeJson.optString("name");
                    String backgroundColor = themeJson.optString("backgroundColor");
                    String color = themeJson.optString("color");
                    String displayName = themeJson.optString("displayName");
                    int order = themeJson.optInt("order");
                    // 因为显示的颜色需要是android能识别的颜色 所以要将rgba()转成十六机制颜色
                    String backColor = parseServerColor(backgroundColor);
                    String fontColor = parseServerColor(color);
                    ConfigEntity.ThemeEntity themeEntity = new ConfigEntity.ThemeEntity();
                    themeEntity.setName(name);
                    themeEntity.setDisplayName(displayName);
                    themeEntity.setOrder(order);
                    // If either color fails to parse, the theme falls back to black text on white
                    // and is never chosen as the default, even with order 0.
                    if (backColor == null || fontColor == null) {
                        // 系统默认
                        themeEntity.setColor("#000000");
                        themeEntity.setBackgroundColor("#ffffff");
                    } else {
                        themeEntity.setColor(fontColor);
                        themeEntity.setBackgroundColor(backColor);
                        if (order == 0) {
                            defaultTheme = name;
                        }
                    }
                    themeList.add(themeEntity);
                }


                // 保存配置
                CacheEngine.getInstance().setNormal(extAppConfig,json);
                // first is the default theme name, possibly null; second lists every theme in the
                // order the server sent them.
                return new Pair<>(defaultTheme ,themeList);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void settingConfig(JSONObject appSettings) {
        // A missing key, or a missing appSettings object, reads as false.
        boolean polling = appSettings != null && appSettings.optBoolean("polling");
        OldFixEngine.getInstance().setPolling(polling);
    }

    private void saveConfigContentView(JSONArray array) {
        OldFixDBManager oldFixDBManager = new OldFixDBManager(OldFixEngine.getInstance().getContext());
        if (array == null || array.length() <= 0) {
            return;
        }
        // Each entry is parsed on its own. A missing key or wrong type throws JSONException, which
        // skips only that entry while the loop goes on.
        for (int i = 0; i < array.length(); i++) {
            try {
                String ver = ((JSONObject) array.get(i)).getString("ver");
                // Only entries whose ver is exactly Android are stored; all others are ignored.
                if (!TextUtils.isEmpty(ver) && ver.equals("Android")) {
                    String accId = ((JSONObject) array.get(i)).getString("accId");
                    String tagName = ((JSONObject) array.get(i)).getString("tagName");
                    String tagDisplayName = ((JSONObject) array.get(i)).getString("tagDisplayName");
                    String md5FileName = ((JSONObject) array.get(i)).getString("md5FileName");
                    String desContent = ((JSONObject) array.get(i)).getString("desContent");
                    boolean region = ((JSONObject) array.get(i)).getBoolean("isRegion");
                    boolean focusEnable = ((JSONObject) array.get(i)).getBoolean("focusEnable");
                    // The value returned by insertContent is only logged and does not affect the
                    // loop.
                    long row = oldFixDBManager.insertContent(new ContentEntity(ver, accId, tagName, tagDisplayName, md5FileName, desContent, region, focusEnable));
                    PLog.e("=======>" + row);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void saveConfigCommonView(JSONArray array) {
        if (array == null || array.length() == 0) return;
        for (int i = 0; i < array.length(); i++) {
            try {
                // Each tag name becomes its own preference key with the display name as its value.
                // getLanguages reads these back, except for the nine tags it labels itself.
                String tagName = ((JSONObject) array.get(i)).getString("tagName");
                String tagDisplayName = ((JSONObject) array.get(i)).getString("tagDisplayName");
                CacheEngine.getInstance().setLanguages(tagName, tagDisplayName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 解析字符串颜色
     *
     * @param color 颜色值
     * @return 返回十六进制颜色值
     */
    private String parseServerColor(String color) {
        // Null or empty input returns null, which parseAppConfig treats as an unusable color.
        if (color == null || color.length() <= 0) return null;
        try {
            // Takes the text between the last '(' and the final character; for 'rgba(255, 128, 0,
            // 0.5)' that gives '255, 128, 0, 0.5'. Without any '(' the start index becomes 0, so
            // '#ffffff' becomes '#fffff', splits into one part and returns null.
            String replace = color.substring(color.lastIndexOf("(") + 1, color.length() - 1);
            String[] split = replace.split(",");
            // Exactly four parts are required, so 'rgb(1,2,3)' splits into three and returns null.
            // Only the first three parts are converted and the alpha part is dropped.
            if (split.length != 4) return null;
            // 设置颜色
            return ColorUtil.rgb2Hex(Integer.parseInt(split[0].trim()),
                    Integer.parseInt(split[1].trim()),
                    Integer.parseInt(split[2].trim()));
        } catch (Exception e) {
            // A non-numeric red, green or blue part throws NumberFormatException and also gives
            // null.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取站点列表
     */
    public <T> void getWebSiteList(Context context, ApiCallBack<T> callBack) {
        try {
            // No request method is set, so HttpURLConnection uses GET, and getResponseCode opens
            // the connection itself.
            URL url = new URL(ApiEngine.getInstance().getUrl("/api/services/Accessibility/Configuration/GetSites"));
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            if (httpURLConnection.getResponseCode() == 200) {
                String result = DesUtils.is2String(httpURLConnection.getInputStream());
                JSONObject jsonObject = new JSONObject(result);
                boolean success = jsonObject.optBoolean("success", false);
                JSONArray jsonArray = jsonObject.optJSONArray("result");
                List<WebSitEntity> webSitEntityList = new ArrayList<>();
                // A false success flag or a missing result array reports error instead of an empty
                // list.
                if (success && jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        WebSitEntity webSitEntity = new WebSitEntity();
                        List<WebSitEntity.WebDetail> webDetails = new ArrayList<>();
                        JSONObject object = jsonArray.optJSONObject(i);
                        // Fields absent from the JSON stay at the entity's defaults, and a group
                        // with no siteLists gets an empty list.
                        if (object.has("displayName")) {
                            webSitEntity.setDisplayName(object.optString("displayName"));
                        }
                        if (object.has("siteLists")) {
                            JSONArray siteLists = object.optJSONArray("siteLists");
                            for (int j = 0; j < siteLists.length(); j++) {
                                JSONObject siteJson = siteLists.optJSONObject(j);
                                WebSitEntity.WebDetail webDetail = new WebSitEntity.WebDetail();
                                if (siteJson.has("code")) {
                                    webDetail.setCode(siteJson.optString("code"));
                                }
                                if (siteJson.has("displayName")) {
                                    webDetail.setDisplayName(siteJson.optString("displayName"));
                                }
                                if (siteJson.has("isActive")) {
                                    webDetail.setActive(siteJson.optBoolean("isActive"));
                                }
                                webDetails.add(webDetail);
                            }
                        }
                        webSitEntity.setSiteLists(webDetails);
                        webSitEntityList.add(webSitEntity);
                    }
                    // Success is delivered on the UI thread only when context is an Activity. With
                    // any other context the parsed list is not passed on, and error is called on
                    // the calling thread.
                    if (context instanceof Activity) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callBack.success(webSitEntityList);
                            }
                        });
                    } else {
                        callBack.error();
                    }
                } else {
                    callBack.error();
                }
            } else {
                callBack.error();
            }
        } catch (Exception e) {
            // Network, JSON and any other failures all end in error, called on the calling thread.
            e.printStackTrace();
            callBack.error();
        }

    }
}
