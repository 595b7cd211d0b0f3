package com.evnelia.market.view;

import android.app.Activity;

/**
 * The status bar tint of the SystemBarTint library (com.readystatesoftware.systembartint), under
 * the name FullScreenTheme uses.
 */
public class SystemBarTintManager extends com.readystatesoftware.systembartint.SystemBarTintManager {

	public SystemBarTintManager(Activity activity) {
		super(activity);
	}
}
