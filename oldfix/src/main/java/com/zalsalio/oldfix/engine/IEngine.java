/*
 * A read-only view of the engine's state: the on/off flag, config, current theme, text scale and
 * application context.
 */
package com.zalsalio.oldfix.engine;

import android.content.Context;

import com.zalsalio.oldfix.entity.ConfigEntity;

public interface IEngine {
    boolean isOldFixEnable();

    ConfigEntity getConfig();

    /**
     * 当前主题，与 getConfig().getThemeCur() 相同
     */
    ConfigEntity.ThemeEntity getThemeEntity();

    float getTextScale();

    Context getContext();
}
