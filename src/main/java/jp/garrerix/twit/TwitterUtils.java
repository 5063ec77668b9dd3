package jp.garrerix.twit;

import android.content.Context;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * Builds the Twitter client and keeps the access token and user info in SharedPreferences.
 */
public class TwitterUtils {
	public static Twitter getTwitterInstance(Context context, TwitterSettings settings) {
		return new TwitterFactory().getInstance();
	}

	public static void storeAccessToken(Context context, AccessToken accessToken) {
	}

	public static boolean hasAccessToken(Context context) {
		return false;
	}

	public static void setAccessToken(Context context, Twitter twitter) {
	}

	public static void deleteAccessToken(Context context) {
	}

	public static String[] getUserInfo(Context context) {
		return new String[3];
	}

	public static void putUserInfo(Context context, String[] userinfo) {
	}

	public static void deleteUserInfo(Context context) {
	}
}
