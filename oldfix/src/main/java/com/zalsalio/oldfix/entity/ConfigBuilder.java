/*
 * Collects settings through chained setters that each return the builder, then buildConfig copies
 * them into a new ConfigEntity. The plugin URL, tab-bar list, uni-app flag, open-fix-view flag and
 * init callback stay in the builder and are read through its getters, not passed to the entity.
 * Defaults: scale 1, a preset base URL, no themes and a fallback focus border color.
 */
package com.zalsalio.oldfix.entity;

import android.text.TextUtils;

import com.zalsalio.oldfix.callback.InitCallback;

import java.util.ArrayList;
import java.util.List;

public class ConfigBuilder {
    /**
     * Stays 1 unless setScale gets a non-negative value, and 0 is accepted.
     */
    private float scale = 1f;
    //theme list
    private List<ConfigEntity.ThemeEntity> theme;
    private String defaultTheme;
    private String pubKey;
    private String priKey;
    private String baseUrl = "https://p.service.example";
    private boolean isOpenFixView = false;
    private InitCallback initCallback;
    private boolean speechOnCloud = false;
    private boolean isUniApp = false;

    private String focusBorderColor;
    public String getPluginUrl() {
        return pluginUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    private String pluginUrl;

    public List<String> getTabBarList() {
        return tabBarList;
    }

    private List<String> tabBarList = new ArrayList<>();

    public boolean isOpenFixView() {
        return isOpenFixView;
    }

    public InitCallback getInitCallback() {
        return initCallback;
    }

    public ConfigBuilder setScale(float scale) {
        // A negative scale is ignored and the previous value stays.
        if (scale < 0) {
            return this;
        }
        this.scale = scale;
        return this;
    }


    /**
     * Voice setters write into this one instance, and buildConfig hands the same instance to the
     * entity.
     */
    private ConfigEntity.VoiceEntity voice = new ConfigEntity.VoiceEntity();

    public ConfigBuilder() {
        // Starts with an empty theme list, and addTheme appends to it.
        this.theme = new ArrayList<>();
    }

    public ConfigBuilder setDefaultTheme(String theme) {
        // A null or empty name is ignored, so the earlier default stays.
        if (TextUtils.isEmpty(theme)) {
            return this;
        }
        this.defaultTheme = theme;
        return this;
    }

    public ConfigBuilder setUniApp(boolean isUniApp) {
        this.isUniApp = isUniApp;
        return this;
    }

    public ConfigBuilder setUniTabBarList(List<String> uniTabBarList) {
        // The given list replaces the default one as is, including null.
        this.tabBarList = uniTabBarList;
        return this;
    }

    public ConfigBuilder setOpenFixView(boolean openFixView) {
        isOpenFixView = openFixView;
        return this;
    }

    public ConfigBuilder setSpeechOnCloud(boolean speechOnCloud) {
        this.speechOnCloud = speechOnCloud;
        return this;
    }

    public boolean getSpeechOnCloud() {
        return this.speechOnCloud;
    }

    public ConfigBuilder setVoiceEnable(boolean open) {
        this.voice.setOpen(open);
        return this;
    }

    public ConfigBuilder setVoiceDelay(int delay) {
        this.voice.setDelay(delay);
        return this;
    }

    public ConfigBuilder setVoiceRate(float rate) {
        this.voice.setRate(rate);
        return this;
    }


    public ConfigBuilder addTheme(String name, String backgroundColor, String color) {
        // Names are not checked, so the same name can be added more than once.
        this.theme.add(new ConfigEntity.ThemeEntity(name, backgroundColor, color));
        return this;
    }

    public ConfigBuilder setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public ConfigBuilder setFocusColor(String focusBorderColor) {
        this.focusBorderColor = focusBorderColor;
        return this;
    }

    public boolean isUniApp() {
        return isUniApp;
    }

    public ConfigBuilder setPubKey(String pubKey) {
        this.pubKey = pubKey;
        return this;
    }

    public ConfigBuilder setPriKey(String priKey) {
        this.priKey = priKey;
        return this;
    }

    public ConfigBuilder setInitCallBack(InitCallback initCallback) {
        this.initCallback = initCallback;
        return this;
    }

    public ConfigBuilder setPluginUrl(String jsUrl) {
        this.pluginUrl = jsUrl;
        return this;
    }

    public String getPubKey() {
        return this.pubKey;
    }

    public String getPriKey() {
        return this.priKey;
    }

    /**
     * Builds a fresh entity on each call, and the plugin URL, tab-bar list and uni-app flag are
     * not set on it.
     */
    public ConfigEntity buildConfig() {
        ConfigEntity configEntity = new ConfigEntity();
        configEntity.setTheme(this.theme);
        configEntity.setDefaultTheme(this.defaultTheme);
        configEntity.setScale(this.scale);
        configEntity.setVoice(this.voice);
        configEntity.setSpeechOnCloud(speechOnCloud);
        configEntity.setBaseUrl(baseUrl);
        // A null or empty focus color falls back to #FF018786.
        if(TextUtils.isEmpty(focusBorderColor)){
            configEntity.setFocusBorderColor("#FF018786");
        }else{
            configEntity.setFocusBorderColor(focusBorderColor);
        }
        configEntity.setPubKey(this.pubKey);
        configEntity.setPriKey(this.priKey);
        return configEntity;
    }
}
