/*
 * Shows the temp_loading layout on creation and does nothing else; it holds no state or listeners.
 */
package com.evnelia.market.activity;

import android.app.Activity;
import android.os.Bundle;

import com.weldarix.tycushotapps.R;

public class ActivityLoading extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.temp_loading);
	}
}
