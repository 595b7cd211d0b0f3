/*
 * Screen that only shows the asset_list layout, with no data or behaviour of its own.
 */
package com.evnelia.market.activity;

import android.app.Activity;
import android.os.Bundle;

import com.weldarix.tycushotapps.R;

public class ActivityTabGame extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.asset_list);
		
	}

}
