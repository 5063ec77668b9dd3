/*
 * Activity that runs OAuth sign-in through the browser. onCreate builds a client from the
 * TwitterSettings extra, gets a request token on a background task and opens its authorization
 * URL. The browser's redirect to callback_url arrives in onNewIntent. There the oauth_verifier
 * query parameter is exchanged for an access token on a second task, and the token is stored
 * through TwitterUtils before the activity finishes. onNewIntent uses the mRequestToken saved by
 * the first step in this activity instance. onRestart finishes the activity, showing a failure
 * toast if no new intent has come.
 */
package jp.garrerix.twit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterOauth extends Activity {

    private TwitterSettings twitconst;
    private Twitter mTwitter;
    /**
     * Set on the first background task and read by the task in onNewIntent.
     */
    private RequestToken mRequestToken;
    /**
     * Tells onRestart whether onNewIntent has run.
     */
    private boolean intentflag = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        twitconst = (TwitterSettings) getIntent().getSerializableExtra("TwitterSettings");
        if (twitconst == null) {
            // Without settings there is nothing to authorize.
            finish();
        } else {
            mTwitter = TwitterUtils.getTwitterInstance(TwitterOauth.this, twitconst);
            startAuthorize();
        }
    }

    /**
     * PIN認証要求(AsyncTask Class)
     */
    private void startAuthorize() {

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String url = null;
                try {
                    mRequestToken = mTwitter.getOAuthRequestToken(twitconst.callback_url);
                    url = mRequestToken.getAuthorizationURL();
                } catch (TwitterException e) {
                    e.printStackTrace();
                    // 認証要求失敗
                }
                return url;
            }
            @Override
            protected void onPostExecute(String url) {
                // A null URL means the request token failed, so the activity shows a toast and
                // closes.
                if (url != null) {
                    // 認証要求成功
                    // 認証ページを開く
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } else {
                    // 認証要求失敗
                    showToast("リクエストの取得に失敗しました。");
                    finish();
                }
            }
        };
        task.execute();
    }

    /*
     * PIN認証要求
     */
    private void startAuthorize2() {
        // Same steps as startAuthorize, but on the calling thread, and the activity stays open on
        // failure.
        try {
            mRequestToken = mTwitter.getOAuthRequestToken(twitconst.callback_url);

            // 認証ページを開く
            String url = mRequestToken.getAuthorizationURL();
            if (url != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        } catch (TwitterException e) {
            e.printStackTrace();
            showToast("リクエストの取得に失敗しました。");
        }
    }

    /*
     * PIN認証成功
     */
    private void successOAuth(final AccessToken accessToken) {
        TwitterUtils.storeAccessToken(TwitterOauth.this, accessToken);
    }

    /*
     * ブラウザからアプリにもどってきたとき
     */
    @Override
    public void onNewIntent(final Intent intent) {

        // Set even for intents that are not the callback.
        intentflag = true;

        // 認証後
        if (intent == null
                || intent.getData() == null
                || !intent.getData().toString().startsWith(twitconst.callback_url)) {
            return;
        }

        // A missing verifier makes the task return null, which ends in the failure toast.
        String verifier = intent.getData().getQueryParameter("oauth_verifier");

        AsyncTask<String, Void, AccessToken> task
            = new AsyncTask<String, Void, AccessToken>() {

            @Override
            protected AccessToken doInBackground(String... params) {
                AccessToken accessToken = null;
                if (params[0] != null) {
                    try {
                        accessToken = mTwitter.getOAuthAccessToken( mRequestToken, params[0]);
                    } catch (TwitterException e) {
                        e.printStackTrace();
                    }
                }
                return accessToken;
            }

            @Override
            protected void onPostExecute(AccessToken accessToken) {
                if (accessToken != null) {
                    // 認証成功(認証データを保存)
                    successOAuth(accessToken);
                } else {
                    // 認証失敗
                    showToast("認証失敗に失敗しました。");
                }
                // Finishes whether or not a token was obtained.
                finish();
            }
        };
        task.execute(verifier);
    }

    private void showToast(final String text) {
        Toast.makeText(TwitterOauth.this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The activity always finishes on restart; the toast appears only if onNewIntent has not
        // run.
        if (!intentflag) {
            showToast("認証に失敗しました。");
        }
        finish();
    }

}
