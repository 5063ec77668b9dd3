package jp.garrerix.kotonoha;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

class AlbumData extends TData {
	private List<String[]> albumList = new ArrayList<String[]>();

	// データロード
	AlbumData(Context context) {
		List<String> list = null;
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
	int getAlbumGlobalIndex(int itemcount, int index) {
		int count = 0;
		for (int i = 0; i < itemcount; i++) {
			count += (albumList.get(i).length - 1);
		}
		return count + index;
	}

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
	int getAlbumItemIndex(int itemcount) {
		return albumList.get(itemcount).length - 1;
	}

	// アルバムの中の画像の名前取得
	String getAlbumFileName(int itemcount, int index) {
		if (itemcount >= albumList.size()) return null;
		if (index + 1 >= albumList.get(itemcount).length) return null;
		return albumList.get(itemcount)[index + 1];
	}

	// アルバムのサムネイルのファイル名取得
	String getThumFileName(int itemcount) {
		if (itemcount >= albumList.size()) return null;
		return albumList.get(itemcount)[0];
	}
}
