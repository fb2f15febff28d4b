package com.zalsalio.oldfix.manager;

import android.graphics.drawable.GradientDrawable;

/**
 * The focus border drawn on a view that had no background; PageDo leaves its colours alone.
 */
public class OldGradientDrawable extends GradientDrawable {
}
