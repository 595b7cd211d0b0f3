/*
 * Runs a search screen: a search bar on top and a container that embeds one child activity at a
 * time (hot words, the result list, or linked results) through the ActivityGroup's local activity
 * manager. Typing starts background autocomplete requests whose word lists fill the bar's
 * dropdown. Clearing the box can show stored history instead. A submitted query passes through
 * doSearch, which handles dot commands, embeds the result list once, and calls startSearch, which
 * broadcasts "broadcast_search_request" with keyword, filter and sort for the embedded list. A
 * receiver, registered in onCreate and removed in onDestroy, takes filter, hint and search
 * broadcasts, and the static sSearchTab records the visible child so the back key can step between
 * children.
 */
package com.evnelia.market.activity;

import android.annotation.TargetApi;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldarix.tycushotapps.R;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.NormalDownBtnHandler;
import com.evnelia.market.NormalDownloadHandler;
import com.evnelia.market.activity.feature.ActivityListApp;
import com.evnelia.market.activity.feature.ActivityQiuQiu;
import com.evnelia.market.activity.feature.ActivitySearchSuggestion;
import com.evnelia.market.activity.feature.CaptureActivity;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.log.ClientLogger;
import com.evnelia.market.log.Page;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.PackageState;
import com.evnelia.market.model.SearchCompleteResult;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.online.IWHttpsClient;
import com.evnelia.market.provider.PackageInfos;
import com.evnelia.market.util.DeviceUtil;
import com.evnelia.market.util.FileUtil;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.ICountInfo;
import com.evnelia.market.util.Log;
import com.evnelia.market.util.NumberUtil;
import com.evnelia.market.util.PreferenceUtil;
import com.evnelia.market.util.StringUtil;
import com.evnelia.market.view.FullScreenTheme;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;

/**
 * Implements ICountInfo so logging code can ask for the page name and type; the type is also
 * passed to the result list and to download handling.
 */
public class ActivityTab4Search extends ActivityGroup implements ICountInfo {
	private static final String TAG = "Tab4Search";
	
	/**
	 * Ids accepted by both switchActivity overloads and stored in sSearchTab; no other value is
	 * handled there.
	 */
	public static final int TAB_ID_HOTWORDS = 0;
	public final int TAB_ID_RESULTS  = 1;
	public static final int TAB_ID_LINKED_RESULTS = 2;
	
	public static final int SEARCH_SCOPE_YYH 	= 0;
	public static final int SEARCH_SCOPE_OTHERS = 1;
	
	/**
	 * Static, so the value is shared by every instance; written by switchActivity and by the
	 * receiver, read by dispatchKeyEvent to decide what back does.
	 */
	public static int sSearchTab = 0;

	/**
	 * Chooses the label initSearchBar gives searchFilter; getCurrentSearchScope exposes it.
	 */
	private int currentSearchScope = 0;
	
	private String SEARCH_TYPE_YYH = "应用汇";
	private String SEARCH_TYPE_OTHERS = "其他";

	
	/**
	 * Preference key for the search history; picking the clear-history row writes an empty string
	 * under it.
	 */
	public static final String SEARCH_HISTORY_KEY = "search_history";
	
	public static int searchWordIndex = 0;
	public static ArrayList<String> sSearchWords = null;

	private View mHeaderView;
	
	private AutoCompleteTextView mSearchText;

	private ImageButton doSearchButton;
	
	private TextView searchFilter;
	
	/**
	 * These three codes share the handler's switch with
	 * NormalDownloadHandler.MESSAGE_ID_PROGRESS_CHANGED, so their values must stay distinct from
	 * it and from each other.
	 */
	private final int MSG_WHAT_REQUST_SHOW_INPUTBOARD = 101;
	
	private final int MSG_WHAT_REQUEST_SHOWHISTORYSEARCH = 0;
	
	/**
	 * Used both as a message code and as the weighted-length limit in afterTextChanged, so
	 * changing the limit also changes the message code.
	 */
	private final int MSG_MAX_LENGTH_TOAST=24;
	public LinearLayout mViewContainer;
	/**
	 * While false, showHistorySearchWords returns at once and no history dropdown appears.
	 */
	private boolean showHistory = false;
	
	/**
	 * Set to true just before the dropdown listener writes a picked word into the box, so the next
	 * afterTextChanged skips the length check once and resets the flag.
	 */
	private boolean isAutoText = false;
	
	/**
	 * Built in onCreate and used by requestAutocomplete on the AsyncTask's worker thread.
	 */
	private HttpClient mHttpClient;
	
	/**
	 * Holds either the history list adapter or the latest autocomplete adapter; onPostExecute
	 * replaces it with each non-null result.
	 */
	private SearchAutoCompleteAdapter searchHistoryAdapter;
	private ArrayList<SearchCompleteResult> searchHistoryItems;
	private SearchCompleteResult clearSearchHistoryItem;
	
	/**
	 * Read from the launching VIEW Uri and passed to recordPushClick and backToMain; both stay at
	 * null and 0 for other launch actions.
	 */
	private String mFromPage;
	private int mPushId;
	
	/**
	 * The last query. startSearch, the search-request broadcast and updateSearchBox write it, and
	 * the linked-results child receives it as "keyword".
	 */
	private String mKeywords;
	/**
	 * True once the result list is embedded, so later searches only broadcast a new query instead
	 * of restarting the child. Back navigation and the linked-results tab clear it.
	 */
	private boolean mInitListActivity;
	/**
	 * Filter and sort values copied into every search broadcast; set by "action_search_filter" and
	 * zeroed by "action_search_filter_reset".
	 */
	private int filterType;
	private int sortType;
	
	/**
	 * Prefix for getActivityType; onCreate sets it to "", so that method returns "06".
	 */
	private String parentType;
	
	private ImageButton mLeftBtn;
	private ImageButton mQRBtn;
	
	/**
	 * Shows the input-too-long toast near the top of the screen, 190 px down.
	 */
	private void maxLenToast(){
		Toast t=Toast.makeText(this,"输入内容过多", Toast.LENGTH_SHORT);
		t.setGravity(Gravity.TOP, 0, 190);
		t.show();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Receivers are registered before the intent check, so a rejected launch still reaches
		// onDestroy with a receiver to unregister. The window feature is requested before
		// setContentView, which the platform requires.
		super.onCreate(savedInstanceState);
		GlobalUtil.setStartFromActivity();
		registerIntentReceivers();
		parentType = "";
		if (!handleIntent(getIntent())) {
			finish();
			return;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_tab4_search);
		FullScreenTheme.initBar(this);
		setupViews();
		
		// Must exist before the voice-search block below, because setText there fires the text
		// watcher, and that watcher starts an autocomplete task that uses this client.
		mHttpClient = new IWHttpsClient(this);
		
		// 语音搜索
		try {
			String queryAction = getIntent().getAction();
			// For the voice-search action, the spoken words are placed in the box and searched at
			// once. The dropdown that setText triggered is hidden, and the extra is removed from
			// the launch intent.
			if ("com.evnelia.market.yuyin.search".equals(queryAction)) {
				if(getIntent().hasExtra("search_key_word")){
					String keyWords = getIntent().getStringExtra("search_key_word");
					mSearchText.setText(keyWords);
					doSearch();
					mSearchText.dismissDropDown();
					getIntent().removeExtra("search_key_word");
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	 
	
	/**
	 * Returns false only for a VIEW intent without data, which makes onCreate finish. A Uri with
	 * "from_page=home&push_id=7" gives mFromPage "home" and mPushId 7. Every accepted launch is
	 * recorded as a push click, including launches that are not VIEW intents.
	 */
	private boolean handleIntent(Intent intent) {
		String queryAction = intent.getAction();
		if (android.content.Intent.ACTION_VIEW.equals(queryAction)) {
			Uri queryUri = intent.getData();
			if (queryUri == null) {
				return false;
			}
			
			mFromPage = queryUri.getQueryParameter("from_page");
			mPushId = NumberUtil.toInt(queryUri.getQueryParameter("push_id"));
		}
		GlobalUtil.recordPushClick(this, mFromPage, mPushId, "pushMessage");
		return true;
	}

	/**
	 * Created while the activity is constructed on the main thread, so every case below runs on
	 * the UI thread and may touch views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_WHAT_REQUST_SHOW_INPUTBOARD:
				Log.d(TAG, "handleMessage 打开软键盘");
				// Focus is requested first because the input method shows only for the focused
				// view.
				mSearchText.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(mSearchText, InputMethodManager.SHOW_IMPLICIT);

				break;
			case MSG_WHAT_REQUEST_SHOWHISTORYSEARCH:
				showHistorySearchWords();

				break;	
			case MSG_MAX_LENGTH_TOAST:
				maxLenToast();
				break;	
				
			// Progress messages arrive through the observer registered in onResume; redrawing the
			// dropdown refreshes any download state shown in it.
			case NormalDownloadHandler.MESSAGE_ID_PROGRESS_CHANGED:
				if (searchHistoryAdapter != null) {
					searchHistoryAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		// The keyboard request is posted with a 100 ms delay instead of being shown directly. The
		// download observer is paired with its removal in onPause, so progress messages reach the
		// handler only while the screen is in front.
		GlobalUtil.setScreenOrientation(this);
		handler.sendEmptyMessageDelayed(MSG_WHAT_REQUST_SHOW_INPUTBOARD, 100);
		super.onResume();
		NormalDownloadHandler.registerContentDownloadObserver(this, handler);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterIntentReceivers();
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	};

	@Override
	protected void onPause() {
		hideSoftInput();
		super.onPause();
		NormalDownloadHandler.unregisterContentDownloadObserver(this, handler);
	}

	private View.OnClickListener mSearchBarClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The do_search button works as a clear button: it empties the text and the hint, then
			// disables itself through updateDeleteAllBtn.
			if(v.getId() == R.id.do_search){
				mSearchText.setText("");
				mSearchText.setHint("");
				updateDeleteAllBtn(doSearchButton);
			} else if(v.getId() == R.id.search_text){
				// Tapping an empty box brings back the history list.
				if (mSearchText.getText().length() == 0) {
					showHistorySearchWords();
				}
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@TargetApi(5) 
	private void initSearchBar() {
		searchFilter = new TextView(this);
		if (currentSearchScope == SEARCH_SCOPE_YYH) {
			searchFilter.setText(SEARCH_TYPE_YYH);
		} else {
			searchFilter.setText(SEARCH_TYPE_OTHERS);
		}
		searchFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		mLeftBtn = (ImageButton) mHeaderView.findViewById(R.id.header_left_btn);
		mLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mQRBtn = (ImageButton) mHeaderView.findViewById(R.id.btn_RQ);
		mQRBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ActivityTab4Search.this,CaptureActivity.class);
				startActivity(i);
			}
		});

		
		mSearchText = (AutoCompleteTextView) mHeaderView.findViewById(R.id.search_text);
		mSearchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		mSearchText.setDropDownBackgroundResource(R.drawable.dropdown_list_bg);
		// Converts 9 dp to pixels and rounds by adding 1.5 before truncation; at density 2 this is
		// (int)(18 + 1.5) = 19 px. The dropdown width matches the screen width.
		mSearchText.setDropDownVerticalOffset((int) (9 * getResources().getDisplayMetrics().density + 1.5f));
		mSearchText.setDropDownWidth(DeviceUtil.getScreenRect(this).right);
		mSearchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String query = s.toString();
				// Only trimmed lengths from 1 to 15 start a request, and the untrimmed text is
				// what gets sent. A blank box only updates the clear button, and at 16 or more
				// characters neither the request nor the button update happens.
				int len = query.trim().length();
				if (len <= 15) {
					if (len > 0) {
						// The previous task is cancelled before a new one starts; a cancelled
						// AsyncTask never reaches onPostExecute, so a cancelled query cannot
						// replace the adapter afterwards.
						if (autoCompleteTask != null) {
							autoCompleteTask.cancel(true);
							autoCompleteTask = null;
						}
						autoCompleteTask = new RequestWordlistTask();
						autoCompleteTask.execute(query);
					}
					updateDeleteAllBtn(doSearchButton);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// A blank box schedules the history list after 100 ms. Otherwise typed text gets a
				// weighted length check, skipped once after a dropdown pick (isAutoText) and
				// skipped for the one literal string shown.
				if(s != null && s.toString().trim().length() == 0){
					handler.sendEmptyMessageDelayed(MSG_WHAT_REQUEST_SHOWHISTORYSEARCH, 100);
				} else if(isAutoText == false && !s.toString().equals("com.evnelia.market.m")) {
					// 汉字按两个字符计算长度
					char[] temp = s.toString().toCharArray();
					// Characters at or above 0x4E00, which covers the common CJK ideographs, count
					// as two and others as one. Twelve such characters give 24 and post the toast;
					// 23 ASCII letters give 23 and do not.
					int len = 0;
					for (char ch : temp) {
						if (ch >= 0x4E00 && ch <= 0x29fa5) {
							len += 2;
						} else {
							len++;
						}
					}
					if(len>=MSG_MAX_LENGTH_TOAST){
						Log.d(TAG, "afterTextChanged query=" + s.toString());
						handler.sendEmptyMessageDelayed(MSG_MAX_LENGTH_TOAST, 100);
					}
				}else {
					// Reached after a dropdown pick or for the literal string; it resets the flag
					// so the next edit is checked again.
					isAutoText = false;
					Log.d(TAG, "false");
				}
				
			}
		});
		mSearchText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Log.i(TAG, "onItemClick pos = " + pos);
				SearchCompleteResult item = (SearchCompleteResult) parent.getItemAtPosition(pos);
				if (item != null) {
					// Asset rows search by the asset name, history and suggestion rows search by
					// their word, and the clear row empties the stored history. In the searching
					// cases isAutoText is set before setText so the length toast is skipped.
					if (item.type.equals("type_asset")) {
						getResources().getString(R.string.channel_name);
						Log.i(TAG, "ota TYPE_SEARCH_WELDARIX");
						isAutoText = true;
						mSearchText.setText(item.asset.name);
						doSearch();
					} else if (item.type.equals("type_clear_search_history")) {
						// Empties the stored history before clearing the text. The clear fires
						// afterTextChanged, whose history request then finds no words and shows
						// nothing.
						PreferenceUtil.putString(ActivityTab4Search.this, SEARCH_HISTORY_KEY, "");
						try {
							mSearchText.dismissDropDown();
						} catch (Exception e) {
							e.printStackTrace();
						} 
						mSearchText.setText("");
					} else {
						isAutoText = true;
						mSearchText.setText(item.word);
						doSearch();
					}
				}
			}
		});
		
		mSearchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			// Counts focus gains on an empty box. The first gain only increments the counter;
			// every later one shows history. With text present, the cursor moves to the end
			// instead.
			int current = 0;
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (mSearchText.getText().length() == 0) {
						if (current == 0) {
							current ++;
						} else {
							showHistorySearchWords();
						}
					} else {
						mSearchText.setSelection(mSearchText.getText().length());
					}
				}
			}
		});
		
		mSearchText.setOnClickListener(mSearchBarClickListener);
		
		doSearchButton = (ImageButton) mHeaderView.findViewById(R.id.do_search);
		// Run once here so the clear button starts disabled when the box is empty.
		updateDeleteAllBtn(doSearchButton);
		doSearchButton.setOnClickListener(mSearchBarClickListener);
	}
	
	private RequestWordlistTask autoCompleteTask;
	
	/**
	 * Enables the clear button exactly when the box holds at least one character.
	 */
	private void updateDeleteAllBtn(ImageButton deleteAllBtn) {
		if (mSearchText.getText() != null && mSearchText.getText().length() >= 1) {
			deleteAllBtn.setEnabled(true);
		} else {
			deleteAllBtn.setEnabled(false);
		}
	}
	
	private void showHistorySearchWords() {
		if (!showHistory) {
			return;
		}
		String[] words = null;
		// Returns early when there are no stored words, which leaves any current dropdown as it
		// is.
		words = GlobalUtil.getSearchHistoryWords(ActivityTab4Search.this);
		if (words == null || (words != null && words.length == 0)) {
			return;
		}
		if (searchHistoryItems == null) {
			searchHistoryItems = new ArrayList<SearchCompleteResult>();
		}	
		searchHistoryItems.clear();
		// Stored words are added in reverse array order, and the clear row always goes last:
		// ["a","b","c"] becomes c, b, a, clear.
		for(int i=words.length-1;i>=0;i--){
			SearchCompleteResult item = new SearchCompleteResult(words[i], "type_search_history");
			searchHistoryItems.add(item);
		}
		
		if (clearSearchHistoryItem == null) {
			clearSearchHistoryItem = new SearchCompleteResult(getString(R.string.clear_search_history), "type_clear_search_history");
		}
		searchHistoryItems.add(clearSearchHistoryItem);
		// The adapter is built only when the field is null; otherwise the existing one is set on
		// the box and its dropdown is shown.
		if (searchHistoryAdapter == null) {
			searchHistoryAdapter = new SearchAutoCompleteAdapter(searchHistoryItems);
		}
		mSearchText.setAdapter(searchHistoryAdapter);
		try {
			mSearchText.showDropDown();
		} catch (Exception e) {
			Toast.makeText(ActivityTab4Search.this.getCurrentActivity(), "出错", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		} 
	}

	public int getCurrentSearchScope() {
		return currentSearchScope;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only ACTION_DOWN events are handled here; key-up events and other keys go to the
		// superclass.
		boolean handled = true;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:
					// Back on the result list returns to the hot-word child and clears
					// mInitListActivity, so the next search embeds a fresh list.
					if (sSearchTab == TAB_ID_RESULTS) { // 结果
						switchActivity(0);
						mInitListActivity = false;
						return handled;
					} else if (sSearchTab == TAB_ID_LINKED_RESULTS) {
						// Back on linked results is passed to the embedded ActivityQiuQiu's
						// goBack. It is consumed even when another child is showing.
						if(getLocalActivityManager().getCurrentActivity() instanceof ActivityQiuQiu){
							ActivityQiuQiu tempAcQiu=(ActivityQiuQiu)getLocalActivityManager().getCurrentActivity();
							tempAcQiu.goBack();
							mInitListActivity = false;
						}
						return handled;
					} else {
						// Back on the hot-word child calls backToMain, then breaks to the
						// superclass so normal back handling still runs.
						GlobalUtil.backToMain(this, mFromPage, mPushId, "pushMessage");
					}
					break;
				case KeyEvent.KEYCODE_ENTER:
					// Enter always submits, whatever view has focus, and is consumed.
					doSearch();
					return true;
			}
		}
		
		handled = super.dispatchKeyEvent(event);
		return handled;
	}
	
	private void doSearch() {
			String searchKeywords = StringUtil.strip(mSearchText.getText().toString());
			// An empty box falls back to the hint, unless the hint is empty or the default
			// placeholder literal; then a toast is shown and nothing is searched.
			if (searchKeywords.length() == 0) {
				String hint = (String) mSearchText.getHint();
				if (!TextUtils.isEmpty(hint) && !hint.equals("输入关键词")) {
					searchKeywords = hint;
					mSearchText.setText(hint);	
				} else {
					GlobalUtil.shortToast(this, R.string.search_keyword_empty);
					return;
				}
				
			} 
			// ".rev" shows a dialog with the assets "revision" file, the stored channel and the
			// stored uuid instead of searching.
			if(StringUtil.equals(".rev", searchKeywords)){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);  
				
				String message = null;  
				message = FileUtil.readAssetsFile(this, "revision");
				message += "\n" + PreferenceUtil.getString(this, "channel", "");
				message += "\n guid: " + PreferenceUtil.getString(this, "uuid", "");
				builder.setMessage(message)  
				.setPositiveButton(R.string.ok, null)  
				.create().show();  
				return;
			}
			if(searchKeywords.startsWith(".host")){
				return;
			}
			// ".channel  abc" becomes " abc" after the replace and "abc" after strip, which is
			// saved as the channel preference; no search follows.
			if(searchKeywords.startsWith(".channel ")){
				searchKeywords = searchKeywords.replace(".channel ", "");
				searchKeywords = StringUtil.strip(searchKeywords);
				PreferenceUtil.putString(this, "channel", searchKeywords);
				GlobalUtil.longToast(this, "channel 修改成功！");
				return;
			}
			if(searchKeywords.startsWith(".debug")){
				Log.enableLog();
				GlobalUtil.shortToast(this, "debug log enable！");
				return;
			}
			mSearchText.clearFocus();
			// Single and double quotes are removed before searching, so `say "hi"` is sent as `say
			// hi`.
			searchKeywords = searchKeywords.replace("'", "");
			searchKeywords = searchKeywords.replaceAll("\"", "");
			
			// The result list is embedded only on the first search; later searches reach it
			// through the broadcast alone.
			if (!mInitListActivity) {
				switchActivity(TAB_ID_RESULTS);
				mInitListActivity = true;
			}
			startSearch(searchKeywords);
	}

	private void registerIntentReceivers() {
		IntentFilter filter = new IntentFilter();
		// "broadcast_search_request" is also what startSearch sends, so this activity receives its
		// own search broadcasts along with the embedded list.
		filter.addAction("show_search_result");
		filter.addAction("broadcast_search_request");
		filter.addAction("action_search_filter");
		filter.addAction("action_search_filter_reset");
		filter.addAction("broadcast_search_hint");
		registerReceiver(mApplicationsReceiver, filter);
	}

	private void unregisterIntentReceivers() {
		unregisterReceiver(mApplicationsReceiver);
	}

	private final BroadcastReceiver mApplicationsReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("broadcast_search_request")) {
				// Writing the keyword back into the box fires the text watcher, which may start
				// another autocomplete request. It also marks the result tab as the current one.
				mKeywords = intent.getStringExtra("keyword");
				mSearchText.setText(mKeywords);
				sSearchTab = TAB_ID_RESULTS;
			} else if (action.equals("show_search_result")) {
				switchActivity(TAB_ID_RESULTS);
				mInitListActivity = true;
			} else if (action.equals("action_search_filter")) {
				// Missing extras default to 0. A new filter re-runs doSearch with the current box
				// text, so an empty box without a usable hint only shows the empty-keyword toast.
				filterType = intent.getIntExtra("filter_type", 0);
				sortType = intent.getIntExtra("sort_type", 0);
				
				doSearch();
			} else if (action.equals("action_search_filter_reset")) {
				filterType = 0;
				sortType = 0;
			} else if (action.equals("broadcast_search_hint")) {
				// Guarded because a broadcast may arrive before setupViews has created the box;
				// empty hints are ignored.
				if (mSearchText != null) {
					String hint = intent.getStringExtra("hint");
					if (!TextUtils.isEmpty(hint)) {
						mSearchText.setHint(hint);
					}
				}
			}
		}
	};
	
	private void hideSoftInput() {
		Log.d(TAG, "hideSoftInput");
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Without a focused view there is no window token to pass, so nothing is hidden.
		View currentFocus = getCurrentFocus();
		if (currentFocus != null) {
			imm.hideSoftInputFromWindow(currentFocus.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}


	private void startSearch(String keywords) {
		Log.d(TAG, "startSearch");
		hideSoftInput();
		Intent queryIntent = getIntent();
		String queryAction = queryIntent.getAction();
		// When this screen was started with ACTION_SEARCH, the query extra from the launch intent
		// is used in place of the keywords passed in.
		if (Intent.ACTION_SEARCH.equals(queryAction)) {
			mKeywords = queryIntent.getStringExtra(SearchManager.QUERY);
		} else {
			mKeywords = keywords;
		}

		if (mKeywords == null) {
			// With no keyword, the Uri query must be at least three characters and start with
			// "q="; "q=abc%20d" yields "abc%20d", which is trimmed and decoded to "abc d".
			mKeywords = queryIntent.getData().getEncodedQuery();
			if (mKeywords == null || mKeywords.length() < 3) {
				return;
			}

			if (!mKeywords.startsWith("q=")) {
				return;
			}
			mKeywords = mKeywords.substring(2);
		}

		mKeywords = mKeywords.trim();
		mKeywords = Uri.decode(mKeywords);

		Intent searchIntent = new Intent("broadcast_search_request");
		searchIntent.putExtra("keyword", mKeywords);
		searchIntent.putExtra("filter_type", filterType);
		searchIntent.putExtra("sort_type", sortType);
		getResources().getString(R.string.channel_name);
		// The search type is fixed at 5 for every query sent from this screen.
		searchIntent.putExtra("search_type", 5);
		Log.i(TAG, "ota TYPE_SEARCH_WELDARIX");
		Log.d("SearchClick", "click =");
		// The search itself happens in whatever receives this broadcast; this method only sends it
		// and logs the keyword.
		sendBroadcast(searchIntent);
		ClientLogger.addActionSearchLog(getApplicationContext(), "searchByKeyword", mKeywords);
	}

	@Override
	public String getActivityName() {
		return null;
	}

	@Override
	public String getActivityType() {
		// With parentType set to "" in onCreate this gives "06"; the value is passed to the result
		// list as "parent_type" and to download handling.
		return parentType + "06";
	}

	private void setupViews() {
		// The header must be found before initSearchBar, which looks up every bar view under it.
		// The hot-word child is embedded last, once the container exists.
		mHeaderView = findViewById(R.id.search_bar);
		initSearchBar();

		mViewContainer = (LinearLayout) findViewById(R.id.Container);
		switchActivity(0);
	}

	/**
	 * Old child views are removed first. Every child is started under the single id "subActivity",
	 * so the manager keeps one child under that id. Only the three tab ids produce an intent.
	 */
	public void switchActivity(int id) {
		mViewContainer.removeAllViews();
		Intent intent = null;
		
	    if (id == TAB_ID_HOTWORDS) {
	    	sSearchTab = TAB_ID_HOTWORDS;
	    	intent = new Intent(this, ActivitySearchSuggestion.class);
		} else if (id == TAB_ID_RESULTS) { // 搜索结果
			sSearchTab = TAB_ID_RESULTS;
			intent = new Intent(this, ActivityListApp.class);
			intent.putExtra("list_type", "app.list.search");
			intent.putExtra("from_page", "SearchResult");
			intent.putExtra("parent_type", this.getActivityType());
			// Clearing focus on the result tab keeps the focus listener from reopening history
			// over the list.
			mSearchText.clearFocus();
		} else if (id == TAB_ID_LINKED_RESULTS) {
			sSearchTab = TAB_ID_LINKED_RESULTS;
			intent = new Intent(this, ActivityQiuQiu.class);
			intent.putExtra("keyword", mKeywords);
			mInitListActivity = false;
		}
		
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Window subActivity = getLocalActivityManager().startActivity("subActivity", intent);
		mViewContainer.addView(subActivity.getDecorView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		hideSoftInput();
	}
	
	/**
	 * Same as switchActivity(int), except that linked results receive the given word instead of
	 * mKeywords.
	 */
	public void switchActivity(int id, String word) {
		mViewContainer.removeAllViews();
		Intent intent = null;
		if (id == TAB_ID_HOTWORDS) {
			sSearchTab = TAB_ID_HOTWORDS;
			intent = new Intent(this, ActivitySearchSuggestion.class);
		} else if (id == TAB_ID_RESULTS) { // 搜索结果
			sSearchTab = TAB_ID_RESULTS;
			intent = new Intent(this, ActivityListApp.class);
			intent.putExtra("list_type", "app.list.search");
			intent.putExtra("from_page", "SearchResult");
			intent.putExtra("parent_type", this.getActivityType());
			mSearchText.clearFocus();
		} else if (id == TAB_ID_LINKED_RESULTS) {
			sSearchTab = TAB_ID_LINKED_RESULTS;
			intent = new Intent(this, ActivityQiuQiu.class);
			intent.putExtra("keyword", word);
			mInitListActivity = false;
		}
	
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Window subActivity = getLocalActivityManager().startActivity("subActivity", intent);
		mViewContainer.addView(subActivity.getDecorView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		hideSoftInput();
	}
	
	
	/**
	 * Runs on the AsyncTask worker thread. It posts the "app.autocomplete" parameters to the API
	 * host, asks for gzip, and decompresses only when the response says gzip. Any failure returns
	 * null, which onPostExecute ignores.
	 */
	private ArrayList<SearchCompleteResult> requestAutocomplete(String query) {
		ArrayList<SearchCompleteResult> list = null;
		
		List<NameValuePair> nameValuePairs = HttpService.getInstance(this).getAutoCompleteRequestParam("app.autocomplete", query, 5);
			
		HttpPost postRequest = new HttpPost(HttpManager.HOST_API_EVNELIA);
		postRequest.addHeader("Accept-Encoding", "gzip");

		try {
			postRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return list;
		}

		try {
			StringBuffer sb = new StringBuffer();
			HttpResponse response = mHttpClient.execute(postRequest);
			InputStreamReader reader = null;
			String encode = "";
			Header encodeHeader = response.getFirstHeader("Content-Encoding");
			if (encodeHeader != null) {
				encode = response.getFirstHeader("Content-Encoding").getValue();
			}
			// The gzip branch reads with the default charset, UTF-8 on Android; the plain branch
			// names UTF-8 itself.
			if (encode.equals("gzip")) {
				reader = new InputStreamReader(
						new GZIPInputStream(response.getEntity().getContent()));
			} else {
				reader = new InputStreamReader(
						response.getEntity().getContent(), "utf-8");
			}


			int count;
			char[] buffer = new char[1024];
			// Reads in 1024-char chunks until end of stream, then parses the whole body into
			// suggestion items.
			while ((count = reader.read(buffer, 0, buffer.length)) != -1) {
				sb.append(buffer, 0, count);
			}
			reader.close();
			return JsonUtils.getWordList(this, sb.toString());
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		
		return list;
	}

	/**
	 * Adapter over the given list. The history path passes searchHistoryItems itself, and each
	 * autocomplete result gets a new adapter.
	 */
	private class SearchAutoCompleteAdapter extends ArrayAdapter<SearchCompleteResult> {
		private List<SearchCompleteResult> datas;
		private ImageDownloader imageDownloader;
		public SearchAutoCompleteAdapter(List<SearchCompleteResult> datas) {
			super(ActivityTab4Search.this, 0, datas);
			this.datas = datas;
			imageDownloader = ((MarketApplication)getApplicationContext()).getImageDownloader();
		}

		@Override
		public int getCount() {
			// A null list shows as empty instead of throwing.
			return datas != null ? datas.size() : 0;
		}

		@Override
		public SearchCompleteResult getItem(int position) {
			return datas != null ? datas.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		private View.OnClickListener listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Row tags have the form "position-action" written by setupDownloadBtnStatus;
				// "3-download" yields position 3 and action "download". Tags without a dash are
				// ignored.
				final String tagVal = (String) v.getTag();
				if (TextUtils.isEmpty(tagVal) || (tagVal.indexOf("-") == -1)) {
					return;
				}
					
				// 根据tag打开或下载应用
				final String[] vals = tagVal.split("-");
				final int position = NumberUtil.toInt(vals[0]);
				final String action = vals[1];
				
				final Asset mAsset = getItem(position).asset;
				
				if (mAsset == null) {
					return;
				}
				
				// The action, position and asset are saved so processHttpResponse can repeat the
				// same click once the asset detail request returns.
				mAction = action;
				mPosition = position;
				mOAsset = mAsset;
				NormalDownBtnHandler.handleListItemBtnClick(ActivityTab4Search.this, mDownloadStatusHandler, mAsset, action, position, new Page("SearchAutoComplete"), getActivityType());
				notifyDataSetChanged();
	
			}
		};
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled view is reused only when its tag holds a ViewHolder; otherwise a new row
			// is inflated and the click listener is attached once.
			if (convertView != null && convertView.getTag() instanceof ViewHolder) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(ActivityTab4Search.this).inflate(R.layout.search_autocomplete_item, null);
				holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
				holder.appInfoLay = (RelativeLayout) convertView.findViewById(R.id.asset_info);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.appSize = (TextView) convertView.findViewById(R.id.app_size);
				holder.operation = (RelativeLayout) convertView.findViewById(R.id.layout_operation);
				holder.operation.setOnClickListener(listener);
				holder.ratingbar = (RatingBar) convertView.findViewById(R.id.rating_bar);
				holder.suggestWord = (TextView) convertView.findViewById(R.id.suggestion_word);
				convertView.setTag(holder);
			}
			
			SearchCompleteResult item = datas.get(position);
			if (item != null) {
				// Word rows show their word with a search icon for suggestions; the clear row
				// hides the icon and centres its text. Asset rows show the asset name. In every
				// case the info and download areas stay hidden.
				if (!item.type.equals("type_asset")) {
					holder.suggestWord.setText(item.word);
					Log.d("SearchAdapter", "TYPE_ASSET holder.suggestWord=" + holder.suggestWord);
					holder.suggestWord.setGravity(Gravity.LEFT);
					holder.thumbnail.setVisibility(View.VISIBLE);
					if (item.type.equals("type_search_suggestion")) {
						holder.thumbnail.setImageResource(R.drawable.action_search);
					} else if (!item.type.equals("type_search_history") && item.type.equals("type_clear_search_history")) {
						holder.thumbnail.setImageDrawable(null);
						holder.thumbnail.setVisibility(View.GONE);
						holder.suggestWord.setGravity(Gravity.CENTER);
					}
					
					holder.appInfoLay.setVisibility(View.GONE);
					holder.suggestWord.setVisibility(View.VISIBLE);
					holder.operation.setVisibility(View.GONE);
				} else {
					getResources().getString(R.string.channel_name);
					
					holder.suggestWord.setText(item.asset.name);
					holder.suggestWord.setGravity(Gravity.LEFT);
					holder.thumbnail.setVisibility(View.VISIBLE);
					holder.thumbnail.setImageResource(R.drawable.action_search);
					
					if (item.type.equals("type_clear_search_history")) {
						holder.thumbnail.setImageDrawable(null);
						holder.thumbnail.setVisibility(View.GONE);
						holder.suggestWord.setGravity(Gravity.CENTER);
					}
					
					holder.appInfoLay.setVisibility(View.GONE);
					holder.suggestWord.setVisibility(View.VISIBLE);
					holder.operation.setVisibility(View.GONE);
					Log.i(TAG, "ota TYPE_SEARCH_WELDARIX");
				}
			}
			
			return convertView;
		}
		
		private class ViewHolder {
			ImageView thumbnail;
			RelativeLayout appInfoLay;
			TextView title;
			TextView appSize;
			RatingBar ratingbar;
			RelativeLayout operation;
			TextView suggestWord;
		}

	}
	
	
	public void updateSearchBox(String name, String searchWord, String searchType) {
		// For "trans_search", a visible box gets the pinyin_search text filled with searchWord.
		// mKeywords changes only when name differs: name "abc" and searchWord "abd" set it to
		// "abd". name must be non-null.
		if (searchType != null && searchType.equals("trans_search")) {
			if (mSearchText != null && mSearchText.getVisibility() == View.VISIBLE) {
				String text = String.format(getResources().getString(R.string.pinyin_search), searchWord);
				mSearchText.setText(text);
			}
		}
		if (!name.equals(searchWord)) {
			mKeywords = searchWord;
		}
	}

	/**
	 * Fetches suggestions off the UI thread; onTextChanged cancels and replaces the running
	 * instance on each edit.
	 */
	private class RequestWordlistTask extends AsyncTask<String, Void, ArrayList<SearchCompleteResult>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ArrayList<SearchCompleteResult> doInBackground(String... params) {
			// Returns null when no parameter or an empty query is given, so no request is made.
			ArrayList<SearchCompleteResult> wordlist = null;
			if (params != null && params.length > 0) {
				String query = params[0];
				if (!TextUtils.isEmpty(query)) {
					wordlist = requestAutocomplete(query);
				}
				
			}
			return wordlist;
		}

		@Override
		protected void onPostExecute(ArrayList<SearchCompleteResult> result) {
			super.onPostExecute(result);
			// A null result keeps the current dropdown. Otherwise a new adapter replaces the
			// field, and threshold 1 lets the list appear after a single character.
			if (result != null) {
				searchHistoryAdapter = new SearchAutoCompleteAdapter(result);
				mSearchText.setAdapter(searchHistoryAdapter);
				mSearchText.setThreshold(1);
				searchHistoryAdapter.notifyDataSetChanged();
			}
		}
		
		
	}


	@Override
	public void onBackPressed() {
		finish();
	}
	
	/**
	 * Filled by the row click listener and read back in processHttpResponse.
	 */
	private String mAction;
	
	private int mPosition;
	
	private Asset mOAsset;
	
	/**
	 * Sets the row button label and background from the stored package state and the installed
	 * version. It then tags the layout "position-action" for the click listener; a position of -1
	 * leaves the tag unset.
	 */
	public static void setupDownloadBtnStatus(Context context, int position, Asset asset, View operationLayout) {
		TextView btnView = (TextView) operationLayout.findViewById(R.id.download_btn);
		ProgressBar progressBar = (ProgressBar) operationLayout.findViewById(R.id.pb_operation);
		progressBar.setVisibility(View.GONE);	
		
		// A missing stored state is treated as INITIAL.
		PackageState packageState = PackageInfos.getPackageState(context, asset.pkgName);
		if (packageState == null) {
			packageState = PackageState.INITIAL;
		}
		boolean isUpdate = false;
		boolean isInstall = false;
		try {
			// An uninstalled package makes getPackageInfo throw, and the catch leaves both flags
			// false. Installed version 3 with asset version 5 gives isUpdate and isInstall both
			// true, and the update label wins.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(asset.pkgName, 0);
			if (asset.versionCode > packageInfo.versionCode) {
				isUpdate = true;
			} else {
				isUpdate = false;
			}
			if (packageInfo.versionCode > 0) {
				isInstall = true;
			} else {
				isInstall = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String tag = null;
		btnView.setVisibility(View.VISIBLE);
		Log.v("DownloadBtn","packageState="+packageState+" isInstall="+isInstall);
		if (packageState == PackageState.INITIAL) {
			if (isUpdate ) {
				btnView.setBackgroundResource(R.drawable.ty_btn_update);
				btnView.setText(R.string.update);
				tag = "update";
			} else if (isInstall) {
				btnView.setBackgroundResource(R.drawable.ty_btnselector_white);
				btnView.setText(R.string.launch);
				tag = "open";
			} else {
				btnView.setBackgroundResource(R.drawable.ty_btnselector_white);
				btnView.setText(R.string.install);
				tag = "download";
			}
		} else {
			if (packageState.isDownloadingPaused() || packageState.isWaitingIgnored() || packageState.isDownloadFailed()) {
				btnView.setBackgroundResource(R.drawable.ty_btnselector_white);
				btnView.setText(R.string.btn_continue);
				NormalDownloadHandler.getDownloadApkPercent(context, asset.pkgName);
				tag = "continue";
			} else if (packageState.isDownloading()) {
				btnView.setBackgroundResource(R.drawable.ty_btnselector_white);
				// The button shows the download percent, for example "42%", and its tag asks for
				// pause.
				int progress = NormalDownloadHandler.getDownloadApkPercent(context, asset.pkgName);
				btnView.setText(progress + "%");
				tag = "pause";
			} else if (packageState.isInstalling()) {
				// Installing sets no tag, so the layout is tagged "position-empty" and the click
				// listener finds no asset action to match.
				btnView.setBackgroundResource(R.drawable.ty_btnselector_white);
				btnView.setText(R.string.installing);
			} else if (packageState.isDownloadedWaiting()){
				PackageInfos packageInfos = PackageInfos.getPackageInfo(context.getContentResolver(), asset.pkgName);
				final File downloadedFile = packageInfos.getDownloadedApk(context.getContentResolver());
				// When the downloaded file is gone, the state is stored as UPDATE_FAILED or
				// INSTALL_FAILED and committed. The button then falls back to update, open or
				// download, as in the initial case.
				if (downloadedFile != null && downloadedFile.exists()) {
					btnView.setBackgroundResource(R.drawable.ty_btnselector_white);
					btnView.setText(R.string.install);
					tag = "install";
				} else {
					// 安装包已不存在，将状态置为失败
					if (packageState == PackageState.UPDATE_WAIT) {
						packageInfos.setState(PackageState.UPDATE_FAILED);
					} else {
						packageInfos.setState(PackageState.INSTALL_FAILED);
					}
					packageInfos.commitChange(context.getContentResolver());
					if (isUpdate) {
						btnView.setBackgroundResource(R.drawable.ty_btnselector_white);
						btnView.setText(R.string.update);
						tag = "update";
					} else if (isInstall) {
						btnView.setBackgroundResource(R.drawable.ty_btnselector_white);
						btnView.setText(R.string.launch);
						tag = "open";
					} else {
						btnView.setBackgroundResource(R.drawable.ty_btnselector_white);
						btnView.setText(R.string.download);
						tag = "download";
					}
				}
				
			} else if (packageState.isWaiting()) {
				btnView.setBackgroundResource(R.drawable.ty_btnselector_white);
				btnView.setText(R.string.download_status_waiting_limit);
				NormalDownloadHandler.getDownloadApkPercent(context, asset.pkgName);
				tag = "pause";
			} else if (packageState.isInstalling()) {
				btnView.setBackgroundResource(R.drawable.list_disable_button);
				btnView.setText(R.string.installing);
			} else {
				btnView.setBackgroundResource(R.drawable.list_download_button);
				btnView.setText(R.string.download);
				tag = "download";
			}
		}
		
		Log.v("DownloadBtn", "tag=" + tag + ">>asset=" + asset.name);
		if (position != -1) {
			// With position 4 and tag "pause", the layout is tagged "4-pause", the format the
			// click listener splits on the dash.
			operationLayout.setTag(position + "-" + (tag==null?"empty":tag));
		}
	}
	
	public void processHttpResponse(android.os.Message msg) {
		Log.d(TAG, "adapter processHttpResponse what=" + msg.what);
		switch (msg.what) {
			// Only what 1 with request id 317 is handled: the detailed asset JSON supplies an apk
			// URL for the saved asset, and the saved click is replayed. Other ids are ignored.
			case 1:
				String apkUrl = null;
				final HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
				final int id = qr.requestId;
				switch (id) {
					case 317:
						Log.d(TAG, "adapter processHttpResponse id=" + id);
						apkUrl = JsonUtils.getApkUrlFromDetailedAsset(this, (String) qr.result);
						// When no URL is found, the asset keeps its old apkUrl and the click is
						// still replayed.
						if (apkUrl != null) {
							mOAsset.apkUrl = apkUrl;
						}
						Log.d(TAG, "apkUrl=" + apkUrl);
						
						NormalDownBtnHandler.handleListItemBtnClick(this, mDownloadStatusHandler, mOAsset, mAction, mPosition, new Page("SearchAutoComplete"), getActivityType());
						break;
				}
				break;
		}
		
	}
	/**
	 * Passed to NormalDownBtnHandler with each row action; what 1 carries an HTTP response and is
	 * forwarded to processHttpResponse.
	 */
	protected android.os.Handler mDownloadStatusHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			
			switch (msg.what) {
				case 1:
					Log.d(TAG, "mDownloadStatusHandler MSGCODE_HTTP_RESPONSE---");
					processHttpResponse(msg);
					break;					
			}
		}
	};

	
}
