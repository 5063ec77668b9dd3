package jp.garrerix.kotonoha;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

/**
 * Static text and number helpers shared by the script parser and debug output; holds no state.
 */
public class TF {

	public static boolean isHankaku(char c) {
		// These Latin-1 symbols are classed as full width even though they sit below 0x100.
		if (c=='\u00B4' || c=='\u00A8' || c=='\uFF3C' || c=='\u00B1' ||
			c=='\u00D7' || c=='\u00F7' || c=='\u00B0' || c=='\uFFE0' ||
			c=='\uFFE1' || c=='\u00A7' || c=='\uFFE2' || c=='\u00B6') {
			return false;
		}
		// Everything else below 0x100 and the half-width katakana block FF61..FF9F count as half
		// width.
		if (c<0x100)
			return true;
		else if (c>=0xFF61 && c<=0xFF9F)
			return true;
		return false;
	}

	/** 数値を文字列化。先頭にスペースを追加して桁をそろえる。
	 * @param val 数値
	 * @param length 桁数
	 * @return 文字列
	 */
	public static String toStr(int val, int length)	{
		String str = "" + val;
		// Negative values are returned unpadded, so toStr(-5, 4) gives "-5".
		if (val>=0) {
			val = str.length();
			while(val<length) {
				str = " " + str;
				val++;
			}
		}
		return str;
	}

	/** 数値を文字列化。先頭に０を追加して桁をそろえる。
	 * @param val 数値
	 * @param length 桁数
	 * @return 文字列
	 */
	public static String toStr0(int val, int length) {
		String str = "" + val;
		// Negative values get no zero padding: toStr0(-5, 3) gives "-5", while toStr0(7, 3) gives
		// "007".
		if (val>=0) {
			val = str.length();
			while(val<length) {
				str = "0" + str;
				val++;
			}
		}
		return str;
	}

	/** 数値を１６進数化。
	 * @param val 数値
	 * @param length 桁
	 * @return 文字列
	 */
	public static String toHex(int val, int length) {
		byte c[] = new byte[length];
		int idx = length - 1;

		// Fills from the right one nibble at a time, so higher digits beyond length are dropped:
		// toHex(0x1A5, 2) gives "a5".
		while(0<=idx) {
			c[idx] = '0';
			c[idx] |= (val&0xf);
			// Adding 39 turns ':'..'?' into 'a'..'f', so output is lower case.
			if (c[idx]>'9')
				c[idx] += 39;
			val >>= 4;
			idx--;
		}
		return new String(c);
	}

	/** 文字列を数字化
	 * @param p 文字列
	 * @return 数値（エラー時はゼロ）
	 */
	static public int strToInt(String p) {
		int result = 0;
		try {
			// Parsed as a long so that "0xFFFFFFFF" fits, then narrowed to int as -1; a null or
			// unparsable string yields 0.
			if (p.length()>2 && "0x".equals(p.substring(0,2))) {
				long v = Long.parseLong(p.substring(2,p.length()),16); // 16進(Intでは負数になるため取りあえずLongでパース）
				result = (int)v;
			}
			else {
				result = Integer.valueOf(p);
			}
		} catch(Exception e) {}
		return result;
	}

	/** 文字列を数字化（浮動小数点）
	 * @param p 文字列
	 * @return 数値（エラー時はゼロ）
	 */
	static public float strToFloat(String p) {
		float result = 0;
		try {
			if (p.length()>2 && "0x".equals(p.substring(0,2))) {
				long v = Long.parseLong(p.substring(2,p.length()),16); // 16進(Intでは負数になるため取りあえずLongでパース）
				// The hex path goes through int, so "0x..." never yields a fraction.
				result = (int)v;
			}
			else {
				result = Float.valueOf(p);
			}
		} catch(Exception e) {}
		return result;
	}

	/** 指定された位置から空白以外の文字があるところまでをさがす
	 * @param p 文字列
	 * @param px 開始位置
	 * @return 位置
	 */
	static public int skipSpace(String p, int px) {
		int pmax = p.length();
		while(px<pmax) {
			char c = p.charAt(px);
			if (c!=' ' && c!='\t') {
				break;
			}
			px++;
		}
		return px;
	}

	/** 指定された位置から空白があるところまで飛ばす
	 * @param p 文字列
	 * @param px 開始位置
	 * @return 位置
	 */
	static public int skipWord(String p, int px) {
		int pmax = p.length();
		while(px<pmax) {
			char c = p.charAt(px);
			if (c==' ' || c=='\t') {
				break;
			}
			px++;
		}
		return px;
	}

	/** 最初と最後に ' または " が付いていれば削除する
	 * @param v 文字列
	 * @return 対象の文字列
	 */
	static String trimQuote(String v) {
		if (v!=null) {
			int ilast = v.length()-1;
			// Needs at least two characters, so a lone quote is returned unchanged.
			if (ilast>0) {
				char first = v.charAt(0);
				char last = v.charAt(ilast);
				if (first==last && (first=='\'' || first=='\"')) {
					return v.substring(1, ilast);
				}
			}
		}
		return v;
	}

	/** コマンドを解析する
	 * [command key1=val1 key2=val2]
	 * @param text 文字列
	 * @param px 開始位置
	 * @return 解析結果
	 */
	static Pair<Integer, Pair<String, Map<String, String>>> parseCommand(String text, int px) {
		String command = "";
		int mode;
		Map<String, String> values = new HashMap<String, String>();
		int i = px;
		if (text!=null) {
			while(i<text.length()) {
				char c = text.charAt(i);
				if (c!=' ' && c!='\t') {
					break;
				}
				i++;
			}
			int st = i;
			while(i<text.length()) {
				char c = text.charAt(i);
				if (c==' ' || c=='\t' || c==']') {
					break;
				}
				i++;
			}
			if (i>st) {
				command = text.substring(st, i);
			}

			mode = 0;
			int key = 0, value = 0;
			String strKey = "";
			while(i<text.length()) {
				char c = text.charAt(i);
				i++;
				boolean f = false;
				// Modes: 0 between pairs, 1 in a key, 2 after a key, 3 after '=', 4 in a value, 5
				// and 6 inside double and single quotes.
				switch(mode) {
					case 0: {
						if (c==' ' || c=='\t')
							continue;
						else if (c==']') {
							f = true;
							break;
						}
						else {
							key = i - 1;
							mode = 1;
							continue;
						}
					}
					// Only ' ', tab, '=' and ']' end a key, so quotes inside a key are kept
					// literally.
					case 1: {
						if (c==' ' || c=='\t' || c=='=' || c==']') {
							strKey = text.substring(key, i - 1);
							if (c=='=') {
								value = i;
								mode = 3;
								continue;
							}
							else if (c==']') {
								values.put(strKey, null);
								strKey = "";
								f = true;
								break;
							}
							mode = 2;
							continue;
						}
						continue;
					}
					case 2: {
						if (c=='=') {
							value = i;
							mode = 3;
							continue;
						}
						else if (c==']') {
							values.put(strKey, null);
							strKey = "";
							f = true;
							break;
						}
						else {
							if (c!=' ' && c!='\t') {
								values.put(strKey, null);
								strKey = "";
								key = i - 1;
								mode = 1;
								continue;
							}
							continue;
						}
					}
					case 3: {
						if (c==' ')	continue;
						else if (c=='\t') {
							continue;
						}
						else if (c==']') {
							// 最後の引数を無視
							values.put(strKey, null);
							strKey = "";
							f = true;
							break;
						}
						// No break here: the first value character falls through into mode 4 so
						// that a leading quote or backslash is handled.
						mode = 4;
						value = i - 1;
					}
					case 4: {
						if (c==' ' || c=='\t' || c==']') {
							String v = text.substring(value, i - 1);
							int ilast = v.length()-1;
							if (ilast>0) {
								char first = v.charAt(0);
								char last = v.charAt(ilast);
								if (first==last && (first=='\'' || first=='\"')) {
									v = v.substring(1, ilast);
								}
							}
							values.put(strKey, v);
							strKey = "";
							if (c==']') {
								f = true;
								break;
							}
							mode = 0;
							continue;
						}
						if (c=='\"') {
							mode = 5;
							continue;
						}
						else if (c=='\'') {
							mode = 6;
							continue;
						}
						else if (c=='\\') {
							// Skips the escaped character, which stays in the value as written.
							// Inside quotes a ']' or a space does not end the value.
							i++;
							continue;
						}
						continue;
					}
					case 5: {
						if (c=='\"') {
							mode = 4;
							continue;
						}
						else if (c=='\\') {
							i++;
							continue;
						}
						continue;
					}
					case 6: {
						if (c=='\'') {
							mode = 4;
							continue;
						}
						else if (c=='\\') {
							i++;
							continue;
						}
						continue;
					}
				}
				if (f)	break;
			}
			// Text ran out before ']': the unfinished key, or the value, is stored as it stands,
			// up to but not including the last character read; a key with nothing after its '='
			// gets null, as before ']'.
			if (strKey.length()>0) {
				// キーの後で終わった場合はキーの開始位置から取り出す
				values.put(strKey, mode==3 ? null : text.substring(mode==2 ? key : value, i-1));
			}
		}
		return new Pair<Integer, Pair<String, Map<String, String>>>(i, new Pair<String, Map<String, String>>(command, values));
	}

	/** 値が範囲外なら一周分ずらして 0～length の範囲に戻す
	 * @param value 値
	 * @param length 周期
	 * @return 補正後の値
	 */
	public static int round(int value, int length) {
		// Wraps by a single period only, so a value beyond length plus one period stays out of
		// range.
		if (value>=length)
			value -= length;
		else if (value<0)
			value += length;
		return value;
	}

	/** 値を 0～limit の範囲に制限する
	 * @param value 値
	 * @param limit 上限
	 * @return 制限後の値
	 */
	public static int limit(int value, int limit) {
		if (value>=limit)
			value = limit;
		else if (value<0)
			value = 0;
		return value;
	}

	/** DEBUG Bitmap を表示する
	 * @param canvas Canvas
	 * @param bmp Bitmap
	 * @param sx  X
	 * @param sy Y
	 */
	public static void DrawBitmap(Canvas canvas, Bitmap bmp, int sx, int sy) {
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		canvas.drawBitmap(bmp, 
				new Rect(0, 0, w, h), 
				new Rect(sx, sy, sx+w, sy+h),
				null);
	}

	/** バイト列を16バイトごとに16進ダンプする（オフセットと文字表示付き） */
	public static String dump(byte data[], int offset, int size) {
		// buffer keeps the current 16-byte row for the character column. dumpchar sees only the
		// first buffidx bytes of a partial row.
		byte buffer[] = new byte[16];
		String buf = "";
		int buffidx = 0, rs;
		for(rs=0; rs<size; rs++) {
			buffer[buffidx] = data[offset];

			// 先頭に付加する情報
			if (buffidx==0) {
				buf += toHex(rs, 4) + " ";
			}

			buf += toHex(data[offset]&0xff, 2) + " ";

			offset++;
			// Same as modulo 16; a full row is flushed when the index wraps to 0.
			buffidx = (buffidx+1)&0x0f;
			if (buffidx==0) {
				// 16バイト毎に表示データを出力
				buf += dumpchar(buffer, 16);
				buf += "\n";
			}
		}
		// 余ったデータを表示
		if (buffidx!=0) {
			// Pads the missing hex columns, three characters each, so the character column lines
			// up.
			for(int i=buffidx; i<16; i++) {
				buf += "   ";
			}
			buf += dumpchar(buffer, buffidx);
			buf += "\n";
		}
		return buf;
	}

	/** バイト列を文字化する（SJIS の2バイト文字も可能なら変換） */
	public static String dumpchar(byte data[], int size) {
		String buf = "";
		boolean f = false;
		for(int i=0; i<size; i++) {
			if (f) {
				f = false;
			}
			else if ((data[i]>=0x20 && data[i]<0x7f) || (data[i]>=(byte)0xa0 && data[i]<=(byte)0xdf)) {
				// 0xa1-0xdf are half-width katakana, U+FF61-U+FF9F
				buf += (char)(data[i]<0 ? (data[i]&0xff)+0xfec0 : data[i]);
			}
			else if (data[i]<0 && i<size-1) {
				try {
					String s = new String(data, i, 2, "SJIS");
					buf += s;
					f = true;
				}
				catch(Exception e) {
					buf += ".";
				}
			}
			else {
				buf += ".";
			}
		}
		return buf;
	}

}
