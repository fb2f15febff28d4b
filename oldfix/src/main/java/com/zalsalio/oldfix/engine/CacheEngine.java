/*
 * Stores user settings (theme, voice, font, model and tag labels) in the SharedPreferences
 * supplied by OldFixEngine, through a lazily created singleton.
 */
package com.zalsalio.oldfix.engine;

import android.content.SharedPreferences;

public class CacheEngine {
    private SharedPreferences sp;
    private String THEME = "old_theme";
    private String VOICE = "old_voice";
    private String FONT = "old_font";
    private String MODEL = "old_model";
    private String LANGUAGES = "old_languages";

    /**
     * Read once, on the first getInstance call, so OldFixEngine must already hold its preferences
     * by then; the reference is kept for the singleton's lifetime.
     */
    private CacheEngine() {
        sp = OldFixEngine.getInstance().getSp();
    }

    /**
     * Holder class: the instance is built on first access to getInstance, and class initialization
     * guarantees it is built only once, even across threads.
     */
    private static final class Instance {
        private static final CacheEngine instance = new CacheEngine();
    }

    public static CacheEngine getInstance() {
        return Instance.instance;
    }

    public void setTheme(String themes) {
        // apply writes to disk asynchronously, but the getters see the new value at once.
        sp.edit().putString(THEME, themes).apply();
    }

    public String getTheme() {
        return sp.getString(THEME, "");
    }

    public void setVoice(float voice) {
        sp.edit().putFloat(VOICE, voice).apply();
    }

    /**
     * Voice and font both read as 1.0 when they have never been set.
     */
    public float getVoice() {
        return sp.getFloat(VOICE, 1.0f);
    }

    public void setFont(float font) {
        sp.edit().putFloat(FONT, font).apply();
    }

    public float getFont() {
        return sp.getFloat(FONT, 1.0f);
    }

    public void setModel(String model) {
        sp.edit().putString(MODEL, model).apply();
    }

    public String getModel() {
        return sp.getString(MODEL, "默认");
    }

    public void setNormal(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public String getNormal(String key, String def) {
        return sp.getString(key, def);
    }

    /**
     * Behaves like setNormal: the tag name itself is the preference key, so tag names share one
     * key space with every other stored setting.
     */
    public void setLanguages(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public String getLanguages( String key) {
        String result = sp.getString(key, "");

        // For these nine tag names the fixed label replaces whatever was stored. Any other key
        // returns the stored value, or an empty string if there is none. A null key throws
        // NullPointerException in the switch.
        switch (key) {
            case "button":
                result = "按钮";
                break;
            case "checkbox":
                result = "复选框";
                break;
            case "edittext":
                result = "文本输入框";
                break;
            case "imagebutton":
                result = "图片按钮";
                break;
            case "imageview":
                result = "图片";
                break;
            case "progressbar":
                result = "进度条";
                break;
            case "seekbar":
                result = "拖动条";
                break;
            case "radiobutton":
                result = "单选按钮";
                break;
            case "textview":
                result = "文本框";
                break;
        }

        return result;
    }

}
