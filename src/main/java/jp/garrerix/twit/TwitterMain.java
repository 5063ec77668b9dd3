/*
 * Reads the Twitter app settings from an XML resource into TwitterSettings, and builds a twitter4j
 * client from them through TwitterUtils. It then handles sign-in, sign-out, posting and user
 * lookup for the app. Sign-in is handed to the TwitterOauth activity, which gets the settings as a
 * serialized Intent extra. The other calls check the stored access token through TwitterUtils.
 * tweet posts on the calling thread through TwitterMurmurs and returns 0, -2 when there is no
 * stored token, or the twitter4j error code.
 */
package jp.garrerix.twit;

import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.widget.Toast;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public class TwitterMain {

    private Context context;
    /**
     * Filled by the constructor and handed whole to TwitterOauth.
     */
    private TwitterSettings twitconst;
    private Twitter mTwitter;
    private User user;

    /**
     * resid is an XML resource id; each recognised element's text goes into the field of the same
     * name, unknown tags are skipped, and a repeated tag overwrites.
     */
    public TwitterMain(Context c, int resid) {
        context = c;
        twitconst = new TwitterSettings();

        XmlResourceParser twitparser = context.getResources().getXml(resid);
        try {
            int eventType = twitparser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (twitparser.getName().equals("consumer_key")) {
                        // nextText reads the element text and leaves the parser on its end tag.
                        twitconst.consumer_key = twitparser.nextText();
                    } else if (twitparser.getName().equals("consumer_secret")) {
                        twitconst.consumer_secret = twitparser.nextText();
                    } else if (twitparser.getName().equals("callback_url")) {
                        twitconst.callback_url = twitparser.nextText();
                    } else if (twitparser.getName().equals("param_oauth_token")) {
                        twitconst.param_oauth_token = twitparser.nextText();
                    } else if (twitparser.getName().equals("param_oauth_verifier")) {
                        twitconst.param_oauth_verifier = twitparser.nextText();
                    } else if (twitparser.getName().equals("pref_key")) {
                        twitconst.pref_key = twitparser.nextText();
                    } else if (twitparser.getName().equals("sub_key_oauth_token")) {
                        twitconst.sub_key_oauth_token = twitparser.nextText();
                    } else if (twitparser.getName().equals("sub_key_oauth_token_secret")) {
                        twitconst.sub_key_oauth_token_secret = twitparser.nextText();
                    } else if (twitparser.getName().equals("hash_tag")) {
                        twitconst.hash_tag = twitparser.nextText();
                    }
                }
                eventType = twitparser.next();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        twitparser.close();
        mTwitter = TwitterUtils.getTwitterInstance(context, twitconst);
    }

    /*
     * OAuth認証
     * ACCESSTOKENが無ければOAuth認証画面表示
     */
    public boolean twitOauth() {
        // Starts the sign-in activity only when no token is stored, and returns true in every
        // case, so the result does not report sign-in success.
        if (!twitOauthCheck()) {
            Intent intent = new Intent(context, TwitterOauth.class);
            intent.putExtra("TwitterSettings", twitconst);
            context.startActivity(intent);
        }
        return true;
    }

    /*
     * ACCESSTOKENがあるかどうかチェック
     */
    public boolean twitOauthCheck() {
        return TwitterUtils.hasAccessToken(context);
    }

    /*
     * 保存済み ユーザー情報＆ACCESSTOKEN 削除
     */
    public void twitOauthDelete() {
        TwitterUtils.deleteAccessToken(context);
        TwitterUtils.deleteUserInfo(context);
        showToast("ログアウトしました。");
    }

    /*
     * テキスト投稿
     * 画像パスが指定されていれば画像も添付する
     */
    public int tweet(String murmurs, String pngpath) {
        // The constructor stores mTwitter in a static field that the static tweet2 methods read,
        // so this has to happen before they are called.
        TwitterMurmurs twitTweet = new TwitterMurmurs(mTwitter);
        if (twitOauthCheck()) {
            // Post
            if (pngpath.length() > 0) {
                return twitTweet.tweet2(murmurs, pngpath);
            } else {
                return twitTweet.tweet2(murmurs);
            }
        }
        return -2;
    }

    /*
     * ユーザー情報取得またはTwitterより取得
     * return[0]=twitterID[1]=ユーザー名[2]=ProfileImageURL
     */
    public String[] getUserInfo() {
        try {
            String[] userinfo = new String[3];

            // The stored array must hold at least three entries.
            String[] userinfo_stored = TwitterUtils.getUserInfo(context);
            userinfo[0] = userinfo_stored[0];
            userinfo[1] = userinfo_stored[1];
            userinfo[2] = userinfo_stored[2];

            // TwitterからユーザID、ユーザ名、プロフィール画像URL取得
            if (userinfo[1] == null || userinfo[2] == null) {
                userinfo[0] = mTwitter.getScreenName();
                user = mTwitter.showUser(userinfo[0]);
                userinfo[1] = user.getName();
                userinfo[2] = user.getProfileImageURL();
                TwitterUtils.putUserInfo(context, userinfo);
            }
            return userinfo;
        } catch (IllegalStateException e) {
            // アクセストークンが設定されていない場合。
            e.printStackTrace();
        } catch (TwitterException e) {
            e.printStackTrace();
        }
        // Null when no token is set or the Twitter call fails.
        return null;
    }

    private void showToast(final String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /*
     * TwitterユーザID取得
     */
    public boolean twitUserCheck() {
        try {
            // Any non-null screen name counts as signed in; a missing token raises
            // IllegalStateException and gives false without logging.
            String username = mTwitter.getScreenName();
            if (username != null) {
                return true;
            }
        } catch (IllegalStateException e) {
            // アクセストークンが設定されていない場合。
        } catch (TwitterException e) {
            e.printStackTrace();
        }
        return false;
    }

    /*
     * 保存済みACCESSTOKENをTwitterインスタンスに設定
     */
    public void twitTokenSet() {
        TwitterUtils.setAccessToken(context, mTwitter);
    }

}
