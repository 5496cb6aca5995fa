/*
 * Holds process-wide static state for the signed-in user: the session token and the chosen team
 * id, both persisted in SharedPreferences, plus a cached team-info response with at most one
 * listener. init must run before anything touches preferences. load requests team info, groups its
 * items by category and forwards onSTART, then onOK or onFAIL, then onEND to the registered
 * TeamInfoHandler, while registerHandler replays the cached result to a listener that arrives
 * late. A generation counter, bumped whenever startMain or endMain resets the cache, makes answers
 * to older requests be ignored. Helpers format dates in the team's own offset.
 */
package com.talvevik.beep;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.talvevik.beep.model.BarcodeResp;
import com.talvevik.beep.model.Item;
import com.talvevik.beep.model.TeamInfoResp;
import com.talvevik.beep.ui.AddItemActivity;
import com.talvevik.beep.ui.LoginActivity;
import com.talvevik.beep.ui.MainActivity;
import com.talvevik.beep.ui.TeamActivity;
import com.talvevik.beep.util.Util;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.kakao.sdk.user.UserApiClient;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.profile.Attribute;
import com.yandex.metrica.profile.UserProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

public class GlobalData {
	public static final String TAG = GlobalData.class.getName();
	/**
	 * Ways of entering an expiry date; getExpInputMethod returns one of these and
	 * saveExpInputMethod stores it.
	 */
	public static final int EXP_INPUT_TEXT = 0;
	public static final int EXP_INPUT_CALENDAR = 1;
	public static final int EXP_INPUT_SPINNER = 2;

	private static final String SESSION = "session";
	private static final String LAST_TEAM_ID = "lastTeamId";
	private static final String EXP_INPUT_METHOD = "expInputMethod";

	/**
	 * Callbacks come in the order onSTART, then onOK or onFAIL, then onEND, both from a live load
	 * and from the replay in registerHandler.
	 */
	public interface TeamInfoHandler {
		void onSTART();
		void onOK(TeamInfoResp resp, HashMap<Integer, List<Item>> itemsByGroup);
		void onFAIL(String msg, String errorCode);
		void onEND();
	}

	/**
	 * Null means no team is chosen; saveLastTeamId needs it non-null because putInt unboxes it.
	 */
	public static Integer teamId;

	/**
	 * True from the start of load until that request's onFINISH, or until initHandler resets it.
	 */
	private static boolean isLoading = false;
	private static int loadGeneration = 0;
	/**
	 * A successful load clears errorMsg and a failed one clears resp, so after a load at most one
	 * of them holds a value.
	 */
	private static TeamInfoResp resp = null;
	private static HashMap<Integer, List<Item>> itemsByGroup = null;
	public static String session = null;
	private static String errorMsg = null;
	private static String errorCode = null;
	private static boolean loginRequired = false;
	private static SharedPreferences sharedPrefs = null;
	private static TeamInfoHandler handler = null;

	/**
	 * Must run before any other preference access, because sharedPrefs starts as null.
	 */
	public static void init(Context context) {
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		teamId = getLastTeamId();
		session = getSession();
	}

	/**
	 * Stores the new team id, resets the cache so the previous team's data is not replayed, and
	 * opens MainActivity; CLEAR_TOP finishes activities above an existing MainActivity and
	 * NEW_TASK lets a non-activity context start it.
	 */
	public static void startMain(Context context, Integer teamId) {
		GlobalData.teamId = teamId;
		saveLastTeamId();
		initHandler();

		Intent intent = new Intent(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * The cache and handler are dropped. An in-flight load is not cancelled, but its answer is
	 * ignored.
	 */
	public static void endMain() {
		teamId = null;
		removeLastTeamId();
		initHandler();
	}

	/**
	 * Deletes the stored session, forgets the team and cache, signs out of each login provider's
	 * SDK and opens LoginActivity on a cleared stack.
	 */
	public static void newLogin(Context context) {
		removeSession();
		endMain();

		// kakao, fb 로그인 취소
		LoginManager.getInstance().logOut();
		// Any logout error is ignored; the lambda returns null only to satisfy the callback's
		// function type.
		UserApiClient.getInstance().logout(error -> {
			return null;
		});

		// google 로그인 취소
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
				GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(Config.googleServerClientID).build();
		GoogleSignInClient mGoogleSignInClient =
				GoogleSignIn.getClient(context, gso);
		mGoogleSignInClient.signOut();

		Intent intent = new Intent(context, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void saveLastTeamId() {
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt(LAST_TEAM_ID, teamId);
		editor.apply();
	}

	public static void removeLastTeamId() {
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.remove(LAST_TEAM_ID);
		editor.apply();
	}

	public static Integer getLastTeamId() {
		// -1 marks a missing entry, so this returns null when no team was saved.
		int teamId = sharedPrefs.getInt(LAST_TEAM_ID, -1);
		if (teamId == -1) {
			return null;
		}
		return teamId;
	}

	public static String getSession() {
		return sharedPrefs.getString(SESSION, null);
	}

	public static void saveSession(String session) {
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString(SESSION, session);
		editor.apply();
		GlobalData.session = session;
	}

	public static void removeSession() {
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.remove(SESSION);
		editor.apply();
	}

	/**
	 * A stored choice wins; without one, language "ko" gives EXP_INPUT_TEXT (0) and e.g. "en"
	 * gives EXP_INPUT_SPINNER (2).
	 */
	public static int getExpInputMethod() {
		String locale = Locale.getDefault().getLanguage();
		int defaultVal = EXP_INPUT_SPINNER;
		if (locale.startsWith("ko")) {
			// 한글일경우 기본 택스트
			defaultVal = EXP_INPUT_TEXT;
		}
		return sharedPrefs.getInt(EXP_INPUT_METHOD, defaultVal);
	}

	public static void saveExpInputMethod(int method) {
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt(EXP_INPUT_METHOD, method);
		editor.apply();
	}

	/**
	 * Forgets the response, any error and the listener, and clears the loading flag. A load still in
	 * flight belongs to the old generation, and its answer is ignored.
	 */
	private static void initHandler() {
		// Bumping the generation turns any request still in flight into a stale one.
		loadGeneration++;
		isLoading = false;
		resp = null;
		itemsByGroup = null;
		errorMsg = null;
		errorCode = null;
		handler = null;
		loginRequired = false;
	}

	/**
	 * A screen registering after a load finished still receives that result through the replay
	 * below.
	 */
	public static void registerHandler(TeamInfoHandler newHandler) {
		handler = newHandler;
		if (isLoading) {
			Log.d(TAG, "registerHandler loading=true " + newHandler);

			handler.onSTART();
		} else if (resp == null && errorMsg == null) {
			Log.d(TAG, "registerHandler loading=false, initial"
					+ newHandler);

			// 한번도 열린적 없는 상태
		} else {
			Log.d(TAG, "registerHandler loading=false" + newHandler);

			handler.onSTART();
			if (resp != null) {
				handler.onOK(resp, itemsByGroup);
			} else if (errorMsg != null) {
				handler.onFAIL(errorMsg, errorCode);
			}
			handler.onEND();
		}
	}

	/**
	 * Clears only when the given listener is the current one, so an older screen unregistering
	 * late cannot drop a newer screen's listener.
	 */
	public static void unregisterHandler(TeamInfoHandler target) {
		Log.d(TAG, "unregisterHandler");

		if (handler == target) {
			handler = null;
		}
	}

	/**
	 * Starts a request only when none is running and no response is cached; after a failure resp
	 * is null, so this retries.
	 */
	public static void ensureLoad() {
		if (isLoading || resp != null) return;
		load();
	}

	public static void load() {
		// A second call while a request runs starts nothing; its result reaches the current
		// listener anyway.
		if (isLoading) return;
		Log.d(TAG, "load start");

		isLoading = true;
		if (handler != null) {
			handler.onSTART();
		}
		// Captured so each callback can tell whether initHandler ran after this request started.
		final int generation = loadGeneration;
		API.service.teamInfo(teamId).enqueue(new API.APICallback<TeamInfoResp>() {
			@Override
			public void onOK(TeamInfoResp newResp) {
				if (generation != loadGeneration) return;
				Log.d(TAG, "load onOK "  + handler);

				resp = newResp;
				errorMsg = null;
				errorCode = null;

				// Every category gets a list, empty if it has no items; an item whose category_id
				// matches no category stays in resp.items but in no list. E.g. categories 1 and 2
				// with items in categories 1 and 7 give {1:[item], 2:[]}.
				itemsByGroup = new HashMap<>();
				for (TeamInfoResp.Category cat : resp.categories) {
					itemsByGroup.put(cat.id, new ArrayList<>());
				}

				for (Item item : resp.items) {
					List<Item> items = itemsByGroup.get(item.category_id);
					if (items != null) {
						items.add(item);
					}
				}

				if (handler != null) {
					handler.onOK(resp, itemsByGroup);
				}

				if (resp != null) {
					// Reports the user id, user name and team id, where present, as custom
					// attributes of the Yandex Metrica user profile.
					UserProfile.Builder profileBuilder = UserProfile.newBuilder();
					if (resp.user != null) {
						profileBuilder.apply(Attribute.customNumber("user_id")
								.withValue(resp.user.id));
						profileBuilder.apply(Attribute.customString("user_name")
								.withValue(resp.user.name));
					}
					if (resp.team != null) {
						profileBuilder.apply(Attribute.customNumber("team_id")
								.withValue(resp.team.id));
					}

					YandexMetrica.reportUserProfile(profileBuilder.build());
				}
			}

			@Override
			public void onFAIL(String message, String errCode) {
				if (generation != loadGeneration) return;
				Log.d(TAG, "load onFAIL "  + handler);

				resp = null;
				errorMsg = message;
				errorCode = errCode;

				if (handler != null) {
					handler.onFAIL(message, errorCode);
				}
			}

			@Override
			public void onFINISH() {
				if (generation != loadGeneration) return;
				Log.d(TAG, "load onFINISH "  + handler);

				// For a live request isLoading is cleared only here; for a stale one initHandler
				// already cleared it.
				isLoading = false;
				if (handler != null) {
					handler.onEND();
				}
			}
		});
	}

	/**
	 * Only login-required and no-access-team lead anywhere; null and other codes do nothing.
	 */
	public static void handleErrorCode(Context context, String errorCode) {
		if (errorCode != null) {
			if (errorCode.equals("login-required")) {
				newLogin(context);
			} else if (errorCode.equals("no-access-team")) {
				context.startActivity(new Intent(context, TeamActivity.class));
			}
		}
	}

	/**
	 * Linear scan of the cached items; null when the id is null, nothing is loaded or no item
	 * matches.
	 */
	public static Item getItem(Integer id) {
		if (id == null) return null;
		if (resp == null) return null;

		for (Item item : resp.items) {
			if (id.equals(item.id)) {
				return item;
			}
		}
		return null;
	}

	public static TeamInfoResp.Member getMember(Integer id) {
		if (id == null) return null;
		if (resp == null) return null;

		for (TeamInfoResp.Member member : resp.members) {
			if (id.equals(member.id)) {
				return member;
			}
		}
		return null;
	}

	public static List<Item> getItems() {
		if (resp != null) {
			return resp.items;
		} else {
			return null;
		}
	}

	public static List<TeamInfoResp.Category> getCategories() {
		if (resp != null) {
			return resp.categories;
		} else {
			return null;
		}
	}

	/**
	 * Position within the cached category list, or -1 when nothing is loaded or no id matches,
	 * including a null catId.
	 */
	public static int getCategoryIndex(Integer catId) {
		if (resp == null) return -1;

		for (int i = 0; i < resp.categories.size(); i++) {
			if (resp.categories.get(i).id.equals(catId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * tz_offset is in seconds: e.g. 32400 becomes 32,400,000 ms, a fixed +09:00 zone. Without team
	 * data the device zone is used.
	 */
	public static DateTimeZone getTimeZone() {
		if (resp != null && resp.team != null) {
			return DateTimeZone.forOffsetMillis(resp.team.tz_offset * 1000);
		} else {
			return DateTimeZone.getDefault();
		}
	}

	public static String formatMediumDate(DateTime d) {
		return DateTimeFormat.mediumDate().withZone(getTimeZone()).print(d);
	}

	public static String formatMediumDateTime(DateTime d) {
		return DateTimeFormat.mediumDateTime().withZone(getTimeZone()).print(d);
	}

	/**
	 * abs is applied after the truncating divisions so negative offsets keep the right magnitude:
	 * -12600 s gives -12,600,000 ms, hours -3 → "03", minutes 210 % 60 = 30, so "GMT-03:30". Empty
	 * string without team data.
	 */
	public static String getTimeZoneDisplayName() {
		if (resp != null && resp.team != null) {
			int tzOffsetMillis = resp.team.tz_offset * 1000;
			String hour = String.format("%02d", Math.abs(tzOffsetMillis / (60 * 60 * 1000)));
			String min = String.format("%02d", Math.abs(tzOffsetMillis / (60 * 1000)) % 60);
			String sign = tzOffsetMillis >= 0 ? "+" : "-";
			return "GMT" + sign + hour + ":" + min;
		} else {
			return "";
		}
	}

	/**
	 * Looks the barcode up in the current team under a loading dialog, then opens AddItemActivity
	 * for a result under requestCode with the barcode, category and the first match's name and
	 * photo; a failure only shows the message as a toast, and onFINISH dismisses the dialog.
	 */
	public static void loadBarcodeAndAdd(Activity activity,
			String barcode, Integer currentCategoryId,
			int requestCode)
	{
		final Dialog loadingDialog = Util.createLoadingDialog(activity,
				activity.getString(R.string.loading));
		loadingDialog.show();
		API.service.findBarcode(teamId, barcode).enqueue(new API.APICallback<BarcodeResp>() {
			@Override
			public void onOK(BarcodeResp resp) {
				String itemName = null;
				String photoUrl = null;
				// With no match, name and photo stay null and only the barcode and category are
				// passed on.
				if (resp.items.size() > 0) {
					BarcodeResp.BarcodeItem item = resp.items.get(0);
					itemName = item.name;
					photoUrl = item.photo_url;
				}

				Intent intent = new Intent(activity, AddItemActivity.class);
				intent.putExtra("barcode", barcode);
				intent.putExtra("category-id", currentCategoryId);
				intent.putExtra("name", itemName);
				intent.putExtra("photo-url", photoUrl);
				activity.startActivityForResult(intent, requestCode);
			}

			@Override
			public void onFAIL(String message, String errorCode) {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFINISH() {
				Util.dismissDialog(activity, loadingDialog);
			}
		});
	}
}
