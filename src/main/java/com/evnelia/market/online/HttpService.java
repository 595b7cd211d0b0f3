/*
 * Turns each screen-level request into a form body and queues it on the shared HttpManager. Most
 * methods build JSON with JsonParams, wrap it as the single pair from json() and pass it with the
 * caller's id and Handler to the plain API queue (add) or the TY queue (addTY, optionally with a
 * type). The search, detail and incremental-update calls send query-style pairs to their own
 * HttpManager entry points. None of these methods returns a reply; the id is what lets a Handler
 * tell replies apart. The cache readers are the synchronous exception and parse files on the
 * calling thread. One instance exists per process, built on the application context.
 */
package com.evnelia.market.online;

import android.content.Context;
import android.os.Handler;

import com.evnelia.market.MarketConstants;
import com.evnelia.market.json.JsonParams;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.Category;
import com.evnelia.market.model.TYBannerList;
import com.evnelia.market.model.TYTopicList;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.util.FileUtil;
import com.evnelia.market.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The screens' single door to the servers. Each network member builds its JSON body with
 * JsonParams and queues it through HttpManager; the reply reaches the caller's Handler as
 * MSGCODE_HTTP_RESPONSE or MSGCODE_HTTP_ERROR with the QueuedRequest in msg.obj. The JSON body is
 * always the last form pair. The cache readers parse the files SyncCacheService wrote, or return
 * null when there is none.
 */
public class HttpService {

	/** Name of the form field that carries the JSON request. */
	private static final String FIELD_JSON = "json";

	/**
	 * Created lazily inside the synchronized getInstance, so two threads cannot build two
	 * instances; the Context passed on later calls is ignored.
	 */
	private static HttpService sInstance;

	/**
	 * Always the application context (see getInstance), which a process-wide singleton can hold
	 * without keeping an Activity alive.
	 */
	private Context mContext;

	private HttpManager mHttpManager;

	private HttpService(Context context) {
		mContext = context;
		mHttpManager = HttpManager.getInstance(context);
	}

	public static synchronized HttpService getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new HttpService(context.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * A list with exactly one pair, so the JSON string is the whole form body for add and addTY.
	 */
	private static List<NameValuePair> json(String json) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair(FIELD_JSON, json));
		return pairs;
	}

	/** Pairs that HttpManager also appends raw to a URL, so each value is URL-encoded here. */
	private static List<NameValuePair> query(Object... namesAndValues) {
		// Reads the arguments in name/value steps. Even indexes are cast to String and odd ones
		// pass through String.valueOf, so ints become digits and null becomes "null". Example:
		// query("keyword", "a b", "size", 20) yields keyword=a+b and size=20. An odd count throws
		// ArrayIndexOutOfBoundsException on the last name.
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			pairs.add(new BasicNameValuePair((String) namesAndValues[i], encode(String.valueOf(namesAndValues[i + 1]))));
		}
		return pairs;
	}

	/**
	 * UTF-8 is a charset every Java platform must support, so the raw-value fallback is not
	 * reached in practice.
	 */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "utf-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	private void add(String json, int id, Handler handler) {
		mHttpManager.addApiRequest(json(json), id, handler);
	}

	/**
	 * HttpManager's TY method takes the handler before the id, the reverse of addApiRequest; these
	 * wrappers keep one order for callers.
	 */
	private void addTY(String json, int id, Handler handler) {
		mHttpManager.addTYApiReqest(json(json), handler, id);
	}

	/** type 1: the logged-in user's lists and logs; type 2: account calls. */
	private void addTY(String json, int id, Handler handler, int type) {
		mHttpManager.addTYApiReqest(json(json), handler, id, type);
	}

	/**
	 * Takes the QueuedRequest a Handler received, so a retry needs no rebuilding of the body here.
	 */
	public void retryRequest(HttpManager.QueuedRequest qr) {
		mHttpManager.retryRequest(qr);
	}

	/**
	 * Only builds the pairs; nothing is queued, so the caller sends them itself.
	 */
	public List<NameValuePair> getAutoCompleteRequestParam(String type, String query, int size) {
		return json(JsonParams.getAutoCompleteParams(mContext, type, size, query));
	}

	// ------------------------------------------------------------------ cache readers

	private static String readCache(String file) {
		// A missing, blank or unreadable file all give null, so callers cannot tell these cases
		// apart.
		try {
			String json = FileUtil.getJsonFromFile(file, null);
			return json == null || json.trim().length() == 0 ? null : json;
		} catch (Exception e) {
			return null;
		}
	}

	public Object[] getFeatureAppListCache(Context context, String file) {
		// Each cache reader parses on the calling thread, unlike the queued requests, so a large
		// file read on the main thread blocks it.
		String json = readCache(file);
		return json == null ? null : JsonUtils.getAssetShowList(context, json);
	}

	public Object[] getAppListCache(Context context, String file) {
		String json = readCache(file);
		if (json == null) {
			return null;
		}
		// The file is first parsed as a show list; only a null from that parser leads to the plain
		// asset-list parser.
		Object[] objects = JsonUtils.getAssetShowList(context, json);
		return objects != null ? objects : JsonUtils.getAssetList(context, json);
	}

	public Object[] getInnerTopicListCache(Context context, String file) {
		String json = readCache(file);
		return json == null ? null : JsonUtils.getInnerTopicAssetList(context, json);
	}

	public Object[] getGameTopicListCache(Context context, String file) {
		String json = readCache(file);
		return json == null ? null : JsonUtils.getGameTopicAssetList(context, json);
	}

	public TYBannerList getBannerListCache(String file) {
		String json = readCache(file);
		if (json == null) {
			return null;
		}
		// The parser is chosen by file name: only CACHE_GAME_BANNER uses the game-banner parser,
		// and every other file uses the generic one.
		return file.equals(MarketConstants.CACHE_GAME_BANNER) ? JsonUtils.getTYGameBanner(json) : JsonUtils.getTYBanner(json);
	}

	public TYTopicList getNewsListCache(String file) {
		String json = readCache(file);
		return json == null ? null : JsonUtils.getTYTopicList(json);
	}

	public ArrayList<Category> getCategoryListCache(String file, int categoryId) {
		String json = readCache(file);
		// Unlike the other readers, this one also turns a parser exception into null.
		try {
			return json == null ? null : JsonUtils.getCategory(json, categoryId);
		} catch (Exception e) {
			return null;
		}
	}

	public Object[] getTYSearchTagListCache() {
		// The search-tag and news-read-record readers use fixed file names from MarketConstants
		// instead of a parameter.
		String json = readCache(MarketConstants.CACHE_FILE_SEARCH_TAG);
		return json == null ? null : JsonUtils.getTYKeywordList(json);
	}

	public HashMap<String, String> getNewsReadRecordListCache() {
		String json = readCache(MarketConstants.CACHE_FILE_NEWS_RECORD);
		return json == null ? null : JsonUtils.getNewsReadRecordList(json);
	}

	// ------------------------------------------------------------------ lists

	public void getAppShowList(String showPlace, int distinctId, int version, int start, int size, int id,
			Handler handler, boolean forCache) {
		// Every argument except id and handler is forwarded into the body.
		add(JsonParams.getAppShowListParams(mContext, showPlace, distinctId, version, start, size, forCache), id, handler);
	}

	public void getTYRecommendAppShowList(String showPlace, int distinctId, int version, int start, int size, int id,
			Handler handler, boolean forCache) {
		addTY(JsonParams.getTYRecommendList(mContext, start, size), id, handler);
	}

	public void getTYGameShowList(int start, int size, int id, Handler handler) {
		addTY(JsonParams.getTYGameList(mContext, start, size), id, handler);
	}

	public void getTYHotAppShowList(String showPlace, int distinctId, int version, int start, int size, int id,
			Handler handler, boolean forCache) {
		addTY(JsonParams.getTYHotAPPList(mContext, start, size), id, handler);
	}

	public void getNewTYHotAppShowList(String showPlace, int distinctId, int version, int start, int size, int id,
			Handler handler, boolean forCache, String cat) {
		addTY(JsonParams.getNewTYHotAPPList(mContext, cat, start, size), id, handler);
	}

	public void getTYCategoryAppList(int start, int size, Handler handler, int id, int categoryId) {
		addTY(JsonParams.getTYCategoryAppList(mContext, start, size, categoryId), id, handler);
	}

	public void getAppList(String type, int cat, int start, int size, String sort, int id, Handler handler,
			boolean forCache) {
		add(JsonParams.getAppListParams(mContext, type, cat, sort, start, size, forCache), id, handler);
	}

	public void getSubjectList(int catId, int start, int size, int id, Handler handler) {
		add(JsonParams.getRecommendAppParams(mContext, catId, start, size, 0), id, handler);
	}

	public void getAppGuessList(ArrayList<Pair<String, Integer>> packages, int size, int id, Handler handler) {
		add(JsonParams.getAppGuessListParams(mContext, packages, size), id, handler);
	}

	public void getRandAppList(int size, int id, Handler handler) {
		add(JsonParams.getRandAppListParams(mContext, size), id, handler);
	}

	public void getInnerTopicShowList(String type, int version, int id, Handler handler, boolean forCache) {
		addTY(JsonParams.getInnerTopicList(mContext), id, handler);
	}

	public void getGameTopicShowList(String type, int version, int id, Handler handler, boolean forCache) {
		addTY(JsonParams.getGameTopicList(mContext), id, handler);
	}

	public void getTYTopicAll(int version, int start, int size, int id, Handler handler, boolean forCache) {
		addTY(JsonParams.getAllTopicList(mContext, start, size), id, handler);
	}

	public void getTYTopicDetail(int id, Handler handler, int topicId, boolean fromUmeng) {
		addTY(JsonParams.getTYTopicDetail(mContext, topicId), id, handler);
	}

	public void getTYGameTopicDetail(int id, Handler handler, int topicId) {
		addTY(JsonParams.getTYGameTopicDetail(mContext, topicId), id, handler);
	}

	public void getTYTopicList(int id, Handler handler) {
		addTY(JsonParams.getTYTopicList(mContext), id, handler);
	}

	/**
	 * Note the parameter order, handler and id first and then the paging pair; getTYGameBanner
	 * matches it.
	 */
	public void getTYTopicBanner(Handler handler, int id, int start, int size) {
		addTY(JsonParams.getTYTopicBannerList(mContext, start, size), id, handler);
	}

	public void getTYGameBanner(Handler handler, int id, int start, int size) {
		addTY(JsonParams.getTYGameBannerList(mContext, start, size), id, handler);
	}

	// ------------------------------------------------------------------ categories

	public void requestTYCategory(Handler handler, int id) {
		// Category content comes from the TY queue, while getCategory below uses the plain API
		// queue with a subType.
		addTY(JsonParams.getTYCategoryContent(mContext), id, handler);
	}

	public void getCategory(String subType, int id, Handler handler, boolean forCache) {
		add(JsonParams.getAppCategoryParams(mContext, subType, forCache), id, handler);
	}

	// ------------------------------------------------------------------ search

	public void getSearchAppList(String query, int sortType, int sizeType, int start, int size, int id,
			int searchType, Handler handler) {
		// This search goes through the JSON API queue; the three methods below reach other
		// endpoints with query pairs.
		add(JsonParams.getSearchFilterParams(mContext, sortType, sizeType, query, start, size, searchType), id, handler);
	}

	public void getWeldarixSearchAppList(String query, int sizeType, int start, int size, int id, int searchType,
			Handler handler) {
		// Sent as URL-encoded query pairs through addWeldarixApiReqest instead of a JSON body.
		mHttpManager.addWeldarixApiReqest(query("keyword", query, "sizeType", sizeType, "start", start, "size", size,
				"searchType", searchType), id, handler);
	}

	public void getAnzhiSearchAppList(String query, int sortType, int sizeType, int page, int size, int id,
			int searchType, Handler handler) {
		// act picks the operation on this endpoint: "search" here, and "detail" and "perm" in the
		// detail calls. Paging is by page number rather than by a start offset.
		mHttpManager.addAnzhiApiReqest(query("act", "search", "keyword", query, "sort", sortType, "sizeType", sizeType,
				"page", page, "size", size), id, handler);
	}

	public void getQihuSearchAppList(String query, int id, Handler handler) {
		// Only the keyword travels as a pair; "search" is a separate argument to addQihuApiReqest.
		mHttpManager.addQihuApiReqest(query("keyword", query), id, "search", handler);
	}

	public void getTYTopKeywords(int start, int size, int id, Handler handler) {
		addTY(JsonParams.getTYSearchHotKeywords(mContext, start, size), id, handler);
	}

	// ------------------------------------------------------------------ detail

	public void getTYAppDetails(String packageName, int versionCode, int id, Handler handler, boolean isUmengClick) {
		// The package name is URL-encoded here because it is passed as a bare string, not as
		// pairs.
		mHttpManager.addTYAppDetails(encode(packageName), handler, id, isUmengClick);
	}

	public void getAppDetails(int appId, String packageName, int id, Handler handler) {
		// appId goes to HttpManager as an extra argument besides the body, unlike add().
		mHttpManager.addApiRequest(json(JsonParams.getAppDetailParams(mContext, appId, packageName)), id, appId, handler);
	}

	public void getEvneLiaAppDetails(int appId, String packageName, int id, Handler handler) {
		// Same body as getAppDetails, queued through addEvneLiaApiReqest instead.
		mHttpManager.addEvneLiaApiReqest(json(JsonParams.getAppDetailParams(mContext, appId, packageName)), id, appId,
				handler);
	}

	public void getAnzhiAppDetails(int appId, String packageName, int id, Handler handler) {
		// Because query() uses String.valueOf, a null packageName is sent as the text "null".
		mHttpManager.addAnzhiApiReqest(query("act", "detail", "softid", appId, "package", packageName), id, handler);
	}

	public void getAnzhiAppPermissionDetails(int appId, String packageName, int id, Handler handler) {
		mHttpManager.addAnzhiApiReqest(query("act", "perm", "softid", appId, "package", packageName), id, handler);
	}

	public void getTYAppDetailsRecommand(String packageName, int catId, int id, Handler handler) {
		addTY(JsonParams.getTYAppDetailRecommandParams(mContext, catId, packageName), id, handler);
	}

	// ------------------------------------------------------------------ comments

	public void getAppCommentsList(int appId, int start, int size, int id, Handler handler) {
		add(JsonParams.getAppCommentV1Params(mContext, appId, start, size), id, handler);
	}

	public void getCommentAttitude(int commentId, int attitude, int id, Handler handler, String type) {
		add(JsonParams.getCommentAttitudeParams(mContext, commentId, attitude, type), id, handler);
	}

	/** listType is the prefix "accountcomment" or "news.accountcomment". */
	public void getCommentV1Replys(int commentId, int start, int size, int id, Handler handler, String listType) {
		// Example: listType "news.accountcomment" sends "news.accountcomment.replys" to the body
		// builder.
		add(JsonParams.getCommentV1ReplysParams(mContext, commentId, start, size, listType + ".replys"), id, handler);
	}

	public void getAddAndReplyAppComment(Context context, int rating, String accountType, String ticket, int parentId,
			int appId, int versionCode, String versionName, String content, int id, Handler handler) {
		// Builds the body with the passed context rather than mContext; so do
		// getAddAndReplyNewsComment and getInboxReadedCallback.
		add(JsonParams.getSendCommentAddAndReplyParams(context, rating, accountType, ticket, parentId, appId,
				versionCode, versionName, content), id, handler);
	}

	public void getAddAndReplyNewsComment(Context context, String accountType, String ticket, int parentId,
			int newsId, String content, boolean postWeibo, String deviceName, int id, Handler handler) {
		add(JsonParams.getSendNewsCommentAddAndReplyParams(context, accountType, ticket, parentId, newsId, content,
				postWeibo, deviceName), id, handler);
	}

	public void getNewsCommentsList(int newsId, int start, int size, int id, Handler handler) {
		add(JsonParams.getNewsCommentParams(mContext, newsId, start, size), id, handler);
	}

	/**
	 * The personal comment lists take the login ticket and account type, or a numeric userId in
	 * requestComments.
	 */
	public void requestMyComments(int commentType, String ticket, String accountType, int start, int size, int id,
			Handler handler) {
		add(JsonParams.getRequestMyCommentsParams(mContext, commentType, ticket, accountType, start, size), id, handler);
	}

	public void requestComments(String accountType, long userId, int start, int size, int id, Handler handler) {
		add(JsonParams.getRequestCommentsParams(mContext, accountType, userId, start, size), id, handler);
	}

	public void requestReplyMe(String ticket, String accountType, int start, int size, int id, Handler handler) {
		add(JsonParams.getRequestReplyMeParams(mContext, ticket, accountType, start, size), id, handler);
	}

	public void getTYCommentList(int start, int size, int id, Handler handler, String packageName) {
		// The TY comment calls are keyed by package name rather than the numeric appId used by the
		// add() comment calls.
		addTY(JsonParams.getTYAPPCommentsForPackage(mContext, start, size, packageName), id, handler);
	}

	public void sendTYCommentForAPP(String packageName, String content, int score, String tyid, int versionCode,
			int id, Handler handler) {
		addTY(JsonParams.SendTYCommentParams(mContext, packageName, content, score, tyid, versionCode), id, handler);
	}

	// ------------------------------------------------------------------ news

	public void getNewsList(int start, int size, int id, Handler handler, boolean forCache) {
		add(JsonParams.getNewsListParams(mContext, start, size, forCache), id, handler);
	}

	public void getSubscribeNewsList(String accountType, String ticket, int start, int size, int id, Handler handler) {
		// Subscription calls identify the user by ticket and account type;
		// getSubscribeNewsListByUserId uses the two user ids instead.
		add(JsonParams.getSubscribeNewsListParams(mContext, accountType, ticket, start, size), id, handler);
	}

	public void getSubscribeNewsListByUserId(String userId, String myUserId, int start, int size, int id,
			Handler handler) {
		add(JsonParams.getSubscribeNewsListByUseridParams(mContext, userId, myUserId, start, size), id, handler);
	}

	public void getNewsContent(String newsUrl, int id, Handler handler) {
		add(JsonParams.getNewsContentParams(mContext, newsUrl), id, handler);
	}

	public void getNewsIsSubscribe(String accountType, String ticket, int newsId, int id, Handler handler) {
		add(JsonParams.getNewsIsSubscribeParams(mContext, accountType, ticket, newsId), id, handler);
	}

	public void getNewsSubscribeAndUnsubscribe(String type, String accountType, String ticket, int newsId,
			boolean postWeibo, int id, Handler handler, String clientId) {
		// type is handed straight to the body builder along with clientId; this method does not
		// check it.
		add(JsonParams.getNewsSubscribeAndUnsubscribeParams(mContext, type, accountType, ticket, newsId, postWeibo,
				clientId), id, handler);
	}

	// ------------------------------------------------------------------ account

	public void accountTyLogin(String token, String loginType, String uid, String nickName, int id, Handler handler) {
		// Every account call in this group passes type 2 to addTY.
		addTY(JsonParams.getTYLoginParams(mContext, token, loginType, uid, nickName), id, handler, 2);
	}

	public void getCaptcha(String type, String login, String nickname, int id, Handler handler) {
		addTY(JsonParams.getCaptchaparams(mContext, type, login, nickname), id, handler, 2);
	}

	public void registerNewAccount(String type, String login, String nickname, String password, String captcha,
			int id, Handler handler) {
		// The password and captcha reach the body builder as the caller gave them; this class does
		// not transform them.
		addTY(JsonParams.getRegisterParams(mContext, type, login, nickname, password, captcha), id, handler, 2);
	}

	public void resetPassword(String ticket, String oldPassword, String newPassword, int id, Handler handler) {
		addTY(JsonParams.getResetPasswordParams(mContext, ticket, oldPassword, newPassword), id, handler, 2);
	}

	public void changeNickname(String ticket, String nickname, int id, Handler handler) {
		addTY(JsonParams.getChangeNicknameParams(mContext, ticket, nickname), id, handler, 2);
	}

	public void getAccountContactByUserId(String login, int id, Handler handler) {
		addTY(JsonParams.getAccountContactParamsByUserId(mContext, login), id, handler, 2);
	}

	public void requestNewPassword(String login, String bindType, int id, Handler handler) {
		addTY(JsonParams.getRequestNewPswParams(mContext, login, bindType), id, handler, 2);
	}

	public void uploadHeadPicture(String ticket, String small, String big, int id, Handler handler) {
		// small and big are passed to the builder in that order, with the ticket last, unlike this
		// method's own parameter order.
		addTY(JsonParams.getParamsForHeadPictureUpload(mContext, small, big, ticket), id, handler, 2);
	}

	public void getTYInbox(int id, Handler handler) {
		addTY(JsonParams.getTYInboxParams(mContext), id, handler, 2);
	}

	public void getTYPersonalMsg(String token, String uid, String tyid, int id, Handler handler) {
		addTY(JsonParams.getTYPersonalMsgParams(mContext, token, uid, tyid), id, handler, 2);
	}

	public void getInboxReadedCallback(Context context, int msgId, Handler handler, int id) {
		addTY(JsonParams.getInboxReadedParams(context, msgId), id, handler, 2);
	}

	// ------------------------------------------------------------------ likes, install records, logs

	public void getFavoriteAppsList(String ticket, int start, int size, int id, Handler handler, String accountType) {
		// The like and install-record calls pass type 1.
		addTY(JsonParams.getFavoriteAppsListParams(mContext, ticket, start, size, accountType), id, handler, 1);
	}

	/**
	 * This overload lists another user's likes by numeric visitor and host ids instead of the
	 * ticket.
	 */
	public void getFavoriteAppsList(long visitorUserId, long hostUserId, int start, int size, int id, Handler handler,
			String accountType) {
		addTY(JsonParams.getFavoriteAppsListParams(mContext, visitorUserId, hostUserId, start, size, accountType), id,
				handler, 1);
	}

	public void checkLikeState(String ticket, String packageName, int id, Handler handler, String accountType) {
		addTY(JsonParams.checkLikeState(mContext, ticket, packageName, accountType), id, handler, 1);
	}

	public void requestLike(String ticket, String packageName, int actionType, int id, Handler handler,
			String accountType) {
		addTY(JsonParams.getReqLikeParams(mContext, ticket, packageName, actionType, accountType), id, handler, 1);
	}

	public void sendInstallRecordAction(String ticket, String actions, int id, Handler handler, String accountType) {
		// actions is a preformatted string passed through unchanged.
		addTY(JsonParams.getInstallRecordActionParams(mContext, ticket, actions, accountType), id, handler, 1);
	}

	public void getInstallRecordList(String ticket, int id, Handler handler, String accountType) {
		addTY(JsonParams.getInstallRecordListParams(mContext, ticket, accountType), id, handler, 1);
	}

	public void addDownloadStateLogToTY(Context context, String packageName, String versionCode, int state, int id,
			Handler handler, String actionCode, String actionId) {
		// The account's UID and TYID are read at call time, so a log queued before login carries
		// the values of that moment; the last body argument is always empty.
		Account account = Account.getInstance(context);
		addTY(JsonParams.getDownloadStateLog(context, packageName, versionCode, account.getUID(), account.getTYID(),
				state, actionCode, actionId, ""), id, handler, 1);
	}

	// ------------------------------------------------------------------ gifts and events

	public void getAllGiftBags(Account account, int start, int size, int id, Handler handler, boolean forCache) {
		// The gift and campaign calls use the untyped TY queue.
		addTY(JsonParams.getAllGiftBagsList(mContext, account, start, size), id, handler);
	}

	public void getMyGiftBags(Account account, int start, int size, int id, Handler handler, boolean forCache) {
		addTY(JsonParams.getMyGiftBagsList(mContext, account, start, size), id, handler);
	}

	public void getGiftBagsByAccountAndPackageName(Account account, Asset asset, int id, Handler handler,
			boolean forCache) {
		addTY(JsonParams.getPackageGiftBagsList(mContext, account, asset), id, handler);
	}

	public void drawGiftBagRequst(Account account, String giftId, String packageName, int id, Handler handler,
			boolean forCache) {
		addTY(JsonParams.drawGiftBag(mContext, account, giftId, packageName), id, handler);
	}

	public void getTYActivityInfo(int id, Handler handler, String uid) {
		// The uid argument is passed through to the body; Account is not read here, unlike
		// addDownloadStateLogToTY.
		addTY(JsonParams.getTYActivityInfoParam(mContext, uid), id, handler);
	}

	public void getTYActivityAll(int id, int start, int size, Handler handler, String uid) {
		addTY(JsonParams.getTYActivityAllParam(mContext, uid, start, size), id, handler);
	}

	public void getTYActivityDetail(int id, int mkid, Handler handler, String uid) {
		addTY(JsonParams.getTYActivityDetailParam(mContext, mkid, uid), id, handler);
	}

	// ------------------------------------------------------------------ client session, push, report, increments

	public void getCreateTYSession(int id, Handler handler) {
		// Creates the client session through the TY queue; the remaining calls in this group use
		// add.
		addTY(JsonParams.getTYSessionParam(mContext), id, handler);
	}

	public void getFeedbackLog(boolean selfUpdate, long serverVersionCode, int id, Handler handler) {
		add(JsonParams.getFeedBackLogParams(mContext, selfUpdate, serverVersionCode), id, handler);
	}

	public void getPushTasks(int id, Handler handler) {
		// The body is whatever getDumbParams builds; no argument but the context goes into it.
		add(JsonParams.getDumbParams(mContext), id, handler);
	}

	public void getTask(int taskType, int taskId, int notifyId, boolean withPackages, int id, Handler handler) {
		// All four task arguments go into the body, and withPackages is forwarded as a flag.
		add(JsonParams.getTaskParams(mContext, taskType, taskId, notifyId, withPackages), id, handler);
	}

	public void sendReport(String packageName, String version, String signature, String phoneType, String reason,
			String description, String contact, String apkStatus, int id, Handler handler) {
		// All eight report fields are forwarded in order; none are checked or trimmed here.
		add(JsonParams.getReport(mContext, packageName, version, signature, phoneType, reason, description, contact,
				apkStatus), id, handler);
	}

	/** data is the raw string of the incremental-update protocol, sent as one form field. */
	public void sendIUMessages(String data, int type, int id, Handler handler) {
		// Unlike every other call, the form field is named "data" and the body is not wrapped by
		// json().
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("data", data));
		mHttpManager.addIURequest(pairs, type, id, handler);
	}
}
