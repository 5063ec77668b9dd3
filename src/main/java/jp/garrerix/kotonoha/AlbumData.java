/*
 * Reads an album list in which each non-empty line, split on commas, gives a thumbnail name
 * followed by image names. It answers lookups by album, by position within an album, or by a
 * running index across all albums.
 */
package jp.garrerix.kotonoha;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

class AlbumData extends TData {
	private List<String[]> albumList = new ArrayList<String[]>();

	// データロード
	AlbumData(Context context) {
		List<String> list = null;
		// A stored _listcg.txt takes precedence when it exists and loads; the listcg.txt loaded by
		// loadText is used only as the fallback.
		if (((Avg) context).tstorage.checkFile("_listcg.txt")) {
			list = ((Avg) context).tstorage.loadTextSub(((Avg) context).tstorage.getStorage("_listcg.txt"));
		}
		if (list == null) {
			list = ((Avg) context).tstorage.loadText("listcg.txt");
		}
		for (int i = 0; i < list.size(); i++) {
			String line = list.get(i);
			if (line.length() > 0) {
				albumList.add(line.split(","));
			}
		}
	}

	// 特定アルバムのインデックスでなく、全アルバム通してのインデックス
	int getAlbumGlobalIndex(int album, int index) {
		int count = 0;
		// Adds the image counts of the earlier albums. For example, lines of 4 and 6 fields hold 3
		// and 5 images, so album 2, index 1 gives 3+5+1 = 9.
		for (int i = 0; i < album; i++) {
			count += (albumList.get(i).length - 1);
		}
		return count + index;
	}

	/**
	 * Returns -1 if no album holds the name. Column 0, the thumbnail, is skipped, so the numbering
	 * matches the other overload.
	 */
	int getAlbumGlobalIndex(String name) {
		int index = 0;
		for (int i = 0; i < albumList.size(); i++) {
			for (int j = 1; j < albumList.get(i).length; j++) {
				if (albumList.get(i)[j].equals(name)) {
					return index;
				}
				index++;
			}
		}
		return -1;
	}

	// アルバムの項目数取得
	int getAlbumItemCount() {
		return albumList.size();
	}

	// アルバムの中の画像数取得
	int getAlbumImageCount(int album) {
		return albumList.get(album).length - 1;
	}

	// アルバムの中の画像の名前取得
	String getAlbumFileName(int album, int index) {
		if (album >= albumList.size()) return null;
		if (index + 1 >= albumList.get(album).length) return null;
		return albumList.get(album)[index + 1];
	}

	// アルバムのサムネイルのファイル名取得
	String getThumFileName(int album) {
		if (album >= albumList.size()) return null;
		return albumList.get(album)[0];
	}
}
