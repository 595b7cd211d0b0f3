/*
 * Shows a settings list of five toggle rows, each tied to a stored boolean. onCreate hides the
 * header's search and download buttons, sets the title, makes the back area finish the screen, and
 * attaches SettingsAdapter. For each position the adapter fills a row with its title, hint text
 * and the switch state read from PreferenceUtil or UpdateUtil. It gives each switch a listener
 * that writes the new state back under that row's key. CountUtils is told when the screen resumes
 * and pauses.
 */
package com.evnelia.market.activity.manage;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.PreferenceUtil;
import com.evnelia.market.util.UpdateUtil;
import com.evnelia.market.view.FullScreenTheme;
import com.evnelia.market.view.ManagementImageButton;
import com.evnelia.market.view.SearchImageButton;
import com.evnelia.market.widget.TYSwitch;

public class TYActivitySettings extends ListActivity
{
	/**
	 * Made once in onCreate and never replaced, because the rows are fixed and carry no data of
	 * their own.
	 */
	private SettingsAdapter mSettingsAdapter;
	/**
	 * Row positions, counted from the top of the list; getView picks a row's content by comparing
	 * the position with these values.
	 */
	private int ID_WLAN_ONLY = 0;
	private int ID_SAVE_DATA_FLOW = 1;
	private int ID_WLAN_LEISURE_DOWNLOAD = 2;
	private int ID_UPDATE_TIP = 3;
	private int ID_DELETE_APK = 4;
	/**
	 * Must equal the number of row positions above: getView has a branch only for 0 to 4, so any
	 * extra position would keep whatever a recycled view last showed.
	 */
	private int LIST_COUNT = 5;
	private static final String TAG=TYActivitySettings.class.getSimpleName();
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ty_settings);
		FullScreenTheme.initBar(this);
		GlobalUtil.setStartFromActivity();
	
		SearchImageButton sim = (SearchImageButton) findViewById(R.id.banner_start_search);
		sim.setVisibility(View.GONE);
		
		ManagementImageButton mib = (ManagementImageButton) findViewById(R.id.download_tips);
		mib.setVisibility(View.GONE);	
		
		TextView title = (TextView)findViewById(R.id.header_title_tv);
		title.setText(R.string.menu_setting);
		
		RelativeLayout mBackImgBtn = (RelativeLayout) findViewById(R.id.header_left_btn);
		mBackImgBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
		mSettingsAdapter = new SettingsAdapter();
		setListAdapter(mSettingsAdapter);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		CountUtils.onResume(this);
	}

	@Override
	protected void onPause()
	{
		// Paired with CountUtils.onResume so each visible stretch of the screen is reported as one
		// session.
		CountUtils.onPause(this);
		super.onPause();
	}

	/**
	 * Adds nothing to the base behaviour; settings change through each row's switch listener, not
	 * through row clicks.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);

	}

	/**
	 * Rows are identified only by position, so getItem has no object to return and getItemId is
	 * just the position.
	 */
	class SettingsAdapter extends BaseAdapter
	{
		/**
		 * Initialised when the adapter is built in onCreate, by which point the activity can
		 * supply system services.
		 */
		private LayoutInflater mInflater=(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public SettingsAdapter()
		{
		}
		@Override
		public int getCount()
		{
			return LIST_COUNT;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Every row is enabled, so each one shows the pressed state of list_selector_white set in
		 * getView.
		 */
		@Override
		public boolean isEnabled(int position)
		{
			return true;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder;
			// A new view is inflated only when there is none to recycle; its child views are
			// cached in a ViewHolder stored as the tag, so recycled rows skip the findViewById
			// lookups.
			if (null == convertView)
			{
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.ty_settings_adapter, parent, false);
				viewHolder.tyswitch = (TYSwitch) convertView.findViewById(R.id.id_switch);
				viewHolder.descriptor = (TextView) convertView.findViewById(R.id.id_descriptor);
				viewHolder.detailDescriptor = (TextView) convertView.findViewById(R.id.id_detailDescriptor);
				viewHolder.redIv = (ImageView) convertView.findViewById(R.id.id_redIv);
				viewHolder.title = (TextView) convertView.findViewById(R.id.id_title);
				convertView.setBackgroundResource(R.drawable.list_selector_white);
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// Each branch sets every visibility again rather than relying on the layout's
			// defaults, because a recycled view may still carry another row's settings.
			if (position == ID_WLAN_ONLY)
			{
				
				viewHolder.tyswitch.setVisibility(View.VISIBLE);
				viewHolder.descriptor.setVisibility(View.VISIBLE);
				viewHolder.detailDescriptor.setVisibility(View.GONE);
				viewHolder.redIv.setVisibility(View.GONE);
				
				viewHolder.title.setText(R.string.only_wifi_download_title);
				viewHolder.descriptor.setText(R.string.only_wifi_download_content);
			
				// Default true: downloads are limited to WLAN until the user turns this off.
				boolean isChecked = PreferenceUtil.getBoolean(TYActivitySettings.this, "checkbox_download_only_wifi", true);
				Log.i(TAG, "ID_WLAN_ONLY isChecked:"+isChecked);
				// A new listener is attached before setChecked, so any callback fired while the
				// state is set goes to this row's key and not to a listener left from the row this
				// view was recycled from; it then writes back the value it just read.
				viewHolder.tyswitch.setOnCheckedChangeListener(new SecondOnCheckedChangeListener());
				if(isChecked)
				{
					viewHolder.tyswitch.setChecked(true);
				}
				else
				{
					viewHolder.tyswitch.setChecked(false);
				}
			}
			else if (position == ID_SAVE_DATA_FLOW)
			{
				
				viewHolder.tyswitch.setVisibility(View.VISIBLE);
				viewHolder.descriptor.setVisibility(View.VISIBLE);
				viewHolder.detailDescriptor.setVisibility(View.GONE);
				viewHolder.redIv.setVisibility(View.GONE);
				
				viewHolder.title.setText(R.string.save_data_mode);
				viewHolder.descriptor.setText(R.string.save_data_mode_tip);
				
				viewHolder.tyswitch.setOnCheckedChangeListener(new FirstOnCheckedChangeListener());
				
				// Default false, unlike the other stored switches, whose defaults are all true.
				if (PreferenceUtil.getBoolean(TYActivitySettings.this, "checkbox_display_icons", false))
				{
					viewHolder.tyswitch.setChecked(true);
				}
				else
				{
					viewHolder.tyswitch.setChecked(false);
				}
			}
			else if (position == ID_UPDATE_TIP)
			{
				viewHolder.title.setText(R.string.update_available_notify_title);
				
				viewHolder.tyswitch.setVisibility(View.VISIBLE);
				viewHolder.descriptor.setVisibility(View.VISIBLE);
				viewHolder.detailDescriptor.setVisibility(View.GONE);
				viewHolder.redIv.setVisibility(View.GONE);
				
				viewHolder.descriptor.setText(R.string.upadte_tip);
				
				viewHolder.tyswitch.setOnCheckedChangeListener(new ThirdOnCheckedChangeListener());
				
				// Default true; ThirdOnCheckedChangeListener writes this key and also passes the
				// new state to UpdateUtil.
				if (PreferenceUtil.getBoolean(TYActivitySettings.this, "checkbox_push_update_available", true))
				{
					viewHolder.tyswitch.setChecked(true);
				}
				else
				{
					viewHolder.tyswitch.setChecked(false);
				}
			}
			else if (position == ID_WLAN_LEISURE_DOWNLOAD)
			{
				viewHolder.tyswitch.setVisibility(View.VISIBLE);
				viewHolder.descriptor.setVisibility(View.VISIBLE);
				viewHolder.detailDescriptor.setVisibility(View.GONE);
				viewHolder.redIv.setVisibility(View.GONE);
				
				viewHolder.title.setText(R.string.wlan_leisure_title);
				viewHolder.descriptor.setText(R.string.wlan_leisure_content);
			
				viewHolder.tyswitch.setOnCheckedChangeListener(new FourthOnCheckedChangeListener());
				
				// The displayed state comes from UpdateUtil and not from a direct PreferenceUtil
				// read, while FourthOnCheckedChangeListener stores the change under
				// "checkbox_wlan_leisure".
				if (UpdateUtil.isWlanLeisureSwitchOpen(TYActivitySettings.this))
				{
					viewHolder.tyswitch.setChecked(true);
				}
				else
				{
					viewHolder.tyswitch.setChecked(false);
				}
			}
			else if(position == ID_DELETE_APK)
			{
				viewHolder.tyswitch.setVisibility(View.VISIBLE);
				viewHolder.descriptor.setVisibility(View.VISIBLE);
				viewHolder.detailDescriptor.setVisibility(View.GONE);
				viewHolder.redIv.setVisibility(View.GONE);
				
				viewHolder.title.setText(R.string.install_complete_auto_delete);
				viewHolder.descriptor.setText(R.string.auto_delete_on);
			
				viewHolder.tyswitch.setOnCheckedChangeListener(new FifthOnCheckedChangeListener());
				
				// Default true; the hint text is always R.string.auto_delete_on whatever the
				// switch state is.
				if (PreferenceUtil.getBoolean(TYActivitySettings.this, "checkbox_install_complete_auto_delete", true))
				{
					viewHolder.tyswitch.setChecked(true);
				}
				else
				{
					viewHolder.tyswitch.setChecked(false);
				}			
				
			}
			return convertView;
		}
		
		/**
		 * One listener class per row; each stores the switch state under the row's own key and is
		 * created fresh on every bind.
		 */
		class FirstOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PreferenceUtil.putBoolean(TYActivitySettings.this, "checkbox_display_icons", isChecked);
			}
			
		}
		
		class SecondOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				PreferenceUtil.putBoolean(TYActivitySettings.this, "checkbox_download_only_wifi", isChecked);
			}
			
		}
		
		class ThirdOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				Log.i(TAG, "UPDATE onCheckedChanged isChecked="+isChecked);
				PreferenceUtil.putBoolean(TYActivitySettings.this, "checkbox_push_update_available", isChecked);
				// Besides saving the preference, passes the new state on to
				// UpdateUtil.updateIgnoredSuperscript.
				UpdateUtil.updateIgnoredSuperscript(TYActivitySettings.this, isChecked);
			}
		}
		
		
		class FourthOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				PreferenceUtil.putBoolean(TYActivitySettings.this, "checkbox_wlan_leisure", isChecked);
				
				// Stores the new state and then records a separate counting event for on and for
				// off, so the two directions can be counted apart.
				if (isChecked)
				{
					CountUtils.onEvent(TYActivitySettings.this, "KEY_SETTING_WLAN_LEISURE_ON");
				}
				else
				{
					CountUtils.onEvent(TYActivitySettings.this, "KEY_SETTING_WLAN_LEISURE_OFF");
				}
				
			}
			
		}
		
		class FifthOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				PreferenceUtil.putBoolean(TYActivitySettings.this, "checkbox_install_complete_auto_delete", isChecked);
				
			}
			
		}
		
	}
	
	
	
	/**
	 * A ProgressDialog that shows its own layout in place of the standard one; the context given
	 * to the constructor is also kept in a field.
	 */
	class UmengUpdateProgressDialog extends ProgressDialog
	{
		Context context;
		public UmengUpdateProgressDialog(Context context)
		{
			super(context);
			this.context = context;
		}

		public UmengUpdateProgressDialog(Context context, int theme)
		{
			super(context, theme);
			this.context = context;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// Set in onCreate, because a Dialog builds its content window at that point.
			setContentView(R.layout.ty_umeng_update_progress_ialog);
		}

	}
	
	/**
	 * Holds the child views of one row; tyswitch is typed as CompoundButton so that the listener
	 * and setChecked calls work on the TYSwitch stored in it.
	 */
	class ViewHolder
	{
		public TextView title;
		public ImageView redIv;
		public TextView descriptor;
		public TextView detailDescriptor;
		public CompoundButton tyswitch;
	}
}
