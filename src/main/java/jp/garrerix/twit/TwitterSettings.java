/*
 * Serializable holder for the Twitter settings that TwitterMain reads from XML and passes to
 * TwitterOauth as an Intent extra.
 */
package jp.garrerix.twit;

import java.io.Serializable;

public class TwitterSettings implements Serializable {
	private static final long serialVersionUID = 8866642157636034909L;

	String consumer_key;
	String consumer_secret;
	String callback_url;
	String param_oauth_token;
	String param_oauth_verifier;

	// アクセストークン保存用キー
	String pref_key;
	String sub_key_oauth_token;
	String sub_key_oauth_token_secret;
	String hash_tag;
}
