/*
 * A plain Switch subclass with no added behaviour.
 */
package com.evnelia.market.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * The on/off switch of a settings row.
 */
public class TYSwitch extends Switch {

	public TYSwitch(Context context) {
		super(context);
	}

	public TYSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
