/*
 * Carries the engine's settings: themes with the name of the current one, a text scale, voice
 * settings, and server and key strings. A new instance starts with an empty theme list, scale 1
 * and a voice entity with voice off and rate 1. The current theme is not stored as an object;
 * getThemeCur finds it each time by matching defaultTheme against theme names. Choosing another
 * theme therefore means calling setDefaultTheme with a name that exists in the list.
 */
package com.zalsalio.oldfix.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The engine's configuration, made by ConfigBuilder.buildConfig.
 */
public class ConfigEntity {
    /**
     * Starts non-null; getThemeCur iterates it without a null check, so passing null to setTheme
     * makes that lookup throw.
     */
    private List<ThemeEntity> theme = new ArrayList<>();
    /**
     * Only a name equal to some ThemeEntity name selects a theme; a name absent from the list
     * makes getThemeCur return null.
     */
    private String defaultTheme;
    private float scale = 1f;
    private VoiceEntity voice = new VoiceEntity();
    private boolean speechOnCloud;
    private String baseUrl;
    private String focusBorderColor;
    private String pubKey;
    private String priKey;

    public List<ThemeEntity> getTheme() {
        return theme;
    }

    public void setTheme(List<ThemeEntity> theme) {
        this.theme = theme;
    }

    public String getDefaultTheme() {
        return defaultTheme;
    }

    public void setDefaultTheme(String defaultTheme) {
        this.defaultTheme = defaultTheme;
    }

    /**
     * 当前主题：名称等于默认主题的那个，没有时为 null
     */
    public ThemeEntity getThemeCur() {
        // Linear scan in list order, so with duplicate names the first entry wins; with themes
        // white then black and defaultTheme "black", the second entry is returned.
        for (ThemeEntity themeEntity : theme) {
            // Unnamed themes are skipped, and a null defaultTheme equals no name, giving null.
            if (themeEntity.getName() != null && themeEntity.getName().equals(defaultTheme)) {
                return themeEntity;
            }
        }
        return null;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public VoiceEntity getVoice() {
        return voice;
    }

    public void setVoice(VoiceEntity voice) {
        this.voice = voice;
    }

    public void setSpeechOnCloud(boolean speechOnCloud) {
        this.speechOnCloud = speechOnCloud;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getFocusBorderColor() {
        return focusBorderColor;
    }

    public void setFocusBorderColor(String focusBorderColor) {
        this.focusBorderColor = focusBorderColor;
    }

    public void setPubKey(String pubKey) {
        this.pubKey = pubKey;
    }

    public void setPriKey(String priKey) {
        this.priKey = priKey;
    }

    /**
     * One selectable colour theme, its colours kept as strings such as "#FFFFFF" for background
     * and "#000000" for text.
     */
    public static class ThemeEntity {
        private String name;
        private String displayName;
        private String backgroundColor;
        private String color;
        private int order;
        /**
         * Per-theme selection flag; getThemeCur ignores it and goes by defaultTheme alone, so the
         * two can disagree.
         */
        private boolean select;

        public ThemeEntity() {
        }

        /**
         * Leaves displayName null, order 0 and select false.
         */
        public ThemeEntity(String name, String backgroundColor, String color) {
            this.name = name;
            this.backgroundColor = backgroundColor;
            this.color = color;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getBackgroundColor() {
            return backgroundColor;
        }

        public void setBackgroundColor(String backgroundColor) {
            this.backgroundColor = backgroundColor;
        }

        public String getColor() {
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        public boolean isSelect() {
            return select;
        }

        public void setSelect(boolean select) {
            this.select = select;
        }
    }

    /**
     * Voice settings; a new instance has open false, delay 0 and rate 1f.
     */
    public static class VoiceEntity {
        private boolean open;
        private int delay;
        private float rate = 1f;

        public boolean isOpen() {
            return open;
        }

        public void setOpen(boolean open) {
            this.open = open;
        }

        public void setDelay(int delay) {
            this.delay = delay;
        }

        public float getRate() {
            return rate;
        }

        public void setRate(float rate) {
            this.rate = rate;
        }
    }
}
