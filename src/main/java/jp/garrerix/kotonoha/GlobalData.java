/*
 * Holds the settings and game flags that persist across play sessions, and turns them into a
 * line-based text record and back. Environment is a set of plain values. Flags keeps a string map
 * of global flags, an int array of select values, bit-packed byte arrays for title menu, album and
 * memory flags, and per-script read bitmaps with their own save and load pair. The constructor
 * fills in defaults, saveBeta writes bracketed sections and loadBeta reads them back in any
 * section order. loadBeta clears the global map first, so keys seeded by initGlobalFlags survive
 * only if they appear in the loaded data.
 */
package jp.garrerix.kotonoha;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class GlobalData extends TData {	//環境設定
	// 環境
	Environment environment;
	class Environment {
		private int messageSpeed;
		private static final int MessageSpeedCount = 3;
		void setMessageSpeed(int val) { messageSpeed = val; }
		/**
		 * Cycles 0, 1, 2, then back to 0; any value at or above 3, such as the constructor's 50,
		 * becomes 0 on the next call.
		 */
		void incMessageSpeed() { if (++messageSpeed >= MessageSpeedCount) messageSpeed = 0; }
		int getMessageSpeed() { return messageSpeed; }
		
		private int autoSpeed;
		private static final int AutoSpeedCount = 3;
		void setAutoSpeed(int val) { autoSpeed = val; }
		/**
		 * Same cycle as the message speed, so the default 50 turns into 0 after one increment.
		 */
		void incAutoSpeed() { if (++autoSpeed >= AutoSpeedCount) autoSpeed = 0; }
		int getAutoSpeed() { return autoSpeed; }
		
		private boolean skipMode;
		void setSkipMode(boolean val) { skipMode = val; }
		boolean getSkipMode() { return skipMode; }
		
		private boolean effectMode;
		void setEffectMode(boolean val) { effectMode = val; }
		boolean getEffectMode() { return effectMode; }
		
		private boolean vibrationMode;
		void setVibrationMode(boolean val) { vibrationMode = val; }
		boolean getVibrationMode() { return vibrationMode; }
		
		private int bgmVolume;
		void setBGMVolume(int val) { bgmVolume = val; }
		int getBGMVolume() { return bgmVolume; };
		
		private int seVolume;
		void setSEVolume(int val) { seVolume = val; }
		int getSEVolume() { return seVolume; };
		
		private int voiceVolume;
		void setVoiceVolume(int val) { voiceVolume = val; };
		int getVoiceVolume() { return voiceVolume; };
		
		private int version;
		void setVersion(int val) { version = val; };
		int getVersion() { return version; };
		
		private boolean voiceMode;
		void setVoiceMode(boolean val) { voiceMode = val; };
		boolean getVoiceMode() { return voiceMode; };
		
		private int storeMode;
		void setStoreMode(int val) { storeMode = val; }
		int getStoreMode() { return storeMode; }
		
		private int downloadedFiles;
		void setDownloadedFiles(int val) { downloadedFiles = val; }
		int getDownloadedFiles() { return downloadedFiles; }

		private boolean voiceCut;
		boolean getVoiceCut() { return voiceCut; };
		void setVoiceCut(boolean val) { voiceCut = val; };

		private boolean animOffSkipping;

		public boolean getAnimOffSkipping() {
			return animOffSkipping;
		}

		public void setAnimOffSkipping(boolean animOffSkipping) {
			this.animOffSkipping = animOffSkipping;
		}
	}

	// ゲームフラグ
	Flags flags;
	class Flags {

		// グローバルフラグ
		private final Map<String, String> global = new HashMap<String, String>();

		// セレクトフラグ(変数)
		private int[] select;
		
		// タイトルメニューフラグ
		private byte[] titlemenu;
		
		// アルバムフラグ
		private byte[] album;
		
		// メモリーフラグ
		private byte[] memory;
		
		Flags(int selectCount, int albumCount, int memoryCount, int titleMenuCount) {
			select = new int[selectCount];
			// Bits are packed eight per byte, plus 16 spare bytes; for 20 flags this gives 20 / 8
			// + 16 = 18 bytes, so indexes up to 143 fit.
			titlemenu = new byte[titleMenuCount / 8 + 2 * 8];
			album = new byte[albumCount / 8 + 2 * 8];
			memory = new byte[memoryCount / 8 + 2 * 8];
			// The read-script map is a final field declared further down, so it has to be assigned
			// in the constructor.
			kidoku = new HashMap<String, int[]>();	//既読スクリプト
		}
		/**
		 * Grows or shrinks each array to the sizes the constructor would compute and keeps
		 * existing contents up to the shorter length; the global map and read-script map are left
		 * untouched.
		 */
		void resize(int global, int selectCount, int albumCount, int memoryCount, int kidokuCount, int titleMenuCount) {
			select = resizeInteger(select, selectCount);
			titlemenu = resizeByte(titlemenu, titleMenuCount / 8 + 2 * 8);
			album = resizeByte(album, albumCount / 8 + 2 * 8);
			memory = resizeByte(memory, memoryCount / 8 + 2 * 8);
		}
		/**
		 * Returns the same array when the length already matches; otherwise copies the first
		 * min(old, new) entries into a zero-filled array, so going from 5 to 3 keeps entries 0 to
		 * 2.
		 */
		private int[] resizeInteger(int[] flag, int size) {
			if (flag.length != size) {
				int[] newflag = new int[size];
				int minsize;
				if (size > flag.length)
					minsize = flag.length;
				else
					minsize = size;
				for (int i = 0; i < minsize; i++) newflag[i] = flag[i];
				flag = newflag;
			}
			return flag;
		}
		private byte[] resizeByte(byte[] flag, int size) {
			if (flag.length != size) {
				byte[] newflag = new byte[size];
				int minsize;
				if (size > flag.length)
					minsize = flag.length;
				else
					minsize = size;
				for (int i = 0; i < minsize; i++) newflag[i] = flag[i];
				flag = newflag;
			}
			return flag;
		}
		/**
		 * The flag sits in byte index >> 3 at bit index & 7, so index 10 reads byte 1 with mask 4.
		 */
		private boolean getFlag(byte[] data, int index) {
			byte d = data[index >> 3];
			byte b = (byte)(1 << (index & (8 - 1)));
			return ((d & b) != 0);
		}
		private void setFlag(byte[] data, int index, boolean state) {
			// The byte is widened to int with sign extension so the mask can be set or cleared,
			// then narrowed back; only the low eight bits are stored, so bit 7 round-trips
			// correctly.
			int b = data[index >> 3];
			int f = (1 << (index & (8 - 1)));
			b = state
				? b | f
				: b & ~f;
			data[index >> 3] = (byte)b;
		}
		
		/**
		 * Numeric flags live in the string map under "s" plus the index, so index 3 reads key
		 * "s3"; a missing key gives 0 and a non-numeric value makes Integer.parseInt throw.
		 */
		int getGlobalFlag(int index) {
			String key = "s" + index;
			String value = getGlobalFlag(key);
			return (value != null)
				? Integer.parseInt(value)
				: 0;
		}

		void setGlobalFlag(int index, int value) {
			String key = "s" + index;
			setGlobalFlag(key, String.valueOf(value));
		}

		String getGlobalFlag(String key) {
			return (global.containsKey(key))
				? global.get(key)
				: null;
		}

		int getGlobalFlagInt(String key) {
			String value = getGlobalFlag(key);
			return (value != null)
				? Integer.parseInt(value)
				: 0;
		}

		void setGlobalFlag(String key, String value) {
			global.put(key, value);
		}

		/**
		 * Returns a snapshot of the keys in the map's iteration order, which HashMap leaves
		 * unspecified.
		 */
		String[] getGlobalKeys() {
			return global.keySet().toArray(new String[0]);
		}

		int getGlobalFlagCount() {
			return global.size();
		}
		
		int getSelectFlag(int index) {
			return select[index];
		}
		void setSelectFlag(int index, int value) {
			select[index] = value;
		}
		void addSelectFlag(int index, int value) {
			// Treats the value as a bit number and ORs that bit in, so value 3 adds 8; Java masks
			// int shift counts to five bits, so 35 also sets bit 3.
			select[index] |= (1 << value);
		}
		
		boolean getAlbumFlag(int index) {
			return getFlag(album, index);
		}
		
		void setAlbumFlag(int index, boolean state) {
			setFlag(album, index, state);
		}
		
		boolean getMemoryFlag(int index) {
			return getFlag(memory, index);
		}
		
		void setMemoryFlag(int index, boolean state) {
			setFlag(memory, index, state);
		}
		
		//既読スクリプト
		private final Map<String, int[]> kidoku;

		/**
		 * Stores one bit per line, rounded up to whole ints, so size 40 gives (40 + 31) >> 5 = 2
		 * ints; an existing entry is kept as it is even if the size differs.
		 */
		void makeKidokuFlag(String script, int size) {
			if (!kidoku.containsKey(script)) {
				int[] newflag = new int[(size + 31) >> 5];
				kidoku.put(script, newflag);
			}
		}
		/**
		 * Scripts not registered through makeKidokuFlag are ignored; the index picks word index >>
		 * 5 and bit index & 31, so index 37 sets bit 5 of word 1.
		 */
		void setKidokuFlag(String script, int index) {
			if (!kidoku.containsKey(script)) return;
			int[] flag = kidoku.get(script);
			int i = index >> 5;
			int x = index & ((1 << 5) - 1);
			if (i < flag.length) {
				flag[i] |= (1 << x);
			} else {	//sizeを越えた場合
				// A write past the end grows the array to exactly i + 1 words and copies the old
				// words over, so the bitmap expands on demand.
				int[] newflag = new int[i + 1];
				System.arraycopy(flag, 0, newflag, 0, flag.length);
				newflag[i] |= (1 << x);
				kidoku.put(script, newflag);
			}
		}
		boolean getKidokuFlag(String script, int index) {
			if (!kidoku.containsKey(script)) return false;
			int[] flag = kidoku.get(script);
			int i = index >> 5;
			int x = index & ((1 << 5) - 1);
			// Indexes beyond the stored words read as unset instead of throwing.
			return (i < flag.length)
				? ((flag[i] & (1 << x)) != 0)
				: false;
		}
		/**
		 * Writes each script as its name followed by its words in hex and ends it with a colon, so
		 * words {5, -1} for script a give "a,5,ffffffff:"; %x prints ints as unsigned, so negative
		 * words become eight hex digits.
		 */
		byte[] saveKidokuFlags() {
			String text = "";
			for (String script : kidoku.keySet()) {
				text += script;
				for (int x : kidoku.get(script)) {
					text += String.format(Locale.US, ",%x", x);
				}
				text += ":";
			}
			return text.getBytes();
		}
		/**
		 * Empty input is skipped; entries are added or replace scripts of the same name without
		 * clearing the others, and split drops the empty piece after the last colon.
		 */
		void loadKidokuFlags(byte[] data) {
			if (data.length > 0) {
				for (String s : new String(data).split(":")) {
					String[] ss = s.split(",");
					int[] flag = new int[ss.length - 1];
					for (int i = 0; i < flag.length; i++)
						flag[i] = (int)Long.parseLong(ss[i + 1], 16);
					kidoku.put(ss[0], flag);
				}
			}
		}
		
		boolean getTitleMenuFlag(int index) {
			return getFlag(titlemenu, index);
		}
		void setTitleMenuFlag(int index, boolean state) {
			setFlag(titlemenu, index, state);
		}
	}
	
	private String id;
	private int sizeTitlemenu, sizeAlbum, sizeMemory;
	/**
	 * The item counts are kept separately because the padded byte arrays are longer than the
	 * number of flags that save and load walk over.
	 */
	GlobalData(String id, int selectCount, int albumCount, int memoryCount, int titleMenuCount) {
		this.id = id;
		environment = new Environment();
		environment.setMessageSpeed(50);			//環境設定の初期値
		environment.setAutoSpeed(50);
		environment.setSkipMode(false);
		environment.setEffectMode(true);
		environment.setVibrationMode(false);
		environment.setBGMVolume(50);
		environment.setSEVolume(50);
		environment.setVoiceVolume(50);
		environment.setVersion(0x0002);
		environment.setVoiceMode(true);
		environment.setVoiceCut(false);
		environment.setStoreMode(0);
		environment.setAnimOffSkipping(false);
		flags = new Flags(selectCount, albumCount, memoryCount, titleMenuCount);
		sizeTitlemenu = titleMenuCount;
		sizeAlbum = albumCount;
		sizeMemory = memoryCount;
	}
	// グローバルフラグの初期化
	void initGlobalFlags(Context context) {
		// Seeds each key with "0" only when it is absent, first the four title keys and then every
		// line listed in globalflags.txt; existing values stay, and the context must be an Avg for
		// the storage lookup.
		String[] keys = { GlobalFlagTitleMenu, GlobalFlagTitleImage, GlobalFlagTitleBGM, GlobalFlagTitleSE };
		for (String key : keys) {
			if (flags.getGlobalFlag(key) == null) flags.setGlobalFlag(key, "0");
		}
		List<String> list = ((Avg)context).tstorage.loadText("globalflags.txt");
		if (list != null) {
			for (String key : list) {
				if (flags.getGlobalFlag(key) == null) flags.setGlobalFlag(key, "0");
			}
		}
	}
	/**
	 * Produces one key:value line per environment setting, all global flags on one tab-separated
	 * line, a 1 or 0 for each title, album and memory flag up to the stored counts, and the select
	 * values in decimal, each followed by a comma.
	 */
	byte[] saveBeta() {	// 環境のロード・セーブ
		String text = "";
		// 環境のロード・セーブ
		text += "[environment]\n";
		text += "id:" + id + "\n";
		text += String.format(Locale.US, "%s:%d\n", "MessageSpeed", environment.getMessageSpeed());
		text += String.format(Locale.US, "%s:%d\n", "AutoSpeed", environment.getAutoSpeed());
		text += String.format(Locale.US, "%s:%d\n", "SkipMode", environment.getSkipMode() ? 1 : 0);
		text += String.format(Locale.US, "%s:%d\n", "EffectMode", environment.getEffectMode() ? 1 : 0);
		text += String.format(Locale.US, "%s:%d\n", "VibrationMode", environment.getVibrationMode() ? 1 : 0);
		text += String.format(Locale.US, "%s:%d\n", "BGMVolume", environment.getBGMVolume());
		text += String.format(Locale.US, "%s:%d\n", "SEVolume", environment.getSEVolume());
		text += String.format(Locale.US, "%s:%d\n", "VoiceVolume", environment.getVoiceVolume());
		text += String.format(Locale.US, "%s:%d\n", "Version", environment.getVersion());
		text += String.format(Locale.US, "%s:%d\n", "VoiceMode", environment.getVoiceMode() ? 1 : 0);
		text += String.format(Locale.US, "%s:%d\n", "VoiceCut", environment.getVoiceCut() ? 1 : 0);
		text += String.format(Locale.US, "%s:%d\n", "StoreMode", environment.getStoreMode());
		text += String.format(Locale.US, "%s:%d\n", "DownloadedFiles", environment.getDownloadedFiles());
		text += String.format(Locale.US, "%s:%d\n", "AnimOffSkipping", environment.getAnimOffSkipping() ? 1 : 0);
		// 変数・フラグ
		// グローバルフラグ
		text += "[global]\n";
		for (String key : flags.global.keySet()) {
			text += key + ":" + flags.global.get(key) + "\t";
		}
		text += "\n";
		// タイトルメニューフラグ
		text += "[title]\n";
		// The trailing commas are harmless because String.split drops the empty last piece on
		// load.
		for (int i = 0; i < sizeTitlemenu; i++) {
			text += ((flags.getTitleMenuFlag(i)) ? 1 : 0) + ",";
		}
		text += "\n";
		// アルバムフラグ
		text += "[album]\n";
		for (int i = 0; i < sizeAlbum; i++) {
			text += ((flags.getAlbumFlag(i)) ? 1 : 0) + ",";
		}
		text += "\n";
		// メモリーフラグ
		text += "[memory]\n";
		for (int i = 0; i < sizeMemory; i++) {
			text += ((flags.getMemoryFlag(i)) ? 1 : 0) + ",";
		}
		text += "\n";
		// セレクトフラグを保存
		text += "[select]\n";
		for (int i = 0; i < flags.select.length; i++) {
			text += flags.select[i] + ",";
		}
		text += "\n";
		return text.getBytes();
	}
	void loadBeta(Context context, byte[] data) {	// 環境のロード・セーブ
		Integer ModeEnvironment = 0;
		Integer ModeGlobal = 1;
		Integer ModeTitle = 2;
		Integer ModeAlbum = 3;
		Integer ModeMemory = 4;
		Integer ModeSelect = 5;
		// Each bracketed header line switches the mode looked up in this map, and content lines
		// are routed by the current mode.
		Map<String, Integer> map = new HashMap<String, Integer>();
		map.put("[environment]", ModeEnvironment);
		map.put("[global]", ModeGlobal);
		map.put("[title]", ModeTitle);
		map.put("[album]", ModeAlbum);
		map.put("[memory]", ModeMemory);
		map.put("[select]", ModeSelect);

		String[] lines = new String(data).split("\n");
		// Lines before any header leave mode at -1, which matches no section, so they are skipped.
		Integer mode = -1;
		flags.global.clear();
		for (String line : lines) {
			if (line.length() == 0) {
				continue;
			}
			if (line.charAt(0) == '[') {
				mode = map.get(line);
				continue;
			}
			if (mode.intValue() == ModeEnvironment.intValue()) {	// 環境
				// The limit of 2 keeps any further colons inside the value.
				String[] param = line.split(":", 2);
				if ("id".equals(param[0])) {
					// On an id mismatch outside debug mode, loading stops with the global map
					// already cleared; for data from saveBeta, which writes id first, no setting
					// is applied either.
					if (!((Avg)context).debugFlag) {
						if (!param[1].equals(id)) {
							return;
						}
					}
				} else if ("MessageSpeed".equals(param[0])) {
					environment.setMessageSpeed(Integer.parseInt(param[1]));
				} else if ("AutoSpeed".equals(param[0])) {
					environment.setAutoSpeed(Integer.parseInt(param[1]));
				} else if ("SkipMode".equals(param[0])) {
					// Booleans are true only for the exact text "1".
					environment.setSkipMode(param[1].equals("1"));
				} else if ("EffectMode".equals(param[0])) {
					environment.setEffectMode(param[1].equals("1"));
				} else if ("VibrationMode".equals(param[0])) {
					environment.setVibrationMode(param[1].equals("1"));
				} else if ("BGMVolume".equals(param[0])) {
					environment.setBGMVolume(Integer.parseInt(param[1]));
				} else if ("SEVolume".equals(param[0])) {
					environment.setSEVolume(Integer.parseInt(param[1]));
				} else if ("VoiceVolume".equals(param[0])) {
					environment.setVoiceVolume(Integer.parseInt(param[1]));
				} else if ("Version".equals(param[0])) {
					environment.setVersion(Integer.parseInt(param[1]));
				} else if ("VoiceMode".equals(param[0])) {
					environment.setVoiceMode(param[1].equals("1"));
				} else if ("VoiceCut".equals(param[0])) {
					environment.setVoiceCut(param[1].equals("1"));
				} else if ("StoreMode".equals(param[0])) {
					environment.setStoreMode(Integer.parseInt(param[1]));
				} else if ("DownloadedFiles".equals(param[0])) {
					environment.setDownloadedFiles(Integer.parseInt(param[1]));
				} else if ("AnimOffSkipping".equals(param[0])) {
					environment.setAnimOffSkipping(param[1].equals("1"));
				}
			} else if (mode.intValue() == ModeGlobal.intValue()) {
				String[] items = line.split("\t");
				for (String item : items) {
					if (item.length() > 0) {
						// Items with no colon, or with one at the start, are skipped; the value is
						// everything after the first colon.
						int x = item.indexOf(':');
						if (x > 0) {
							String key = item.substring(0, x);
							String value = item.substring(x + 1);
							flags.global.put(key, value);
						}
					}
				}
			} else if (mode.intValue() == ModeTitle.intValue()) {
				String[] param = line.split(",");
				// Parses at most the stored count, so a shorter line leaves later flags unchanged
				// and extra entries are ignored.
				int size = param.length < sizeTitlemenu
					? param.length
					: sizeTitlemenu;
				for (int j = 0; j < size; j++) {
					flags.setTitleMenuFlag(j, param[j].equals("1"));
				}
			} else if (mode.intValue() == ModeAlbum.intValue()) {
				String[] param = line.split(",");
				int size = param.length < sizeAlbum
					? param.length
					: sizeAlbum;
				for (int j = 0; j < size; j++) {
					flags.setAlbumFlag(j, param[j].equals("1"));
				}
			} else if (mode.intValue() == ModeMemory.intValue()) {
				String[] param = line.split(",");
				int size = param.length < sizeMemory
					? param.length
					: sizeMemory;
				for (int j = 0; j < size; j++) {
					flags.setMemoryFlag(j, param[j].equals("1"));
				}
			} else if (mode.intValue() == ModeSelect.intValue()) {
				String[] param = line.split(",");
				int size = param.length < flags.select.length
					? param.length
					: flags.select.length;
				for (int j = 0; j < size; j++) {
					// A non-numeric entry makes Integer.parseInt throw, which ends the load.
					flags.select[j] = Integer.parseInt(param[j]);
				}
			}
		}
	}
}
