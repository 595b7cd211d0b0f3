/*
 * Hosts one TYHotFragment tagged "all" in the content area. When the activity is recreated, it
 * reuses the fragment the FragmentManager has already restored instead of adding a second one on
 * top. The lifecycle overrides only call super and log.
 */
package com.evnelia.market.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnelia.market.util.Log;

import java.util.ArrayList;

public class TYHotActivity extends FragmentActivity {


	private int offset = 0;
	private int bmpW;
	private boolean canForceToScreenSort = true;
	private TYHotFragment mFragmentApp;
	private TYHotFragment mFragmentHotGame;
	private int currentPager = 0;
	private ViewPager mPager;
	private TextView mAppTab;
	private TextView mGameTab;
	private ImageView mCursorImgView;
	private int mScreenWidth;

	private static ArrayList<Fragment> mFragmeList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("ty_debug", "TYHotActivity onCreate");
		initViews();

	}

	private void initViews() {

		// After recreation the FragmentManager re-adds the earlier fragment to
		// android.R.id.content itself. Adding a new one as well would stack two copies.
		Fragment restored = getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (restored instanceof TYHotFragment) {
			mFragmentApp = (TYHotFragment) restored;
			// The restored instance is newly constructed by the framework, so the tag set on the
			// earlier object is gone and must be set again.
			mFragmentApp.setIndexTag("all");
			return;
		}

		mFragmentApp = new TYHotFragment();
		mFragmentApp.setIndexTag("all");

		try {
			// A plain commit: if state has already been saved it throws, and the exception is
			// printed, leaving the fragment unattached.
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, mFragmentApp)
					.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("ty_debug", "TYHotActivity onDestroy");
	}

	@Override
	protected void onPause() {
		super.onPause();
		System.out.println("TYHotActivity onPause");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		System.out.println("TYHotActivity onRestart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("ty_debug", "TYHotActivity onResume");

	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d("ty_debug", "TYHotActivity onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d("ty_debug", "TYHotActivity onStop");
	}

}
