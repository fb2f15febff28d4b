package com.zalsalio.oldfix.engine;

import com.zalsalio.oldfix.entity.ConfigEntity;

/**
 * Implemented by host views that adapt themselves; PageDo calls fitUI when it applies a page.
 */
public interface IViewOldFix {
    void fitUI(boolean enable, ConfigEntity.ThemeEntity theme, float scale);
}
