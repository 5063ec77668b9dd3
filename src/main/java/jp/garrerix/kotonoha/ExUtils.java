/*
 * Turns script escapes into HTML text. Colour and wait codes are dropped, \h becomes a heart, and
 * line breaks become <br />.
 */
package jp.garrerix.kotonoha;

// エキスパンション用のテキストタグ変換ユーティリティ
public class ExUtils {
	public static String convertTag(String str) {
		return str
			.replaceAll("\\\\c0x[0-9a-f]{8}", "")	// 文字色変化(ascii)
			.replaceAll("\\\\w[0-9]*", "")	// ウェイト
			.replaceAll("\\\\h", "♥")	// ハートマーク
			.replaceAll("\\n", "<br />")	// スクリプト改行(ascii)
			.replaceAll("\\\\n", "<br />")	// 表示改行
			.replaceAll("\\\\[0-9]+", "　");	// 手抜き：字下げ幅無視
	}
}
