package jp.garrerix.kotonoha;

class FilePath {
	/**
	 * パスからファイル名(拡張子なし)を取得します。
	 * 
	 * @param path ファイルパス
	 * @return ファイル名(拡張子なし)
	 */
	public static String getName(String path) {
		// スラッシュ位置
		int s = path.lastIndexOf('/');
		// ドット位置
		int d = path.lastIndexOf('.');

		// スラッシュが見つからない場合は先頭から
		if (s == -1) {
			s = 0;
		} else {
			// スラッシュの次から
			s++;
		}
		// ドットがファイル名の中にない場合は末尾まで
		if (d < s) {
			d = path.length();
		}

		return path.substring(s, d);
	}

	/**
	 * Keeps the extension, so "dir/x.png" gives "x.png".
	 */
	public static String getNameExt(String path) {
		// スラッシュ位置
		int s = path.lastIndexOf('/');
		// スラッシュが見つからない場合は先頭から
		if (s == -1) {
			s = 0;
		} else {
			// スラッシュの次から
			s++;
		}
		return path.substring(s);
	}
}
