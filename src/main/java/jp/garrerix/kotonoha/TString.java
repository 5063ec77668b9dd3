/*
 * Decodes one line of script text into characters one at a time, turning backslash escapes into a
 * reused TCharacter. That character carries colour, wait, an external glyph name and the pitch to
 * advance. A leading '@' marks the line as centred. A leading 【...】 block up to the first newline
 * is measured as a speaker name, and later redraws restart after it. Callers call getCharacter
 * until it returns null. makeStringWidth measures the rest of the current line and then puts the
 * position back.
 */
package jp.garrerix.kotonoha;

import android.graphics.Paint;

//
// 文字列
//
public class TString {
	private static final int DefaultColor = 0xffffffff;

	/**
	 * One instance is overwritten and returned by every getCharacter call, so callers must read
	 * its values before the next call.
	 */
	private TCharacter	character;
	private int defaultColor;
	private String string;
	private int		stringIndex;
	/**
	 * Nonzero right after a backslash, so the next character is read as an escape code.
	 */
	private char	escape;
	public int		stringWidth;			// 文字列幅
	private int 	fontsize;				// 文字サイズ
	private int		nameWidth;
	private String  name;					// 名前
	/**
	 * Set to 0 by both constructors.
	 */
	private int		pitchsizeAd;			// 文字ピッチ加算値

	public boolean center;					// 文字列の行揃えを中央にするフラグ
	/**
	 * Position just after the name block, where resetStringIndex restarts.
	 */
	private int startIndex;         // 名前部分の後の文字インデックス

	TString(String inputstring, int fontsize, int pitchsizeAd, Paint p) {
		if (inputstring.length() > 0 && inputstring.charAt(0) == '@') {
			inputstring = inputstring.substring(1);  // 先頭の"@"は読み飛ばす
			center = true;
		} else {
			center = false;
		}
		string = inputstring;             	// 文字列
		stringIndex = 0;                   	// 文字インデックス
		escape = 0;                      	// エスケープ
		character = new TCharacter();                  	// キャラクタ
		defaultColor = DefaultColor;						// 文字色
		character.color = DefaultColor;						// 文字色
		character.wait = 0;							// ウエイト
		character.isName = false;                      	// 名前フラグ
		this.fontsize = fontsize;                       // 文字サイズ
		this.pitchsizeAd = 0;					// 文字ピッチ加算値
		name = "";									// 名前
		// Runs first because it reads from index 0 through getCharacter, fills name and sets
		// startIndex.
		nameWidth = makeNameWidth(p);				// 名前幅
		// A line that opens with an escaped 【 still decodes to 【 and is measured as a name, so
		// this undoes that and treats it as plain text from index 0.
		if (nameWidth != 0 && string.length() > 2 && string.substring(0, 2).equals("\\\u3010")) {
			name = "";								// 名前無し
			nameWidth = 0;
			stringIndex = 0;
			startIndex = 0;
		}
	}

	/**
	 * Same as the other constructor, but with a caller-given default colour.
	 */
	TString(String inputstring, int defaultcolor, int fontsize, int pitchsizeAd, Paint p) {
		if (inputstring.length() > 0 && inputstring.charAt(0) == '@') {
			inputstring = inputstring.substring(1);	// 先頭の"@"は読み飛ばす
			center = true;
		} else {
			center = false;
		}
		this.string = inputstring;      // 文字列
		this.stringIndex = 0;           // 文字インデックス
		this.escape = 0;                // エスケープ
		this.character = new TCharacter();                  	// キャラクタ
		defaultColor = defaultcolor;						    // 文字色
		character.color = defaultcolor;						// 文字色
		this.character.wait = 0;							// ウエイト
		this.character.isName = false;      // 名前フラグ
		this.fontsize = fontsize;       // 文字サイズ
		this.pitchsizeAd = 0; // 文字ピッチ加算値
		this.name = "";					// 名前
		nameWidth = makeNameWidth(p);	// 名前幅
		if (nameWidth != 0 && string.length() > 2 && string.substring(0, 2).equals("\\\u3010")) {
			name = "";						// 名前無し
			nameWidth = 0;
			stringIndex = 0;
			startIndex = 0;
		}
	}

	/*
	 * stringIndexリセット
	 */
	public void resetStringIndex() {
		// Colour is reset too, since \c escapes read before changed it.
		character.color = defaultColor;
		stringIndex = startIndex;
	}

    /*
     * stringIndexデフォルト化(stringIndex=0)
     */
    public void setDefaultStringIndex() {
        stringIndex = 0;
    }

	/*
	 * getCharacter
	 * 文字列の取得
	 * ・本処理はパラメータのフェッチ、エスケープ処理も含むため、
	 *     文字の描画、文字サイズ・文字幅の取得は、本処理でcharacterクラスにセットされた値で
	 *     コーラー側で行う
	 * ・文字列の終わりならnullを返す
	 */
	public TCharacter getCharacter(Paint p) {
		if (string == null || stringIndex >= string.length()) {
			return null;
		}

		// 文字列の取得
		character.excharacter = "";
		// Escapes that produce no glyph (\c, \w, \f) loop on to the next character, so one call
		// may consume several source characters.
		while (stringIndex < string.length()) {
			character.character = string.charAt(stringIndex);
			if (escape != 0) {
				// エスケープ文字処理
				if (character.character == 'n') {
					character.character = '\n';
					escape = 0;
					stringIndex++;
					break;
				} else if (character.character == 'c'){
					// getParam has already moved stringIndex past the number, so the loop
					// continues without the usual increment.
					character.color = getParam();
					character.character = 0;
					escape = 0;
					continue;
				} else if (character.character == 'w') {
					character.wait = getParam();
					character.character = 0;
					escape = 0;
					continue;
				} else if (character.character == 'f') {
					// \f takes no number, so the index is advanced here by hand.
					character.wait = -2;
					character.character = 0;
					escape = 0;
					stringIndex++;
					continue;
				} else if (character.character >= '0' && character.character <= '9') {
					// getParam leaves the index past the digits; the decrement and the shared
					// increment below together leave it there, and '外' is returned as a
					// placeholder for excharacter.
					character.excharacter = "exch" + String.format("%03d", getParam());
					stringIndex--;
					character.character = '外';

					escape = 0;
				} else if (character.character == 'h') {		// ハート
					character.character = '♥';
					escape = 0;
				} else {
					// Any other escaped character, including a second backslash, is output as
					// itself.
					escape = 0;
				}
			} else {
				if (character.character == '\\') {
					escape = character.character;
					stringIndex++;
					continue;
				}
			}
			// A plain character uses one source character and is returned.
			stringIndex++;
			break;
		}

		// 文字ピッチの算出：文字幅＋ピッチ加算幅
		if (character.character < ' ') {
			character.pitch = 0;
		} else if (TF.isHankaku(character.character)) {
			if (p != null) {
				// Measures the character just consumed, at stringIndex - 1.
				character.pitch = (int) p.measureText(string, stringIndex - 1, stringIndex) + pitchsizeAd;
			} else {
				character.pitch = fontsize / 2 + pitchsizeAd;
			}
		} else {
			character.pitch = fontsize + pitchsizeAd;
		}

		// 名前フラグのセット
		if (character.character == '【') {
			character.isName = true;
		} else if (character.character == '】'){
			character.isName = false;
		}

		return character;
	}

	/*
	 * String getString()
	 * 全ての文字列の取得
	 */
 	public String getString() {
 		// Decodes from the current position to the end and leaves the position there.
 		String str = "";
 		TCharacter tc;

		while ((tc = getCharacter(null)) != null) {
			str += tc.character;
		}
		return str;
	}

	/*
	 * String getStringtext()
	 * リソースの文字列そのものを返す
	 */
	public String getStringtext() {
		return string;
	}

	/*
	 * 現在の位置から下記の文字までを名前幅として取得する
	 *  【：名前文字列開始を表す文字
	 *  \n：1行の終わると同時に名前部分の終了を表す文字
	 * ・名前でない場合は0が戻る
	 * ・本処理で求めた位置は、再描画時のstringIndexとして登録される
	 * ・このメソッドを使用する場合は、最初に呼ぶこと
	 */
	public int makeNameWidth(Paint p) {
		if (string == null) {
			return 0;
		}
		TCharacter character = getCharacter(p);
		// Not a name, so the position and startIndex go back to 0 and the width is 0.
		if (character == null || character.character != '【') {
			stringIndex = 0;		// 名前でない場合は最初に戻す
			startIndex = stringIndex;
			return 0;
		}

		// Sums the pitches of every character up to the newline, brackets included; for example,
		// 【AB】 in full-width letters at size 20 gives 80, or 40 trimmed.
		int cnt = 0;
		while (true) {
			if (character.character == '\n') {
				break;
			}
			cnt += character.pitch;
			if (character.character != '【' && character.character != '】') {
				name += character.character;
			}
			character = getCharacter(p);
			if (character == null) {
				break;
			}
		}
		// getCharacter has already stepped past the newline, so the body starts on the next
		// character.
		startIndex = stringIndex;

		return cnt;
	}

	/*
	 * 名前幅の取得
	 * trim -> trueなら【】の分(文字サイズ2文字分)を除いた名前幅を返す
	 */
	public int getNameWidth(boolean trim) {
		return nameWidth - (trim?fontsize * 2:0);
	}

	/*
	 * getParams
	 * パラメータの返し
	 */
	private int getParam() {
		// Reads the number that starts after the current index, either 0x plus up to 8 hex digits
		// or plain decimal digits. It hands that text, prefix included, to TF.strToInt and leaves
		// stringIndex just past it.
		int p = 0;

		int index = stringIndex + 1;
		if (index + 2 <= string.length() && string.charAt(index) == '0' && string.charAt(index + 1) == 'x') {
			index += 2;
			for (int i = 0; i < 8; i++) {
				if (index >= string.length()) {
					break;
				}
				char c = string.charAt(index);
				if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f')) {
				} else {
					break;
				}
				index++;
			}
		} else {
			for (; index < string.length(); index++) {
				char c = string.charAt(index);
				if (c < '0' || c > '9') {
					break;
				}
			}
		}
		// A number that runs to the end of the string is parsed as well, and the index moves to
		// the end.
		if (index <= string.length()) {
			p = TF.strToInt(string.substring(stringIndex + 1, index));
		}

		stringIndex = index;

		return p;
	}

	/*
	 * String getName()
	 * 名前部分の文字列を返す
	 * このメソッドを呼ぶ前に、makeNameWidth()を呼んでおくこと
	 */
	public String getName() {
		return name;
	}

	/*
	 * int getColor()
	 * 文字色
	 */
	public int getColor() {
		return character.color;
	}

	/*
	 * makeStringWidth
	 * 文字列幅を算出
	 */
	public void makeStringWidth(Paint p) {
		// getCharacter moves the index and may change colour, so both are saved here and restored
		// after measuring up to the newline or the end.
		int index = stringIndex;
		int color = character.color;
		stringWidth = 0;
		while (true) {
			TCharacter tc = getCharacter(p);
			if (tc == null) {
				break;
			}
			if (tc.character == '\n') {
				break;
			}
			stringWidth += tc.pitch;
		}
		stringIndex = index;
		character.color = color;
	}

}
