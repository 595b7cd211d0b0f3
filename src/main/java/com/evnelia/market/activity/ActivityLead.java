/*
 * First-run lead screen: on creation it flags itself as shown, then sizes two tap areas, a link
 * and a skip, as fractions of the display width. One click listener routes by view id. The link
 * opens ActivityNewPhoneRequired with a true "lead" extra and closes this screen. Skip and the
 * back key both mark the application's upgrade as finished and close it. Orientation is applied on
 * each resume, and CountUtils is told of every resume and pause.
 */
package com.evnelia.market.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.activity.manage.ActivityNewPhoneRequired;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.PreferenceUtil;

public class ActivityLead extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalUtil.setStartFromActivity();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_lead);
		
		// Set before the user acts, so the lead screen counts as shown even if it is left without
		// a tap; showed_count keeps it for later starts, where CheckUpgradeService reads it.
		ActivitySplash.haveShowedActivityLead = true;
		PreferenceUtil.putInt(this, "showed_count", PreferenceUtil.getInt(this, "showed_count", 0) + 1);
		
		initView();
	}
	
	private void initView() {
		// Pixel width of the display; every size below is a share of it. At 1080 px the skip area
		// is 320 wide with margins 21 and 32, and the link area is 496 wide with a right margin of
		// 175, 1044 px in all, since each cast truncates.
		int width = getWindowManager().getDefaultDisplay().getWidth();
		
		int width_l = (int) (width * 0.297 );
		int width_r = (int) (width * 0.46);
		
		TextView link_area = (TextView) findViewById(R.id.link_area);
		TextView skip_area = (TextView) findViewById(R.id.skip_area);
		
		LinearLayout.LayoutParams layout_r = new LinearLayout.LayoutParams(width_r,LinearLayout.LayoutParams.WRAP_CONTENT);
		layout_r.rightMargin = (int) (width * 0.1625);
		link_area.setLayoutParams(layout_r);
		
		LinearLayout.LayoutParams layout_l = new LinearLayout.LayoutParams(width_l,LinearLayout.LayoutParams.WRAP_CONTENT);
		layout_l.leftMargin = (int) (width * 0.02);
		layout_l.rightMargin = (int) (width * 0.03);
		skip_area.setLayoutParams(layout_l);
		
		View.OnClickListener listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				int id = arg0.getId();
				if (id == R.id.link_area) {
					actionToLink();
				} else if(id == R.id.skip_area){
					actionSkip();
				}
				
			}
		};
		
		link_area.setOnClickListener(listener);
		skip_area.setOnClickListener(listener);
	}

	@Override
	protected void onResume() {
		// Orientation is set before super.onResume, and again each time the screen comes back to
		// the front.
		GlobalUtil.setScreenOrientation(this);
		super.onResume();
		CountUtils.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		CountUtils.onPause(this);
	}
	
	@Override
	public void onBackPressed() {
		// Back counts as skip, so the upgrade is still marked finished when the user leaves this
		// way.
		actionSkip();
	}

	private void actionSkip(){
		((MarketApplication) getApplication()).setUpgradeFinish(true);
		ActivityLead.this.finish();
	}
	
	private void actionToLink(){
		Intent intent = new Intent(ActivityLead.this, ActivityNewPhoneRequired.class);
		intent.putExtra("lead", true);
		startActivity(intent);
		// Finishing right after the start keeps this screen off the back stack; only the skip path
		// sets the upgrade-finished flag.
		ActivityLead.this.finish();
	}
}
