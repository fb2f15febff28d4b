package com.zalsalio.oldfix.utils;

import java.util.Locale;

public class ColorUtil {
    /**
     * (255, 0, 16) -> "#FF0010"
     */
    public static String rgb2Hex(int r, int g, int b) {
        return String.format(Locale.ROOT, "#%02X%02X%02X", r, g, b);
    }

    /**
     * An ARGB colour as "#AARRGGBB", which Color.parseColor reads back.
     */
    public static String getHexColor(int color) {
        return String.format(Locale.ROOT, "#%08X", color);
    }
}
