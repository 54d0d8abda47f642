package com.pelverix.android.http;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import bolts.Task;
import de.greenrobot.event.EventBus;
import com.pelverix.android.account.AccountManager;
import com.pelverix.android.common.DeviceAndAppInfo;
import com.pelverix.android.common.NPAdObjectType;
import com.pelverix.android.common.SdkConfig;
import com.pelverix.android.common.SecurePreferences;
import com.pelverix.android.common.util.DateFormatter;
import com.pelverix.android.events.WebServiceProviderReadyEvent;
import com.pelverix.android.gamestream.FetchTrigger;
import com.pelverix.android.gamestream.StreamWindow;
import com.pelverix.android.leaderboard.LeaderboardManager;
import com.pelverix.android.open.NPLog;

import java.io.File;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * An engine to handle necessary communication with the Nextpeer backend.
 */
public final class WebServiceProvider {
	
	/**
	 * Receives the complete JSON request body once the advertising ID lookup has finished. It is
	 * only called when that body could be built.
	 */
	static interface RequestBodyHandler {
		public void handle(JSONObject body);
	}

	/**
	 * Set once by init and never replaced afterwards. Until then getInstance returns null.
	 */
	private static WebServiceProvider instance = null;
	/**
	 * Replaced in the constructor by the real permission check. When false, every request fails
	 * before any network work is done.
	 */
	private boolean hasInternetPermission = true; // Assume true
	/**
	 * When false, the connectivity check is skipped and a connection is assumed.
	 */
	private final boolean hasNetworkStatePermission;
	/**
	 * Static body sections built in the constructor: "device", "sdk", "app" and "ads". Request
	 * bodies start from a copy of this map and its sections, so these four keys are always present
	 * and callers use get on them without a null check.
	 */
	final Map<String, Map<String, Object>> params = new HashMap<String, Map<String, Object>>();
	/**
	 * One Volley queue serves the whole provider, and every request from this class is added to
	 * it.
	 */
	private final RequestQueue requestQueue;
	private ConnectivityManager connectivityManager = null;
	private final Context context;
	
	// Timeout of 15 seconds
	private static int CONNECT_TIMEOUT_MS = 15 * 1000;
	
	// Longer timeout of 20 seconds
	private static int LONG_TIMEOUT_MS = 20 * 1000;

	/**
	 * http.keepAlive as it was before the provider's first request. Every request turns keep-alive
	 * off and puts this value back when it ends, so overlapping requests do not restore a value
	 * that another request had set.
	 */
	private static final String KEEP_ALIVE = System.getProperty("http.keepAlive", "true");
		
	/**
	 * Initialize the WebServiceProvider instance.
	 */
	public static void init(final Context context) {
		// A second call is ignored even with a different context, so the first context stays in
		// use.
		if (instance != null) {
			// Already initialized, nothing to do here.
			return;
		}
		
		// Initialize the instance
		instance = new WebServiceProvider(context);
		
		// Announced from the UI thread once the current work there is done, so the services
		// created right after this call are subscribed when it arrives.
		Task.call(new Callable<Object>() {
			@Override
			public Object call() {
				EventBus.getDefault().post(new WebServiceProviderReadyEvent());
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}
	
	/**
	 * Get the single instance of the WebServiceProvider class.
	 * Method returns null if not initialized by the developer yet.
	 */
	public static WebServiceProvider getInstance() {
		// This only warns. Callers still receive null and have to check for it.
		if (instance == null) {
			NPLog.warnToConsoleInAnyCase("Tried to access " + WebServiceProvider.class.getSimpleName() + " without initialize it first");
		}
		return instance;
	}
	
	/**
	 * @return The static request params.
	 */
	public final Map<String, Map<String, Object>> getRequestParams() {
		// Copy the top-level params map before adding the session info.
		final Map<String, Map<String, Object>> paramsCopy = new HashMap<String, Map<String, Object>>(params);
		// A "session" entry is added only to the copy, and only when the account has credentials.
		// The inner "device" map is the same object in both, so the device ID put there is also
		// visible in params.
		addSessionInfo(paramsCopy);
		return paramsCopy;
	}
	
	/**
	 * Construct the provider instance with an application context. 
	 */
	@SuppressWarnings("unchecked")
	private WebServiceProvider(final Context context) {
		// We check the internet permission and network state permission
		hasInternetPermission = PackageManager.PERMISSION_GRANTED ==  context.getPackageManager().checkPermission(android.Manifest.permission.INTERNET, context.getPackageName());
		// Only queried by hasActiveNetwork, and only when the network state permission is granted.
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Keep context
		this.context = context;
		
		// Create the request queue
		requestQueue = Volley.newRequestQueue(this.context);
		
		// Checked once, at construction. A permission granted later is not picked up.
		hasNetworkStatePermission = PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(android.Manifest.permission.ACCESS_NETWORK_STATE, context.getPackageName());
		
		// Create static maps
		final DeviceAndAppInfo deviceInfo = DeviceAndAppInfo.getInstance();
		// Each section is created even if nothing is put into it later, and is then sent as an
		// empty object.
		params.put("device", new HashMap<String, Object>());
		params.put("sdk", new HashMap<String, Object>());
		params.put("app", new HashMap<String, Object>());
		params.put("ads", new HashMap<String, Object>());
		
		// Populate static params
		params.get("device").put("platform", DeviceAndAppInfo.getDevicePlatform());
		
		// Optional fields from here on are left out, rather than sent empty, when the value is
		// null or "".
		final String languageCode = deviceInfo.getLanguage();
		if (!TextUtils.isEmpty(languageCode)) {
			params.get("device").put("locale", String.valueOf(languageCode));
		}
		params.get("sdk").put("build", deviceInfo.getPlatformId());
		params.get("sdk").put("sdkType", DeviceAndAppInfo.getModernFlag());
		params.get("sdk").put("pluginType", deviceInfo.getPluginType());
		
		// Stays null if hashing fails. In that case "apiToken" is left out of the "app" section.
		String apiToken = null;
		try {
			// Create random nonce
			final String nonce = UUID.randomUUID().toString();
			// Sign it with the API key 
			final StringBuilder authBuilder = new StringBuilder(nonce);
			// The token is "<nonce>/<hex of SHA-1(apiKey + nonce)>". A UUID string has 36
			// characters and SHA-1 gives 20 bytes, which is 40 hex characters, so the token is 36
			// + 1 + 40 = 77 characters long.
			final String stringToHash = deviceInfo.getApiKey() + nonce;
			
	        // An unknown algorithm or charset throws, and both cases end in the catch below.
	        final MessageDigest digester = MessageDigest.getInstance("SHA-1");
	        digester.reset();
	        // Set the string we want to hash
			digester.update(stringToHash.getBytes("UTF-8"));
			
			// For SHA-1 this is always 20 bytes.
			final byte[] sha1Bytes = digester.digest();			
			authBuilder.append("/").append(toHexString(sha1Bytes));
			apiToken = authBuilder.toString();
		} catch (Exception e) {
			// Construction continues without the token, and the remaining sections are still
			// filled.
			NPLog.e("ailed to encrypt api key");
		}
		
		if (!TextUtils.isEmpty(apiToken)) {
			params.get("app").put("apiToken", apiToken);
		}

		final String version = deviceInfo.getAppVersion();
		if (!TextUtils.isEmpty(version)) {
			params.get("app").put("version", version);
		}
		
		final String packageName = deviceInfo.getPackageName();
		if (!TextUtils.isEmpty(packageName)) {
			params.get("app").put("identifier", packageName);
		}

		final String store = deviceInfo.getInstallerPackage();
		if (!TextUtils.isEmpty(store)) {
			params.get("app").put("store", store);
		}
		
		// The "ads" values are fixed at construction. The advertising ID is added per request in
		// RequestBodyBuilder.
		final String carrierName = deviceInfo.getNetworkOperatorName();
		if (!TextUtils.isEmpty(carrierName)) {
			params.get("ads").put("carrierName", carrierName);
		}
		
		final String countryCode = deviceInfo.getMcc();
		if (!TextUtils.isEmpty(countryCode)) {
			params.get("ads").put("mobileCountryCode", countryCode);
		}
		
		final String networkCode = deviceInfo.getMnc();
		if (!TextUtils.isEmpty(networkCode)) {
			params.get("ads").put("mobileNetworkCode", networkCode);
		}
	}

	/**
	 * 'Device:awake' service in the Nextpeer backend.
	 * 
	 * @param callback
	 *            The callback for the operation.
	 */
	public final void sendDeviceAwake(final ResponseCallback callback) {
		// Text fields are only sent when non-empty. The screen values and the API level are always
		// sent.
		final Map<String, Object> arguments = new HashMap<String, Object>();
		final DeviceAndAppInfo deviceInfo = DeviceAndAppInfo.getInstance();
		
		final String model = deviceInfo.getModel();
		if (!TextUtils.isEmpty(model)) {
			arguments.put("model", model);
		}
		
		final String manufacturer = deviceInfo.getManufacturer();
		if (!TextUtils.isEmpty(manufacturer)) {
			arguments.put("manufacturer", manufacturer);
		}
		
		arguments.put("pixelDensity", deviceInfo.getScreenDensity());
		arguments.put("pixelWidth", deviceInfo.getScreenWidth());
		arguments.put("pixelHeight", deviceInfo.getScreenHeight());
		
		final String osVersion = deviceInfo.getOsRelease();
		if (!TextUtils.isEmpty(osVersion)) {
			arguments.put("osVersion", osVersion);
		}
		
		final String macAddress = deviceInfo.getWifiMacAddress();
		if (!TextUtils.isEmpty(macAddress)) {
			arguments.put("macAddress", macAddress);
		}
		
		arguments.put("androidApiLevel", SdkConfig.API_LEVEL);
		
		final String androidId = deviceInfo.getAndroidId();
		if (!TextUtils.isEmpty(androidId)) {
			arguments.put("androidId", androidId);
		}
		
		final String serialId = deviceInfo.getSerialNumber();
		if (!TextUtils.isEmpty(serialId)) {
			arguments.put("serialId", serialId);
		}
		
		final String simNumber = deviceInfo.getSimSerialNumber();
		if (!TextUtils.isEmpty(simNumber)) {
			arguments.put("simNumber", simNumber);
		}

		// Every endpoint URL is the API base from SdkConfig followed by a relative path, so the
		// base has to end with a path separator.
		final String requestUrl = SdkConfig.getApiUrl() + "device/awake";
		sendRequest(requestUrl, arguments, callback);
	}
	
	/**
	 * 'User:register' service in the Nextpeer backend.
	 * 
	 * @param callback
	 *            The callback for the operation.
	 */
	public final void registerUser(final ResponseCallback callback) {
		final String requestUrl = SdkConfig.getApiUrl() + "user/register";
		// A null argument map means the body has no "arguments" key at all, only the static
		// sections and the session.
		sendRequest(requestUrl, null, callback);
	}
	
	/**
	 * 'User:settings' service in the Nextpeer backend.
	 * 
	 * @param callback
	 *            The callback for the operation.
	 */
	public final CancellableRequest getUserSettings(final ResponseCallback callback) {
		// Callers can use the returned handle to cancel; methods returning void give no way to
		// cancel.
		final String requestUrl = SdkConfig.getApiUrl() + "user/settings";
		return sendRequest(requestUrl, null, callback);
	}
	
	/**
	 * 'User:search' service in the Nextpeer backend.
	 *
	 * @param query
	 *            The applicable query to perform (partial string to match).
	 * @param callback
	 *            The callback for the operation.
	 */
	public final CancellableRequest searchUsers(final String query, final ResponseCallback callback) {
		final Map<String, Object> arguments = new HashMap<String, Object>();
		// The query is put even when null or empty; nothing here checks it.
		arguments.put("query", query);
		final String requestUrl = SdkConfig.getApiUrl() + "user/search";
		return sendRequest(requestUrl, arguments, callback);
	}
	
	/**
	 * 'User:flag' service in the Nextpeer backend.
	 *
	 * @param userId
	 *            The applicable user to action on.
	 * @param reason
	 *            The reason why the user is flagged/unflagged.
	 * @param callback
	 *            The callback for the operation.
	 */
	public final void flagUser(final String userId, final int reason, final ResponseCallback callback) {
		final Map<String, Object> arguments = new HashMap<String, Object>();
		arguments.put("flagUserId", userId);
		arguments.put("flagReason", reason);
		final String requestUrl = SdkConfig.getApiUrl() + "user/flag";
		sendRequest(requestUrl, arguments, callback);
	}
	
	/**
	 * 'Multiplayer:connect' service in the Nextpeer backend.
	 *
	 * @param tournamentId
	 *            The applicable tournament to connect to.
	 * @param callback
	 *            The callback for the operation.
	 */
	public final CancellableRequest connectToTournament(final Integer tournamentId, final ResponseCallback callback) {
		// Fails without any network check. The failure still reaches the callback through
		// notifyFailure, the same path as a network error.
		if (null == tournamentId) {
            final Exception e = new Exception("Could not connect to room - missing arguments");
            NPLog.e(e.getMessage());
            final CancellableRequest request = new CancellableRequest(callback);
            notifyFailure(request, e, null);
            return request;
		}

		final Map<String, Object> arguments = new HashMap<String, Object>();
		arguments.put("tournamentId", tournamentId);
		final String requestUrl = SdkConfig.getApiUrl() + "multiplayer/connect";
		return sendRequest(requestUrl, arguments, callback);
	}
	
	/**
	 * 'Multiplayer:connect' service in the Nextpeer backend.
	 *
	 * @param matchId
	 *            The applicable match for the tournament to connect to.
	 * @param tournamentId
	 *            The applicable tournament of the match to connect to.
	 * @param callback
	 *            The callback for the operation.
	 */
	public final CancellableRequest connectToMatch(final Integer matchId, final Integer tournamentId, final ResponseCallback callback) {
		// If either ID is missing, this fails the same way as connectToTournament, before any
		// network check.
		if ((null == matchId) || (null == tournamentId)) {
			final Exception e = new Exception("Could not connect to match - missing arguments");
            NPLog.e(e.getMessage());
            final CancellableRequest request = new CancellableRequest(callback);
            notifyFailure(request, e, null);
            return request;
		}
		
		final Map<String, Object> arguments = new HashMap<String, Object>();
		arguments.put("matchId", matchId);
		arguments.put("tournamentId", tournamentId);
		// Same endpoint as connectToTournament. Only the added "matchId" differs.
		final String requestUrl = SdkConfig.getApiUrl() + "multiplayer/connect";
		return sendRequest(requestUrl, arguments, callback);
	}
	
	/**
	 * 'User:list-avatars' service in the Nextpeer backend.
	 *
	 * @param callback
	 *            The callback for the operation.
	 */
	public final void listAvatars(final ResponseCallback callback) {
		final String requestUrl = SdkConfig.getApiUrl() + "user/list-avatars";
		sendRequest(requestUrl, null, callback);
	}
	
	/**
	 * 'User:update' service in the Nextpeer backend.
	 * 
	 * @param name
	 *            The name of the user.
	 * @param motto
	 *            The motto for the user.
	 * @param dob
	 *            The date of birth of the user.
	 * @param gender
	 *            The gender of the user.
	 * @param cityCode
	 *            The city code of the user.
	 * @param countryCode
	 *            The country code of the user.
     * @param avatarFile
     *          The avatar file.
	 * @param nextpeerAvatarId
	 * 			  The next peer avatar id.
	 * @param callback
     *            The callback for the operation.
	 */
	public final void updateProfile(final String name, final String motto, final Date dob, final int gender, final String cityCode, final String countryCode, final File avatarFile, final String nextpeerAvatarId, final ResponseCallback callback) {
		// name, motto and countryCode are put as given, even when null. Only birthday and
		// nextpeerAvatarId are left out when missing.
		final Map<String, Object> arguments = new HashMap<String, Object>();
		arguments.put("name", name);
		arguments.put("motto", motto);
				
		// Add date of birth if applicable
		if (dob != null) {
			// The string form of the date comes from DateFormatter.
			arguments.put("birthday", DateFormatter.format(dob));
		}
		arguments.put("gender", gender);
		if (TextUtils.isEmpty(cityCode)) {
			// The city is always sent, empty if unknown
			arguments.put("city", "");
		} else {
			arguments.put("city", cityCode);
		}
		arguments.put("countryCode", countryCode);
		if (!TextUtils.isEmpty(nextpeerAvatarId)) {
			arguments.put("nextpeerAvatarId", nextpeerAvatarId);
		}
		final String requestUrl = SdkConfig.getApiUrl() + "user/update";
		// With an avatar, the arguments go through the file request under form field
		// "customAvatar" and get the longer timeout. Without one, a plain JSON request is sent.
		if (null != avatarFile) {
            sendFileRequest(requestUrl, avatarFile, "customAvatar", arguments, callback);
        } else {
            sendRequest(requestUrl, arguments, callback);
        }
	}
	
	/**
	 * 'User:me' service in the Nextpeer backend.
	 *
	 * @param callback
	 *            The callback for the operation.
	 */
	public final CancellableRequest getCurrentUser(final ResponseCallback callback) {
		final String requestUrl = SdkConfig.getApiUrl() + "user/me";
		return sendRequest(requestUrl, null, callback);
	}
	
	/**
	 * 'User:query' service in the Nextpeer backend.
	 * 
	 * @param userId
	 *            The is of the user to fetch details for.
	 * @param callback
	 *            The callback for the operation.
	 */
	public final void queryUser(final String userId, final ResponseCallback callback) {
		final Map<String, Object> arguments = new HashMap<String, Object>();
		arguments.put("queryUserId", userId);
		final String requestUrl = SdkConfig.getApiUrl() + "user/query";
		sendRequest(requestUrl, arguments, callback);
	}
	
	/**
	 * 'Stream:fetch' service in the Nextpeer backend.
	 *
	 * @param fetchTrigger
	 *            How the fetch should be triggered.
     * @param streamWindow
     *          The window the feed is occurring from.
	 * @param position
	 *            The last post identifier from which fetch is triggered, if applicable.
	 * @param callback
	 *            The callback for the operation.
	 */
	public final void fetchStream(final FetchTrigger fetchTrigger, final StreamWindow streamWindow, final String position, final ResponseCallback callback) {
		final Map<String, Object> arguments = new HashMap<String, Object>();
		// fetchTrigger and streamWindow must not be null, because their codes are read without a
		// check.
		arguments.put("fetchMode", fetchTrigger.getCode());
        arguments.put("section", streamWindow.getCode());
		// An empty position is left out rather than sent as an empty string.
		if (!TextUtils.isEmpty(position)) {
			arguments.put("position", position);
		}
		final String requestUrl = SdkConfig.getApiUrl() + "stream/fetch";
		sendRequest(requestUrl, arguments, callback);
	}
	
	/**
	 * 'Stream:me' service in the Nextpeer backend.
	 *
     * @param fetchTrigger
     *            How the fetch should be triggered.
     * @param streamWindow
     *          The window the feed is occurring from.
	 * @param position
	 *            The last post identifier from which fetch is triggered, if applicable.
	 * @param callback
	 *            The callback for the operation.
	 */
	public final void fetchMyStream(final FetchTrigger fetchTrigger, final StreamWindow streamWindow, final String position, final ResponseCallback callback) {
		final Map<String, Object> arguments = new HashMap<String, Object>();
		arguments.put("fetchMode", fetchTrigger.getCode()); 
        arguments.put("section", streamWindow.getCode());
		if (!TextUtils.isEmpty(position)) {
			arguments.put("position", position);
		}
		final String requestUrl = SdkConfig.getApiUrl() + "stream/me";
		sendRequest(requestUrl, arguments, callback);
	}
	
	/**
	 * 'Stream:user' service in the Nextpeer backend.
	 *
	 * @param userId
	 *            The user for which to fetch the posts for.
	 * @param fetchTrigger
	 *            How the fetch should be triggered.
     * @param streamWindow
     *          THe window the feed is occurring from.
	 * @param position
	 *            The last post identifier from which fetch is triggered, if applicable.
	 * @param callback
	 *            The callback for the operation.
	 */
	public final void fetchUserStream(final String userId, final FetchTrigger fetchTrigger, final StreamWindow streamWindow, final String position, final ResponseCallback callback) {
		final Map<String, Object> arguments = new HashMap<String, Object>();
		arguments.put("queryUserId", userId);
		arguments.put("fetchMode", fetchTrigger.getCode());
        arguments.put("section", streamWindow.getCode());
		if (!TextUtils.isEmpty(position)) {
			arguments.put("position", position);
		}
		final String requestUrl = SdkConfig.getApiUrl() + "stream/user";
		sendRequest(requestUrl, arguments, callback);
	}
	
	/**
	 * 'Stream:post/add' service in the Nextpeer backend.
	 *
	 * @param text
	 *            The text to be posted when onto the stream.
	 * @param screenshotFile
	 * 			  The screenshot file optionally appended to the post.
	 * @param callback
	 *            The callback for the operation.
	 */
	public final void addStreamPost(final String text, final File screenshotFile, final ResponseCallback callback) {
		Map<String, Object> arguments = null;
		// Without text the map stays null, so the body has no "arguments" key.
		if (!TextUtils.isEmpty(text)) {
			arguments = new HashMap<String, Object>();
			arguments.put("text", text);
		}
		final String requestUrl = SdkConfig.getApiUrl() + "stream/post/add";
		// The screenshot goes under form field "screenshot" and gets the longer file timeout.
		if (null != screenshotFile) {
			sendFileRequest(requestUrl, screenshotFile, "screenshot", arguments, callback);
		} else {
			sendRequest(requestUrl, arguments, callback);
		}
	}
	
	/**
	 * 'Stream:post/like' service in the Nextpeer backend.
	 *
	 * @param postId
	 *            The post to like/unlike.
	 * @param isLiked
	 * 			  Whether to like (true) or unlike (false) the post.
	 * @param callback
	 *            The callback for the operation.
	 */
	public final void likeStreamPost(final String postId, final boolean isLiked, final ResponseCallback callback) {
		final Map<String, Object> arguments = new HashMap<String, Object>();
		// Sent as 1 or 0, not as a JSON boolean.
		arguments.put("isLiked", isLiked ? 1 : 0);
		arguments.put("postId", postId);
		final String requestUrl = SdkConfig.getApiUrl() + "stream/post/like";
		sendRequest(requestUrl, arguments, callback);
	}
	
	/**
	 * 'Ads:get-install-details' service in the Nextpeer backend.
	 *
	 * @param objectType
	 *            The object type applicable to the ad.
	 * @param objectId
	 *            The object ID applicable to the ad.
	 * @param callback
	 *            The callback for the operation.
	 */
	public final void getAdInstallDetails(final NPAdObjectType objectType, final String objectId, final ResponseCallback callback) {
		final Map<String, Object> arguments = new HashMap<String, Object>();
		// objectType must not be null.
		arguments.put("objectType", objectType.getCode());
		arguments.put("objectId", objectId);
		final String requestUrl = SdkConfig.getApiUrl() + "ads/get-install-details";
		sendRequest(requestUrl, arguments, callback);
	}
	
	/**
	 * 'Buddy:add' service in the Nextpeer backend.
	 *
	 * @param buddyUserId
	 *            The ID of the user to add as a buddy.
	 * @param callback
	 *            The callback for the operation.
	 */
	public final void addBuddy(final String buddyUserId, final ResponseCallback callback) {		
		final Map<String, Object> arguments = new HashMap<String, Object>();
		// With an empty ID the request still goes out, carrying an empty "arguments" object.
		if (!TextUtils.isEmpty(buddyUserId)) {
			arguments.put("buddyUserId", buddyUserId);
		}
		final String requestUrl = SdkConfig.getApiUrl() + "buddy/add";
		sendRequest(requestUrl, arguments, callback);
	}
	
	/**
	 * 'Buddy:approve' service in the Nextpeer backend.
	 *
	 * @param buddyUserId
	 *            The ID of the user to approve as a buddy.
	 * @param callback
	 *            The callback for the operation.
	 */
	public final void approveBuddy(final String buddyUserId, final ResponseCallback callback) {
		final Map<String, Object> arguments = new HashMap<String, Object>();
		if (!TextUtils.isEmpty(buddyUserId)) {
			arguments.put("buddyUserId", buddyUserId);
		}
		final String requestUrl = SdkConfig.getApiUrl() + "buddy/approve";
		sendRequest(requestUrl, arguments, callback);
	}
	
	/**
	 * 'Buddy:remove' service in the Nextpeer backend.
	 *
	 * @param buddyUserId
	 *            The ID of the user to remove as a buddy.
	 * @param callback
	 *            The callback for the operation.
	 */
	public final void removeBuddy(final String buddyUserId, final ResponseCallback callback) {
		final Map<String, Object> arguments = new HashMap<String, Object>();
		if (!TextUtils.isEmpty(buddyUserId)) {
			arguments.put("buddyUserId", buddyUserId);
		}
		final String requestUrl = SdkConfig.getApiUrl() + "buddy/remove";
		sendRequest(requestUrl, arguments, callback);
	}
	
	/**
	 * 'Buddy:list-buddies' service in the Nextpeer backend.
	 *
	 * @param callback
	 *            The callback for the operation.
	 */
	public final void listBuddies(final ResponseCallback callback) {		
		final String requestUrl = SdkConfig.getApiUrl() + "buddy/list-buddies";
		sendRequest(requestUrl, null, callback);
	}
	
	/**
	 * 'Buddy:list-buddies-user' service in the Nextpeer backend.
	 *
	 * @param userId
	 *            The ID of the user to list buddies for.
	 * @param callback
	 *            The callback for the operation.
	 */
	public final void listUserBuddies(final String userId, final ResponseCallback callback) {
		final Map<String, Object> arguments = new HashMap<String, Object>();
		if (!TextUtils.isEmpty(userId)) {
			arguments.put("queryUserId", userId);
		}
		final String requestUrl = SdkConfig.getApiUrl() + "buddy/list-buddies-user";
		sendRequest(requestUrl, arguments, callback);
	}
	
	/**
	 * 'Buddy:list-incoming-requests' service in the Nextpeer backend.
	 *
	 * @param callback
	 *            The callback for the operation.
	 */
	public final void listIncomingBuddyRequests(final ResponseCallback callback) {		
		final String requestUrl = SdkConfig.getApiUrl() + "buddy/list-incoming-requests";
		sendRequest(requestUrl, null, callback);
	}
	
	/**
	 * 'Buddy:list-sent-requests' service in the Nextpeer backend.
	 *
	 * @param callback
	 *            The callback for the operation.
	 */
	public final void listSentBuddyRequests(final ResponseCallback callback) {		
		final String requestUrl = SdkConfig.getApiUrl() + "buddy/list-sent-requests";
		sendRequest(requestUrl, null, callback);
	}
	
	/**
	 * 'Signin' service in the Nextpeer backend.
	 *
	 * @param email
	 *            The email to be associated with the registration.
	 * @param password
	 *            The password to be associated with the registration.
	 * @param callback
	 *            The callback for the operation.
	 */
	public final void signIn(final String email, final String password, final ResponseCallback callback) {
		final Map<String, Object> arguments = new HashMap<String, Object>();
		arguments.put("email", email);
		arguments.put("password", password);
		final String requestUrl = SdkConfig.getApiUrl() + "login/signin";
		sendRequest(requestUrl, arguments, callback);
	}
	
	/**
	 * 'Signup' service in the Nextpeer backend.
	 *
	 * @param email
	 *            The email to be associated with the registration.
	 * @param password
	 *            The password to be associated with the registration.
	 * @param callback
	 *            The callback for the operation.
	 */
	public final void signUp(final String email, final String password, final ResponseCallback callback) {
		final Map<String, Object> arguments = new HashMap<String, Object>();
		arguments.put("email", email);
		arguments.put("password", password);
		final String requestUrl = SdkConfig.getApiUrl() + "login/signup";
		sendRequest(requestUrl, arguments, callback);
	}
	
	/**
	 * 'Signout' service in the Nextpeer backend.
	 *
	 * @param callback
	 *            The callback for the operation.
	 */
	public final void signOut(final ResponseCallback callback) {
		final String requestUrl = SdkConfig.getApiUrl() + "login/signout";
		sendRequest(requestUrl, null, callback);
	}
	
	/**
	 * `Reset Password' service in the Nextpeer backend.
	 *
	 * @param email
	 *            The email to initiate the reset procedure for.
	 * @param callback
	 *            The callback for the operation.
	 */
	public final void resetPassword(final String email, final ResponseCallback callback) {
		final Map<String, Object> arguments = new HashMap<String, Object>();
		arguments.put("email", email);
		final String requestUrl = SdkConfig.getApiUrl() + "login/reset";
		sendRequest(requestUrl, arguments, callback);
	}
	
	/**
	 * 'Get Client Strings' service in the Nextpeer backend.
	 * 
	 * @param cacheTime
	 *            The cache time of the strings on the device.
     * @param language
     *          The language the strings are queried for.
	 * @param callback
	 *            The callback for the operation.
	 */
	public final void getClientStrings(final String cacheTime, final String language, final ResponseCallback callback) {
		NPLog.d("getClientStrings. cacheTime: " + cacheTime + ", language: " + language);
		
		final Map<String, Object> arguments = new HashMap<String, Object>();
		arguments.put("cacheTime", cacheTime);
		arguments.put("lang", language);
		final String requestUrl = SdkConfig.getApiUrl() + "misc/get-client-strings";
		sendRequest(requestUrl, arguments, callback);
	}
	
	/**
	 * 'Get Cities' service in the Nextpeer backend.
	 * 
	 * @param countryCode
	 *            The country code to fetch cities for.
     * @param cityPrefix
     *          The prefix of the city to fetch for.
	 * @param callback
	 *            The callback for the operation.
	 */
	public final void getCities(final String countryCode, final String cityPrefix, final ResponseCallback callback) {
		final Map<String, Object> arguments = new HashMap<String, Object>();
		arguments.put("countryCode", countryCode);
		arguments.put("cityPrefix", cityPrefix);
		final String requestUrl = SdkConfig.getApiUrl() + "misc/get-city";
		sendRequest(requestUrl, arguments, callback);
	}
	
	/**
	 * 'Leaderboard:fetch' service in the Nextpeer backend.
	 *
	 * @param tournamentId
	 *            The tournament ID to fetch information for.
     * @param timeRange
     *          The time range the leaderboard occurs.
	 * @param window
     *          The window range the leaderboard occurs.
     * @param limit
     *          The max limit for leaderboard returned.
     * @param callback
	 *            The callback for the operation.
	 */
	public final CancellableRequest fetchLeaderboard(final int tournamentId, final LeaderboardManager.Period timeRange, final LeaderboardManager.Range window, final int limit, final ResponseCallback callback) {		
		final Map<String, Object> arguments = new HashMap<String, Object>();
		arguments.put("tournamentId", tournamentId);
		arguments.put("timeRange", timeRange.getValue());
		arguments.put("section", window.getValue());
		arguments.put("amount", limit);
		final String requestUrl = SdkConfig.getApiUrl() + "leaderboard/fetch";
		return sendRequest(requestUrl, arguments, callback);
	}
	
	/**
	 * 'Match:create' service in the Nextpeer backend.
	 *
	 * @param invitees
	 *            The user IDs of users to invite to the match.
     * @param tournamentId
     *          The tournament ID for the match.
	 * @param callback
	 *            The callback for the operation.
	 */
	public final void createMatch(final List<String> invitees, final int tournamentId, final ResponseCallback callback) {
		final Map<String, Object> arguments = new HashMap<String, Object>();
		// The list is serialized as a JSON array inside "arguments".
		arguments.put("invitees", invitees);
		arguments.put("tournamentId", tournamentId);
		final String requestUrl = SdkConfig.getApiUrl() + "match/create";
		sendRequest(requestUrl, arguments, callback);
	}
	
	/**
	 * 'Match:random' service in the Nextpeer backend.
	 *
	 * @param tournamentId
	 *            The tournament ID for the match.
	 * @param callback
	 *            The callback for the operation.
	 */
	public final void requestRandomMatch(final int tournamentId, final ResponseCallback callback) {
		final Map<String, Object> arguments = new HashMap<String, Object>();
		arguments.put("tournamentId", tournamentId);
		final String requestUrl = SdkConfig.getApiUrl() + "match/random";
		sendRequest(requestUrl, arguments, callback);
	}
	
	/**
	 * 'Match:archive' service in the Nextpeer backend.
	 * 
	 * @param matchId
	 *            The match id to archive.
	 * @param callback
	 *            The callback for the operation.
	 */
	public final void archiveMatch(final int matchId, final ResponseCallback callback) {
		final Map<String, Object> arguments = new HashMap<String, Object>();
		arguments.put("matchId", matchId);
		final String requestUrl = SdkConfig.getApiUrl() + "match/archive";
		sendRequest(requestUrl, arguments, callback);
	}
	
	/**
	 * 'Match:fetch' service in the Nextpeer backend.
	 * 
	 * @param callback
	 *            The callback for the operation.
	 */
	public final void fetchMatches(final ResponseCallback callback) {
		final String requestUrl = SdkConfig.getApiUrl() + "match/fetch";
		sendRequest(requestUrl, null, callback);
	}
	
	/**
	 * 'Log:failed-screenshot' service in the Nextpeer backend.
	 *
	 * @param openGLVersion
	 *            The vendor OpenGL version information.
	 * @param openGLVendor
	 *            The vendor for the OpenGL information.
	 * @param openGLRenderer
	 *            The renderer of the OpenGL information.
     * @param openGLExtensions
     *          The extensions for the OpenGL information.
     *  @param errorMessage
     *          The error message(s) that occurred to warrant the log.
	 * @param callback
	 *            The callback for the operation.
	 */
	public final void logFailedScreenshot(final String openGLVersion, final String openGLVendor, final String openGLRenderer, final String openGLExtensions, final String errorMessage, final ResponseCallback callback) {
		final Map<String, Object> arguments = new HashMap<String, Object>();
		
		final DeviceAndAppInfo deviceInfo = DeviceAndAppInfo.getInstance();
		
		// Unlike sendDeviceAwake, a missing model or OS version is sent as "[UNKNOWN]" instead of
		// being left out.
		final String model = deviceInfo.getModel();
		if (TextUtils.isEmpty(model)) {
			arguments.put("model", "[UNKNOWN]");
		} else {
			arguments.put("model", model);
		}
		
		final String osVersion = deviceInfo.getOsRelease();
		if (TextUtils.isEmpty(osVersion)) {
			arguments.put("osVersion", "[UNKNOWN]");
		} else {
			arguments.put("osVersion", osVersion);
		}
		
		arguments.put("pixelDensity", deviceInfo.getScreenDensity());
		arguments.put("pixelWidth", deviceInfo.getScreenWidth());
		arguments.put("pixelHeight",deviceInfo.getScreenHeight());	
		arguments.put("androidApiLevel", SdkConfig.API_LEVEL);
		// The OpenGL strings and errorMessage are put as given, including null.
		arguments.put("openGLVersion", openGLVersion);
		arguments.put("openGLVendor", openGLVendor);
		arguments.put("openGLRenderer", openGLRenderer);
		arguments.put("openGLExtensions", openGLExtensions);
		arguments.put("errorMessage", errorMessage);
		final String requestUrl = SdkConfig.getApiUrl() + "log/failed-screenshot";
		sendRequest(requestUrl, arguments, callback);
	}

	/**
	 * 'Log:launch-nextpeer' service in the Nextpeer backend.
	 *
	 * @param callback
	 *            The callback for the operation.
	 */
	public final void logLaunch(final ResponseCallback callback) {
		final String requestUrl = SdkConfig.getApiUrl() + "log/launch-nextpeer";
		final Map<String, Object> arguments = new HashMap<String, Object>();
		arguments.put("screen", "0");
		sendRequest(requestUrl, arguments, callback);
	}
	
	/**
	 * Send an actual web service request to a given URL with given parameters.
	 * 
	 * @param url
	 *            The URL for the request.
	 * @param params
	 *            The params, if any, for the request. Null for none.
	 * @param callback
	 *            The callback for the request.
	 */
	private CancellableRequest sendRequest(final String url, final Map<String, Object> params, final ResponseCallback callback) {
		// Requirement failures and network errors are both reported through notifyFailure, so the
		// callback receives them in the same way.
		final CancellableRequest request = new CancellableRequest(callback);
		
		final Exception exception = checkRequirements();
		if (null == exception) {
			// Sending only starts after the advertising ID lookup completes. Until then the
			// returned handle has no HTTP request attached.
			sendJsonRequest(params, new RequestBodyHandler() {
				@Override
				public void handle(final JSONObject result) {
					// Checked here because the handle was already returned to the caller before
					// the ID lookup finished, and it may have been cancelled in between.
					if (!request.isCancelled()) {
						NPLog.i("NPWebServiceProvider - sending request to url: " + url);
						
						// Disable keep-alive for the request; the value from before the provider's
						// requests is restored once it completes
						// http.keepAlive is a process-wide system property. It affects every HTTP
						// connection until the success or error listener restores it.
						System.setProperty("http.keepAlive", "false");					
						
						final JsonObjectRequest httpRequest = new JsonObjectRequest(url, result, 
								new JsonSuccessListener(WebServiceProvider.this, url, request, KEEP_ALIVE), new Response.ErrorListener() {
							@Override
							public void onErrorResponse(final VolleyError result) {
								if (result != null) {
									final NetworkResponse networkResponse = result.networkResponse;
									NPLog.e("NPWebServiceProvider - failed - error code " + ((null == networkResponse) ? "Unknown" : networkResponse.statusCode) + " with error: " + result.toString());
									notifyFailure(request, result, networkResponse);
								} else {
									final Exception e = new Exception("Http request failed - No specific error");
									NPLog.e(e.getMessage());
									notifyFailure(request, e, null);
								}
								
								// Restored only after the failure callback has been scheduled.
								System.setProperty("http.keepAlive", KEEP_ALIVE);
							}	
						});
						// We want shorter timeout here
						httpRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(CONNECT_TIMEOUT_MS, 1, 1.0f));
						
						// Added to the queue first, then linked to the handle that was returned to
						// the caller.
						requestQueue.add(httpRequest);
						request.setRequest(httpRequest);
					}
				}
			});
		} else {			
			NPLog.e(exception.getMessage());
			notifyFailure(request, exception, null);
		}
		
		return request;
	}
	
	/**
	 * Performs a request with file inclusion.
	 * 
	 * @param url
	 *            The URL for the request.
	 * @param file
	 *            The file for the request.
	 * @param params
	 *            The params, if any, for the request. Null for none.
	 * @param callback
	 *            The callback for the request.
	 */
	private CancellableRequest sendFileRequest(final String url, final File file, final String fileFormName, final Map<String, Object> params, final ResponseCallback callback) {
		// Same flow as sendRequest. The differences are the multipart body built from the file and
		// form name, and the longer timeout.
		final CancellableRequest request = new CancellableRequest(callback);
		
		final Exception exception = checkRequirements();
		if (null == exception) {
			sendJsonRequest(params, new RequestBodyHandler() {
				@Override
				public void handle(final JSONObject result) {
					if (!request.isCancelled()) {
						NPLog.i("NPWebServiceProvider - sending request to url: " + url);
						
						// Disable keep-alive for the request; the value from before the provider's
						// requests is restored once it completes
						System.setProperty("http.keepAlive", "false");
						
						// The full JSON body is handed over as a string, along with the file and
						// its form field name.
						final MultipartRequest httpRequest = 
								new MultipartRequest(url, 
										file, 
										fileFormName, 
										result.toString(), 
										new FileSuccessListener(WebServiceProvider.this, url, request, KEEP_ALIVE), 
										new Response.ErrorListener() {
											@Override
											public void onErrorResponse(VolleyError result) {
												if (result != null) {
													final NetworkResponse networkResponse = result.networkResponse;
													NPLog.e("NPWebServiceProvider - failed - error code " + ((null == networkResponse) ? "Unknown" : networkResponse.statusCode) + " with error: " + result.toString());
													notifyFailure(request, result, networkResponse);
												} else {
													final Exception e = new Exception("Http request failed - No specific error");
													NPLog.e(e.getMessage());
													notifyFailure(request, e, null);
												}	
												
												System.setProperty("http.keepAlive", KEEP_ALIVE);
											}
								});
						// More timeout for file requests
						httpRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(LONG_TIMEOUT_MS, 1, 1.0f));
						
						requestQueue.add(httpRequest);
						request.setRequest(httpRequest);
					}
				}
			});
		} else {			
			NPLog.e(exception.getMessage());
			notifyFailure(request, exception, null);
		}
		
		return request;
	}
	
	/**
	 * Check various requirements to perform request.
	 * Returns an exception with details that needs to be fixed before a request can be performed.
	 * 
	 * @return An exception with details that needs to be fixed before a request can be performed. Null if nothing is required.
	 */
	private Exception checkRequirements() {				
		// Checks run in order, so a missing INTERNET permission is reported ahead of a missing
		// connection.
		Exception exception = null;
		
		// Check if the vendor added INTERNET permission to the manifest file
		if (!hasInternetPermission) {
			exception = new Exception("Nextpeer requires internet connection. Your AndroidManifest.xml file should include '" + android.Manifest.permission.INTERNET + "' permission");
			return exception;
		}
		
		// Check if there is an active network
		// Do it only if the permission was granted to us
		if (!hasActiveNetwork()) {
			exception = new Exception("Nextpeer requires internet connection. It seems that there is no active connection available.");
			return exception;
		}
		
		return null;
	}
		
	/**
	 * Return a boolean value to indicate if we have an active connection
	 * @return boolean 
	 */
	private boolean hasActiveNetwork() {
		if (!hasNetworkStatePermission) {
			// Without the permission the network state can't be checked - assume a connection
			return true;
		}
		// If the lookup throws, the request still goes out.
		try {
			// A null array throws inside the try and is therefore treated as connected.
			NetworkInfo[] infos = connectivityManager.getAllNetworkInfo();
			// One connected network is enough.
			for (NetworkInfo info : infos) {
				if (info.isConnected()) return true;
			}
			
			// Reached only when every reported network is disconnected, which includes an empty
			// array.
			return false;
		} catch (Exception e) {
			NPLog.e("Failed to check the network state upon web request with an error: " + e);
		}
		// Just in case this call fails - we'll still perform the request
		return true;
	}
	
	/**
     * Notifies that a failure has occurred.
     * 
     * @param request
     *            The request that has failed.
     * @param throwable
     *            An error, if any occurred.
     * @param networkResponse
     *            Network response, if available. If unavailable, 'throwable' can give details.
     */
	private void notifyFailure(final CancellableRequest request, final Throwable throwable, final NetworkResponse networkResponse) {
		// Populate an error message & code, if any
		String errorMessage = null;
		// Message and error code stay null unless the response body parses as a JSON object; the
		// status code is kept whatever the body.
		Integer errorCode = null;
		Integer statusCode = null;
		
		if ((networkResponse != null) && (networkResponse.data != null)) {
			statusCode = networkResponse.statusCode;
			try {
				// Decoded with the platform default charset.
				final String json = new String(networkResponse.data);				
				final JSONTokener tokenizer = new JSONTokener(json);
				final JSONObject result = new JSONObject(tokenizer);
				
				if (!result.isNull("message")) {
					errorMessage = result.getString("message");
				}

				if (!result.isNull("errorCode")) {
					// A non-integer "errorCode" throws here, while any message read above is kept.
					errorCode = result.getInt("errorCode");
				}
			} catch (Exception e) {
				// No error message to report for the failure
			}
		}
		
		// Notify failure through the task runner
		final FailureCallable failureCallable = new FailureCallable(WebServiceProvider.this, request, statusCode, throwable, errorMessage, errorCode);
		// The callback runs on the result executor, not on the thread that detected the failure.
		Task.call(failureCallable, Task.UI_THREAD_EXECUTOR);
	}
	
	/**
	 * Performs a generic JSON request. Callback is invoked with JSON response, or exception if response is a failure.
	 * 
	 * @param params
	 *            The arguments for the webservice.
	 */
	private void sendJsonRequest(final Map<String, Object> params, final RequestBodyHandler handler) {
		// The advertising ID is looked up for every request. RequestBodyBuilder builds and
		// hands off the body once the ID arrives.
		AdvertisingIdProvider.fetchAdvertisingId(context, new RequestBodyBuilder(this, params, handler));
	}
	
	/**
	 * Adds session info to query params.
	 * 
	 * @param queryParams
	 *            The query params to add session info to.
	 */
	static void addSessionInfo(final Map<String, Map<String, Object>> queryParams) {		
		// Called from getRequestParams and for every request body, so these values are read fresh
		// each time.
		final String deviceId = SecurePreferences.getInstance().getStoredDeviceId();
		if (!TextUtils.isEmpty(deviceId)) {
			// queryParams must already contain a "device" map, which copies of the static params
			// always do.
			queryParams.get("device").put("deviceId", deviceId);
		}
		
		final AccountManager accountManager = AccountManager.getInstance();
		// Without credentials no "session" key is added. With credentials it is added even if both
		// values below are empty.
		if (accountManager.hasCredentials()) {
			// Add session information
			queryParams.put("session", new HashMap<String, Object>());
			
			final String userId = SecurePreferences.getInstance().getUserId();
			if (!TextUtils.isEmpty(userId)) {
				queryParams.get("session").put("userId", userId);
			}
			
			final String sessionToken = SecurePreferences.getInstance().getSessionToken();
			if (!TextUtils.isEmpty(sessionToken)) {
				queryParams.get("session").put("sessionToken", sessionToken);
			}
		}
	}
	
	/**
	 * Convert a byte array to string representation of a hex value.
	 * 
	 * @param bytes
	 *            The bytes to convert.
	 * @return A string representation of a hex value of the bytes.
	 */
	private static String toHexString(final byte[] bytes) {
		final StringBuilder hexStringBuilder = new StringBuilder();
		for (final byte b : bytes) {
			// %02x formats a byte by its unsigned value, so -1 becomes "ff" and 10 becomes "0a";
			// each byte always gives two characters.
			hexStringBuilder.append(String.format("%02x", b));
		}
		return hexStringBuilder.toString();
	}
}
