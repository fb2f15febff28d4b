/*
 * Text scale factors used by the three size buttons in settings.
 */
package com.zalsalio.oldfix.constant;

/**
 * 字体缩放倍数
 */
public class FontSize {
    public static final float NORMAL = 1.0f;
    public static final float MID = 1.25f;
    public static final float MAX = 1.5f;
}
