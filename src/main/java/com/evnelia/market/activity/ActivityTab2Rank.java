/*
 * Builds a two-tab rank screen in which each tab hosts ActivityListApp, set up through intent
 * extras for a weekly ranking of apps or of games. Each tab indicator is an inflated TextView.
 * onCreate styles the first label as selected, and onTabChanged later swaps text color and
 * background alpha between the two labels. parentType is cleared before the intents are built, so
 * the parent_type both intents carry comes from getActivityType.
 */
package com.evnelia.market.activity;

import android.annotation.SuppressLint;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.TabHost;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.activity.feature.ActivityListApp;
import com.evnelia.market.util.ICountInfo;

@SuppressLint("ResourceAsColor")
public class ActivityTab2Rank extends TabActivity implements TabHost.OnTabChangeListener,ICountInfo{
	private TabHost tableHost;
	
	private Intent mIntentAppHot;
	private Intent mIntentGameHot;
	TextView tagLabel1;
	TextView tagLabel2;
	
	
	private String parentType;
	
	
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_rank);
		tableHost = getTabHost();
		// This must be set before the intents below, because getActivityType concatenates it; left
		// null, the type would come out as "null14".
		parentType="";
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mIntentAppHot = new Intent(this,ActivityListApp.class);
		mIntentAppHot.putExtra("list_type", "app.list.rank");
		mIntentAppHot.putExtra("rank_period", "week");
		mIntentAppHot.putExtra("from_page", "Rank");
		mIntentAppHot.putExtra("rank_type", "app");
		// With parentType empty, this passes "14"; the game intent below gets the same value.
		mIntentAppHot.putExtra("parent_type", getActivityType());

		mIntentGameHot = new Intent(this,ActivityListApp.class);
		mIntentGameHot.putExtra("list_type", "app.list.rank");
		mIntentGameHot.putExtra("rank_period", "week");
		mIntentGameHot.putExtra("from_page", "Rank");
		mIntentGameHot.putExtra("rank_type", "game");
		mIntentGameHot.putExtra("parent_type", getActivityType());
		
		
		
		// Both labels come from the same indicator layout and differ only in text and in the left
		// or right background drawable.
		tagLabel1 = (TextView) inflater.inflate(R.layout.tab_rank_indicator, null);
		tagLabel1.setText("应用");
		tagLabel1.setBackgroundResource(R.drawable.ty_subtab2_left_focused);
		
		
		tableHost.addTab(tableHost.newTabSpec("tabOne")    
				.setIndicator(tagLabel1)    
				.setContent(mIntentAppHot));
		
		
		
		tagLabel2 = (TextView) inflater.inflate(R.layout.tab_rank_indicator, null);
		tagLabel2.setText("游戏");
		tagLabel2.setBackgroundResource(R.drawable.ty_subtab2_right_focused);
		
		tableHost.addTab(tableHost.newTabSpec("tabTwo")   
				.setIndicator(tagLabel2)
				.setContent(mIntentGameHot));
		
		//初始状态，第一个默认选中
		tagLabel1.setTextColor(getResources().getColor(R.color.blue_font_color));
		// Alpha 255 shows the focused background in full and alpha 0 hides it, so only the
		// selected label looks highlighted.
		tagLabel1.getBackground().setAlpha(255);
		tagLabel2.setTextColor(getResources().getColor(R.color.black));
		tagLabel2.getBackground().setAlpha(0);
		
		
		// The listener is registered after both tabs exist and the first label is styled, so it
		// only handles later switches.
		tableHost.setOnTabChangedListener(this);
	}

	@Override
	public void onTabChanged(String tabId) {
		// Ids match the tab specs "tabOne" and "tabTwo"; any other id leaves both labels as they
		// were.
		if(tabId.equals("tabOne")){
			tagLabel1.setTextColor(getResources().getColor(R.color.blue_font_color));
			tagLabel1.getBackground().setAlpha(255);
			
			tagLabel2.setTextColor(getResources().getColor(R.color.black));
			tagLabel2.getBackground().setAlpha(0);
		}else if (tabId.equals("tabTwo")){
			tagLabel1.setTextColor(getResources().getColor(R.color.black));
			tagLabel1.getBackground().setAlpha(0);
			
			tagLabel2.setTextColor(getResources().getColor(R.color.blue_font_color));
			tagLabel2.getBackground().setAlpha(255);
		}
	}


	@Override
	public String getActivityName() {
		return null;
	}


	@Override
	public String getActivityType() {
		// Appends "14" to parentType, so an empty parentType yields "14".
		return parentType+"14";
	}
}
