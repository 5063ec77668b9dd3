package jp.garrerix.twit;

import android.content.Context;
import android.content.SharedPreferences;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Builds the Twitter client and keeps the access token and user info in SharedPreferences.
 */
public class TwitterUtils {
	private static final String KEY_SCREEN_NAME = "screen_name";
	private static final String KEY_NAME = "name";
	private static final String KEY_PROFILE_IMAGE_URL = "profile_image_url";

	/** The settings of the last client built: their keys name the preferences the other calls use. */
	private static TwitterSettings settings;

	/**
	 * A new client on each call, with the stored token if there is one. The twitter4j.* system
	 * properties (read here by ConfigurationBuilder) say where the API is.
	 */
	public static Twitter getTwitterInstance(Context context, TwitterSettings settings) {
		// Every other method reads the preference keys from these settings, so this must run first
		// in the process.
		TwitterUtils.settings = settings;
		ConfigurationBuilder cb = new ConfigurationBuilder();
		cb.setOAuthConsumerKey(settings.consumer_key);
		cb.setOAuthConsumerSecret(settings.consumer_secret);
		// A token is only used when both parts are stored; otherwise the client has just the
		// consumer key.
		AccessToken token = loadAccessToken(context);
		if (token != null) {
			cb.setOAuthAccessToken(token.getToken());
			cb.setOAuthAccessTokenSecret(token.getTokenSecret());
		}
		return new TwitterFactory(cb.build()).getInstance();
	}

	public static void storeAccessToken(Context context, AccessToken accessToken) {
		// apply() writes in the background. A read right after still sees the new values through
		// the same SharedPreferences.
		prefs(context).edit()
			.putString(settings.sub_key_oauth_token, accessToken.getToken())
			.putString(settings.sub_key_oauth_token_secret, accessToken.getTokenSecret())
			.apply();
	}

	public static boolean hasAccessToken(Context context) {
		return loadAccessToken(context) != null;
	}

	public static void setAccessToken(Context context, Twitter twitter) {
		twitter.setOAuthAccessToken(loadAccessToken(context));
	}

	public static void deleteAccessToken(Context context) {
		prefs(context).edit()
			.remove(settings.sub_key_oauth_token)
			.remove(settings.sub_key_oauth_token_secret)
			.apply();
	}

	/** [0] screen name, [1] name, [2] profile image URL; null where not stored. */
	public static String[] getUserInfo(Context context) {
		SharedPreferences p = prefs(context);
		return new String[] { p.getString(KEY_SCREEN_NAME, null), p.getString(KEY_NAME, null),
				p.getString(KEY_PROFILE_IMAGE_URL, null) };
	}

	public static void putUserInfo(Context context, String[] userinfo) {
		prefs(context).edit()
			.putString(KEY_SCREEN_NAME, userinfo[0])
			.putString(KEY_NAME, userinfo[1])
			.putString(KEY_PROFILE_IMAGE_URL, userinfo[2])
			.apply();
	}

	public static void deleteUserInfo(Context context) {
		prefs(context).edit()
			.remove(KEY_SCREEN_NAME)
			.remove(KEY_NAME)
			.remove(KEY_PROFILE_IMAGE_URL)
			.apply();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(settings.pref_key, Context.MODE_PRIVATE);
	}

	private static AccessToken loadAccessToken(Context context) {
		SharedPreferences p = prefs(context);
		String token = p.getString(settings.sub_key_oauth_token, null);
		String secret = p.getString(settings.sub_key_oauth_token_secret, null);
		// A token with one part missing counts as no token at all.
		return (token == null || secret == null) ? null : new AccessToken(token, secret);
	}
}
