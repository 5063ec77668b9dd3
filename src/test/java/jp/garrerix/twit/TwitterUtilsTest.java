package jp.garrerix.twit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import twitter4j.Twitter;
import twitter4j.auth.AccessToken;

@RunWith(RobolectricTestRunner.class)
public class TwitterUtilsTest {
	@Test
	public void keepsTheTokenAndUserInfoInThePreferencesTheSettingsName() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		TwitterSettings s = new TwitterSettings();
		s.consumer_key = "key";
		s.consumer_secret = "secret";
		s.pref_key = "tw";
		s.sub_key_oauth_token = "tok";
		s.sub_key_oauth_token_secret = "sec";
		// Without a token the client holds none, so TwitterOauth can ask it for a request token.
		Twitter before = TwitterUtils.getTwitterInstance(c, s);
		assertFalse(TwitterUtils.hasAccessToken(c));
		assertThrows(IllegalStateException.class, before::getOAuthAccessToken);

		TwitterUtils.storeAccessToken(c, new AccessToken("1-t", "s"));
		assertTrue(TwitterUtils.hasAccessToken(c));
		assertEquals("1-t", c.getSharedPreferences("tw", 0).getString("tok", null));
		assertEquals("s", c.getSharedPreferences("tw", 0).getString("sec", null));
		Twitter after = TwitterUtils.getTwitterInstance(c, s);
		assertNotSame(after, TwitterUtils.getTwitterInstance(c, s));
		assertEquals("s", after.getOAuthAccessToken().getTokenSecret());
		TwitterUtils.setAccessToken(c, before);
		assertEquals("1-t", before.getOAuthAccessToken().getToken());
		TwitterUtils.deleteAccessToken(c);
		assertFalse(TwitterUtils.hasAccessToken(c));

		assertArrayEquals(new String[3], TwitterUtils.getUserInfo(c));
		String[] user = { "sn", "名前", "icon-url" };
		TwitterUtils.putUserInfo(c, user);
		assertArrayEquals(user, TwitterUtils.getUserInfo(c));
		TwitterUtils.deleteUserInfo(c);
		assertArrayEquals(new String[3], TwitterUtils.getUserInfo(c));

		TwitterUtils.getTwitterInstance(c, new TwitterSettings());	// settings missing: no throw
	}
}
