/*
 * Runs the message window of a text-adventure screen. TMessage paces how text appears: each frame
 * it reveals characters at a rate set by the message speed, or shows everything at once on a
 * center-key press or in skip mode, then waits for a key press or the auto timer before telling
 * the script to go on. The inner Message class owns all drawing state. It reads its layout from an
 * XML resource, builds either a bottom "window" frame or a full-screen "novel" frame, and draws
 * characters one by one into a text bitmap. Its render composes frame, face, text, name and an
 * animated key-wait mark into a bitmap shown by a full-screen ImageView. A message starts with
 * setString or addString, advances through tick, and ends when tick returns -1.
 */
package jp.garrerix.kotonoha;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds the pacing state shared by startMessage, tickMessage and tickMessageWait, and delegates
 * all drawing to meswin.
 */
public class TMessage {
	private Context context;
	private TScreenStatus tScreenStatus;
	/**
	 * When false, tickMessageWait advances straight away without waiting for a key.
	 */
	private boolean messageWait;
	/**
	 * Frames left before the next tickMessage draws text; it counts down by one per call.
	 */
	private int messageWaitCounter;
	/**
	 * Time in milliseconds when the text was last fully shown; auto mode measures its delay from
	 * here.
	 */
	private long autoTimer;
	/**
	 * When true, the next advance leaves a playing voice running; tickMessageWait clears it again
	 * after one advance.
	 */
	public boolean noCut;//ボイスを止めない
	public Message meswin;

	/**
	 * The context must be the Avg activity, because it is cast straight away.
	 */
	TMessage(Context context, TScreenStatus sts) {
		this.context = context;
		activity = (Avg) context;
		globaldata = activity.globaldata;
		// Must be set before Message is built, because the Message constructor sizes its base
		// bitmap from tScreenStatus.
		tScreenStatus = sts;
		meswin = new Message(context);
	}
	private Avg activity;
	private GlobalData globaldata;
	/**
	 * Speed 2 or skip mode shows the whole message at once and starts the auto timer; otherwise
	 * characters appear later through tickMessage.
	 */
	public void startMessage(boolean messageWait) {
		this.messageWait = messageWait;
		// 2 minus speed: a speed of 0 gives 2 frames, 1 gives 1, and 2 gives 0.
		messageWaitCounter = (2 - globaldata.environment.getMessageSpeed());
		if (activity.isSkip() || globaldata.environment.getMessageSpeed() == 2) {
			meswin.setVisible(true);
			meswin.flashChar();
			autoTimer = System.currentTimeMillis();
		}
	}

	/**
	 * Resets only the frame countdown; text already drawn and the reading position stay as they
	 * are.
	 */
	public void restartMessage() {
		messageWaitCounter = (2 - globaldata.environment.getMessageSpeed());
	}

	/**
	 * Called once per frame while text is appearing. A center press or skip mode draws all
	 * remaining text at once. Otherwise, when the countdown reaches zero, meswin.tick draws the
	 * next character and returns its wait, and the countdown becomes (1 + wait) times (2 - speed).
	 * For example, wait 3 at speed 1 gives 4 frames, and at speed 0 gives 8.
	 */
	public void tickMessage(TKey key) {
		if (key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || activity.isSkip()) {
			// Only a real center press is consumed here; skip mode leaves the key as it is.
			if (key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
				key.clear();
				key.clearKeyCode();
			}
			messageWaitCounter = 0;
			meswin.flashChar();
			autoTimer = System.currentTimeMillis();
		} else {
			if (--messageWaitCounter <= 0) {
				int wait = meswin.tick();
				// -1 means the string has no more characters, so the auto timer starts from this
				// moment.
				if (wait == -1) {
					autoTimer = System.currentTimeMillis();
				}
				messageWaitCounter = (1 + wait)
						* (2 - globaldata.environment.getMessageSpeed());
			}
		}
	}

	/**
	 * Called once per frame after the text is complete. Two separate checks can each tell the
	 * script to continue: the auto-mode timer, and a key, skip or no-wait condition.
	 */
	public void tickMessageWait(TKey key) {
		if(activity.isAuto()){
			// The auto delay is (2 - autoSpeed) seconds after autoTimer; for example, autoSpeed 0
			// waits 2000 ms and autoSpeed 2 waits 0 ms.
			if((autoTimer + ((2-globaldata.environment.getAutoSpeed()) *1000))<System.currentTimeMillis()) {
				// Auto mode also holds until the voice has finished, so spoken lines are not cut
				// off.
				if (!((Avg)context).tmediaplayer.isPlayingVoice())
				{
					((Avg)context).localdata.script.setVoice(null);
					activity.setInitScriptTick();
					((Avg)context).tScript.flashDelay();
				}
			}
		}

		// Advances on a center press, in skip mode, or at once when the message was started
		// without a key wait.
		if (key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || activity.isSkip() ||   !messageWait               ) {
			if (key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
				key.clear();
				key.clearKeyCode();
			}
			// The voice is stopped only if noCut is off, a voice is playing, and the voice-cut
			// setting is enabled.
			if (!noCut                           &&
					 activity.tmediaplayer.isPlayingVoice() &&
					 ((Avg)context).globaldata.environment.getVoiceCut()
					)       //while need cut
			{
				activity.tmediaplayer.stopVoice(false);
			}

			// noCut protects only one advance, so it is cleared whether or not it was used.
			noCut=false;
			// Turns off the key-wait mark so render stops drawing it for the finished message.
			meswin.setKeyWait(false);
			activity.localdata.script.setVoice(null);
			// The same three calls as the auto branch: clear the voice, reset the script tick, and
			// flush the script delay so the next command runs.
			activity.setInitScriptTick();
			((Avg)context).tScript.flashDelay();

			// In skip mode, sets nowait on the activity as well.
			if(((Avg)context).isSkip()) ((Avg)context).nowait = true;
		}
	}

	public void startMessageWindowOff() {
		if (meswin.getVisible())
			meswin.setVisible(false);
	}

	public void tickMessageWindowOff(int step) {
		meswin.setVisible(true);
	}
	/**
	 * The drawing cache is switched off and on again so getDrawingCache returns a fresh snapshot
	 * of the overlay. That snapshot is cropped to the visible surface and stretched over the whole
	 * target canvas. Nothing is drawn when the window is hidden or the snapshot is null.
	 */
	public void renderMessageView(Canvas canvas){
		if (meswin.getVisible()) {
			meswin.imageView.setDrawingCacheEnabled(false);
			meswin.imageView.setDrawingCacheEnabled(true);
			Bitmap meswinbmp = meswin.imageView.getDrawingCache();
			if (meswinbmp != null) {
				// Source area is the surface's offset and size within the view; for example, left
				// 40, top 0, 800x480 gives Rect(40, 0, 840, 480).
				Rect srcRect = new Rect(
						((Avg)context).tScreenStatus.left,
						((Avg)context).tScreenStatus.top,
						((Avg)context).tScreenStatus.left
								+ ((Avg)context).tScreenStatus.surfaceWidth,
						((Avg)context).tScreenStatus.top
								+ ((Avg)context).tScreenStatus.surfaceHeight);
				int cw = canvas.getWidth();
				int ch = canvas.getHeight();
				Rect dstRect = new Rect(0, 0, cw, ch);
				canvas.drawBitmap(meswinbmp, srcRect, dstRect, null);
			}
		}
	}

	/**
	 * Keeps the message window's layout, bitmaps and reading position. Text is drawn into
	 * stringimage as it appears, and render composes everything into imageBase, which imageView
	 * displays.
	 */
	class Message {
		public static final int ModeWindow = 0;
		public static final int ModeNovel = 1;

		private final int START = 0; // 待機状態（スタート）
		private final int RESTART = 1; //再描画

		// 横幅、高さ、pitch関係（NovelMode）
		private int windowwidth;// メッセージウィンドウの幅
		private int windowheight;// メッセージウィンドウの高さ
		private int windowx;// メッセージウィンドウの左上ｘ座標
		private int windowy;// メッセージウィンドウの左上ｙ座標
		private int messagewidth;// １行の幅
		/**
		 * Sum of the pitches drawn by the last drawChars or drawChars2 call.
		 */
		private int lastWidth;// drawCHarsで最後に描画した占める幅(pitch合計値)

		// pitch関係データ
		private int fontSize = 24;// フォントの大きさ
		private int fontSizeDefault = 24;// デフォルトフォントの大きさ
		private int nameFontSize = 24;// デフォルトネームフォントの大きさ
		private int messageLength;// １行の文字数
		/**
		 * Current horizontal step per character, copied from WinPitchX or NovelPitchX by setMode.
		 */
		private int fontPitchX = 24;//拡縮に伴う実際のPitchX
		private int fontPitchY = 26;//拡縮に伴う実際のPitchY
		private int WinPitchX = 24;// ウィンドウフォントの標準間隔（横）
		private int WinPitchY = 26;// ウィンドウフォントの標準間隔（縦）
		private int winMessageLength;// ウィンドウモードの１行の文字数
		private int NovelPitchX = 24;// ノベルフォントの標準間隔（横）
		private int NovelPitchY = 26;// ノベルフォントの標準間隔（縦）
		private int novelMessageLength;// ノベルモードの１行の文字数
		/**
		 * The *Ad values are pitch minus the default font size; for example, WinPitchY 26 with
		 * font size 24 gives 2.
		 */
		private int fontPitchXAd = 0;//拡縮補正値
		private int fontPitchYAd = 2;//拡縮補正値
		private int WinPitchXAd = 0;//拡縮補正値
		private int WinPitchYAd = 2;//拡縮補正値
		private int NovelPitchXAd = 0;//拡縮補正値
		private int NovelPitchYAd = 2;//拡縮補正値

		// 関係画像データ
		private Bitmap frameimage;// ウィンドウ画像
		private Bitmap nameframeimage;// 名前ウィンドウ画像
		private Bitmap stringimage;// テキストのみの画像
		private Bitmap nameimage;//名前のみの画像
		private Bitmap keywaitimage;//キー待ち画像
		public Bitmap faceimage;//顔イメージ
		private Bitmap exstringimage;//外字イメージ
		// 関係キャンバス
		private Canvas stringcanvas;// テキスト画像へのcanvas
		private Canvas namecanvas;//ネーム画像へのcanvas

		// 表示位置・表示位置関係データ
		private Map<Integer,WinPos>winPos = new HashMap<>();
		private Map<Integer,NovelPos>novelPos = new HashMap<>();
		private int nameOffsetX;//名前ウィンドウX位置
		private int nameOffsetY;//名前ウィンドウY位置
		private int nameStringOffsetX;//名前X位置
		private int nameStringOffsetY;//名前Y位置
		private int nameCenter;//名前のセンタリング
		private int winMessagex;// ウィンドウモードの左端
		private int winMessagey;// ウィンドウモードのテキスト先頭
		private int novelMessagex;// ノベルモードの左端
		private int novelMessagey;// ノベルモードの初期テキスト
		private int maxNameWidth;//ネームの最大幅
		private int messagex;// 左端
		private int messagey;// 初期テキスト先頭
		private int fx;// 現在のテキスト位置
		private int fy;// 現在のテキスト位置
		private int lastfx;// 最後の場所
		private int lastfy;// 最後の場所
		/**
		 * Number of characters the next tick draws at once before going on; addString sets it and
		 * tick resets it to 0.
		 */
		private int renderpoint;// 描き込み制御
		private int mode;// WINDOWモードかＮＯＶＥＬモードか
		/**
		 * Where the key-wait mark goes in novel mode: 0 after the last character, 1 at a fixed
		 * position, 2 not drawn.
		 */
		private int novelWaitMode;// 0,1,2
		private int namewidth;
		private int lastNameWidth;
		int strokeColor;

		private int waitx;// キー待ちのx位置
		private int waity;// キー待ちのy位置
		/**
		 * Number of animation frames laid side by side in the key-wait image; each frame is the
		 * image width divided by this.
		 */
		private int waitImgClip;//キー待ちのクリップ

		private Avg avg;
		private Canvas canvasBase;// ダミーキャンバス
		private Bitmap imageBase;// ダミービットマップ
		private ImageView imageView;// imageview
		private long keyTime;
		/**
		 * True once the whole message is drawn; together with keywait it shows the key-wait mark.
		 */
		private boolean messagefinish;// 表示待ち
		/**
		 * Set by addString so that the first batch redraw erases the previous text before drawing.
		 */
		private boolean addClear;// 加筆時の前消去フラグ
		private int waitInterval;//アニメーション間隔
		public int faceDefaultX;//顔表示位置X
		public int faceDefaultY;//顔表示位置Y
		private int frameType;//フレームイメージ種類
		private int xNameColor;//ネームカラー //ヘッダに設定があれば優先
		private int xNameShadowColor;//ネーム影カラー
		private int xMessageColor;//メッセージカラー
		private int xMessageShadowColor;//メッセージ影カラー

		private Paint.FontMetrics fontMetrics;
		private Paint textPaint;// テキストペイント
		private Paint textPaint2;// テキストペイント（縁と影）
		private Paint textPaint3;//テキストペイント（ネームの縁と影）
		private boolean visible;

		/**
		 * Characters drawn so far by putChar(); the batch redraw starts counting from it.
		 */
		private int fcnt;// 現在の表示レンダー位置
		private boolean keywait;
		/**
		 * Forces the key-wait mark on, even when the window is hidden or the message is
		 * unfinished.
		 */
		private boolean keywaitEx;
		private TString string;
		private int exOffsetY;//外字描画オフセット

		/**
		 * Reads the layout XML tag by tag: each known start tag's text is parsed into its field,
		 * and unknown tags are skipped. An IOException or XmlPullParserException ends parsing
		 * quietly and keeps whatever was read so far. A bad number or a short WinPos/NovelPos list
		 * is not caught here. After parsing, the paints are built and the window starts hidden, in
		 * window mode.
		 */
		public Message(Context context) {
			avg= (Avg)context;
			Resources r = context.getResources();
			XmlResourceParser p = r.getXml(R.xml.xml_meswin);
			try {
				int e = p.getEventType();
				while (e != XmlPullParser.END_DOCUMENT) {
					if (e == XmlPullParser.START_TAG) {
						if (p.getName().equals("FontSize")) {
							// nextText reads the element's text and leaves the parser on its end
							// tag, so the p.next() below moves past it.
							fontSizeDefault = Integer.parseInt(p.nextText());
						}else if(p.getName().equals("WinPos")){
							// Ten comma-separated values: the frame-type key, then the nine WinPos
							// fields in the order of the comment below.
							String[] pos = p.nextText().split(",");
							//ノンウィンドウ,メッセージ左,メッセージ上,名前枠左,名前枠上,名前文字左,名前文字上,中央化,キー左,キー上
							winPos.put(Integer.parseInt(pos[0]),new WinPos(Integer.parseInt(pos[1]),Integer.parseInt(pos[2]),
									Integer.parseInt(pos[3]),Integer.parseInt(pos[4]),
									Integer.parseInt(pos[5]),Integer.parseInt(pos[6]),
									Integer.parseInt(pos[7]),
									Integer.parseInt(pos[8]),Integer.parseInt(pos[9])));
						}else if(p.getName().equals("NovelPos")){
							// Six values: the frame-type key, message x and y, key-wait mode, and
							// key-wait x and y.
							String[] pos = p.nextText().split(",");
							//ノンウィンドウ,メッセージ左,メッセージ上,モード,キー左,キー上
							novelPos.put(Integer.parseInt(pos[0]),new NovelPos(Integer.parseInt(pos[1]),Integer.parseInt(pos[2]),Integer.parseInt(pos[3]),
									Integer.parseInt(pos[4]),Integer.parseInt(pos[5])));
						} else if (p.getName().equals("WinPitchX")) {
							WinPitchX = Integer.parseInt(p.nextText());
						} else if (p.getName().equals("WinPitchY")) {
							WinPitchY = Integer.parseInt(p.nextText());
						} else if (p.getName().equals("NovelPitchX")) {
							NovelPitchX = Integer.parseInt(p.nextText());
						} else if (p.getName().equals("NovelPitchY")) {
							NovelPitchY = Integer.parseInt(p.nextText());
						} else if (p.getName().equals("WinLength")) {
							winMessageLength = Integer.parseInt(p.nextText());
						} else if (p.getName().equals("WinLineCount")) {
							winLineCount = Integer.parseInt(p.nextText());
						} else if (p.getName().equals("NovelLength")) {
							novelMessageLength = Integer.parseInt(p.nextText());
						} else if (p.getName().equals("NameFontSize")) {
							nameFontSize = Integer.parseInt(p.nextText());
						} else if (p.getName().equals("MaxNameWidth")) {
							maxNameWidth = Integer.parseInt(p.nextText());
						} else if (p.getName().equals("WaitInterval")) {
							waitInterval = Integer.parseInt(p.nextText());
						} else if (p.getName().equals("WaitImgClip")) {
							waitImgClip = Integer.parseInt(p.nextText());
						} else if (p.getName().equals("ExWinOffsety")) {
							exOffsetY = Integer.parseInt(p.nextText());
						} else if (p.getName().equals("FaceX")) {
							faceDefaultX = Integer.parseInt(p.nextText());
						} else if (p.getName().equals("FaceY")) {
							faceDefaultY = Integer.parseInt(p.nextText());
						} else if (p.getName().equals("NameColor")) {
							// Colors go through TF.strToInt; a value of 0 for NameColor later
							// means no header color was given.
							xNameColor = TF.strToInt(p.nextText());
						} else if (p.getName().equals("NameShadowColor")) {
							xNameShadowColor = TF.strToInt(p.nextText());
						} else if (p.getName().equals("MessageColor")) {
							xMessageColor = TF.strToInt(p.nextText());
						} else if (p.getName().equals("MessageShadowColor")) {
							xMessageShadowColor = TF.strToInt(p.nextText());
						}
					}
					e = p.next();
				}

			} catch (IOException e1) {
			} catch (XmlPullParserException e1) {
			}
			// Runs after the try, so the parser is closed even when parsing stopped on an
			// exception.
			p.close();
			//フォントサイズは共通のものを使う
			fontSize = fontSizeDefault;
			//デフォルトフォントサイズを登録
			((Avg)context).localdata.script.setFontSizeDefault(fontSizeDefault);
			//仮補正値で補正
			WinPitchXAd =WinPitchX  - fontSizeDefault;
			WinPitchYAd =WinPitchY  - fontSizeDefault;
			NovelPitchXAd =NovelPitchX  - fontSizeDefault;
			NovelPitchYAd =NovelPitchY  - fontSizeDefault;
			avg.localdata.script.setFontSize(fontSize);

			// Starting from -1 makes setMode(0) see a mode change and load the window layout.
			// Because imageView is still null at this point, setMode skips setting the alpha.
			mode =-1;
			frameType = 0;
			setMode(0);
			// A full-screen overlay view added on top of the activity's content.
			imageView = new ImageView(avg);
			((Avg)context).addContentView(imageView, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

			// Canvas-sized ARGB bitmap that render clears and redraws each time; canvasBase draws
			// into it.
			imageBase = Bitmap.createBitmap(tScreenStatus.canvasWidth,
					tScreenStatus.canvasHeight, Bitmap.Config.ARGB_8888);
			canvasBase = new Canvas(imageBase);
			imageView.setImageBitmap(imageBase);

			// textPaint draws the text fill and outline, textPaint2 the semi-transparent stroked
			// shadow of the message, and textPaint3 the filled shadow of the name.
			textPaint = new Paint(
					Paint.ANTI_ALIAS_FLAG);
			textPaint.setTextSize(this.fontSize);
			textPaint.setColor(Color.WHITE);
			textPaint.setTypeface(avg.typeface);
			textPaint2 = new Paint(
					Paint.ANTI_ALIAS_FLAG);
			textPaint2.setTextSize(this.fontSize);
			textPaint2.setColor(xMessageShadowColor);
			textPaint2.setAntiAlias(true);//アンチエイリアス
			textPaint2.setStrokeWidth(2f);
			textPaint2.setAlpha(160);
			textPaint2.setTypeface(avg.typeface);
			textPaint2.setStyle(Paint.Style.STROKE);
			textPaint3 = new Paint(
					Paint.ANTI_ALIAS_FLAG);
			textPaint3.setTextSize(this.fontSize);
			textPaint3.setColor(xNameShadowColor);
			textPaint3.setAntiAlias(true);//アンチエイリアス
			textPaint3.setStrokeWidth(1.5f);
			textPaint3.setAlpha(128);
			textPaint3.setTypeface(avg.typeface);
			textPaint3.setStyle(Paint.Style.FILL_AND_STROKE);

			// Used by drawChar to turn a top-left y into a baseline.
			fontMetrics = textPaint.getFontMetrics();

			keywaitimage = avg.tstorage.loadImage("keywait");

			// 情報の設定
			visible = false;
			imageView.setVisibility(View.INVISIBLE);
			namewidth = 0;
		}

		private int winLineCount;

		/**
		 * The delta canvas is invalidated only on a change from visible to hidden, so the area
		 * behind the window is redrawn.
		 */
		public void setVisible(boolean b) {
			if (visible != b && b == false)
				((Avg)context).tCanvasDelta.invalidate();
			visible = b;
			imageView.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
		}

		/**
		 * When the state differs, draws the window first and then shows it, so it never appears
		 * with stale content.
		 */
		public void fadeVisible(boolean b) {
			if (visible != b) {
				render();
				((Avg)context).tCanvasDelta.invalidate();
				visible = true;
				imageView.setVisibility(View.VISIBLE);
			}
		}

		//visibleは１フレームでも変化した時点で切り替えられることに注意
		public boolean getVisible() {
			return visible;
		}

		/**
		 * Returns early only when both the mode and the script's frame type are unchanged.
		 * Otherwise it reloads the positions for the frame type, the frame images, and a
		 * transparent text bitmap the size of the frame. If the ARGB_8888 allocation runs out of
		 * memory, it retries with ARGB_4444. The window frame is centered horizontally and sits on
		 * the bottom edge; for example, canvas 800x480 with a 760x160 frame gives windowx 20 and
		 * windowy 320.
		 */
		public void setMode(int mode) {
			messagefinish = false;
			addClear = false;
			if (this.mode != mode) {
				this.mode = mode;
				((Avg)context).localdata.script.setMessageMode(mode);
			} else if (frameType == ((Avg)context).localdata.script.getFrameType())
				return;//既に変更後のモードと同じ場合は無視

			frameType = ((Avg)context).localdata.script.getFrameType();//フレームを登録

			if (imageView != null) {
				// Resets any fade left by setAlpha, so the new frame starts fully opaque.
				imageView.setAlpha(255);//一度透明度を最大にする
			}

			fontSize = fontSizeDefault;
			int ft = ((Avg)context).localdata.script.getFrameType();
			if (mode == ModeWindow) {
				// The current frame type must have a WinPos entry from the XML; otherwise wp is
				// null here.
				WinPos wp = winPos.get(ft);
				winMessagex=wp.message.x;
				winMessagey=wp.message.y;
				nameOffsetX=wp.namewin.x;
				nameOffsetY=wp.namewin.y;
				nameStringOffsetX=wp.namestr.x;
				nameStringOffsetY=wp.namestr.y;
				nameCenter=wp.nameCenter;
				waitx=wp.wait.x;
				waity=wp.wait.y;

				fx = messagex = winMessagex;
				fy = messagey = winMessagey;
				messageLength = winMessageLength;

				// フレーム画像コピー
				String[] frame = ((Avg)context).localdata.script.getFrameImage();
				if(frameimage!=null)frameimage.recycle();
				if(nameframeimage!=null)nameframeimage.recycle();
				frameimage =  avg.tstorage.loadImage(frame[0]);
				nameframeimage =  avg.tstorage.loadImage(frame[1]);
				// ウィンドウ位置
				windowwidth = frameimage.getWidth();
				windowheight = frameimage.getHeight();
				windowx = (tScreenStatus.canvasWidth - windowwidth) / 2;
				windowy = tScreenStatus.canvasHeight - windowheight;
				// カレントpitchの設定
				this.fontPitchX = WinPitchX;
				this.fontPitchY = WinPitchY;
				this.fontPitchXAd = WinPitchXAd;
				// Line width in pixels; for example, pitch 24 plus 0 with 20 characters gives 480.
				messagewidth = (fontPitchX+fontPitchXAd) * messageLength;
				// ウィンドウコピー
				if(stringimage!=null)stringimage.recycle();//次の次に使う予定のないものはここで破棄
				try{
					stringimage = Bitmap.createBitmap(windowwidth, windowheight,
							Bitmap.Config.ARGB_8888);
				} catch (java.lang.OutOfMemoryError e) {
					stringimage = Bitmap.createBitmap(windowwidth, windowheight,
							Bitmap.Config.ARGB_4444);
				}

				stringimage.eraseColor(android.graphics.Color.TRANSPARENT);
				stringcanvas = new Canvas(stringimage);
				if(nameimage!=null)nameimage.recycle();
				// The name layer is the window's width and 1.5 times the name font size tall; 24
				// gives 36.
				nameimage = Bitmap.createBitmap(windowwidth,
						this.nameFontSize*3/2, Bitmap.Config.ARGB_8888);
				nameimage.eraseColor( android.graphics.Color.TRANSPARENT);
				namecanvas = new Canvas(nameimage);
			} else if (mode == ModeNovel) {
				NovelPos np = novelPos.get(ft);
				novelMessagex=np.novel.x;
				novelMessagey=np.novel.y;
				novelWaitMode=np.mode;
				waitx=np.wait.x;
				waity=np.wait.y;

				fx = messagex = novelMessagex;
				fy = messagey = novelMessagey;
				messageLength = novelMessageLength;

				// フレーム画像コピー
				if(frameimage!=null)frameimage.recycle();
				// Frame type 0 loads "mesnovel", and frame type 3 loads "mesnovel3".
				frameimage =  avg.tstorage.loadImage("mesnovel"+(ft>0?ft:""));
				if(nameframeimage!=null)nameframeimage.recycle();
				nameframeimage =  null;
				// ウィンドウ位置
				windowwidth = frameimage.getWidth();
				windowheight = frameimage.getHeight();
				// The novel frame is drawn from the top-left corner of the canvas.
				windowx = 0;
				windowy = 0;
				// カレントpitchの設定
				this.fontPitchX = NovelPitchX;
				this.fontPitchY = NovelPitchY;
				this.fontPitchXAd = NovelPitchXAd;
				messagewidth = (fontPitchX+fontPitchXAd) * messageLength;
				// ウィンドウコピー
				if(stringimage!=null)stringimage.recycle();//次の次に使う予定のないものはここで破棄
				try{
					stringimage = Bitmap.createBitmap(windowwidth, windowheight,
							Bitmap.Config.ARGB_8888);
				} catch (java.lang.OutOfMemoryError e) {
					System.gc();
					stringimage = Bitmap.createBitmap(windowwidth, windowheight,
							Bitmap.Config.ARGB_4444);
				}
				stringimage.eraseColor(android.graphics.Color.TRANSPARENT);
				stringcanvas = new Canvas(stringimage);
				if(nameimage!=null)nameimage.recycle();//次の次に使う予定のないものはここで破棄
				// Novel mode has no name plate, so its bitmap and canvas are released.
				nameimage = null;
				namecanvas = null;
			}
		}

		public int getMode(){
			return mode;
		}


		public void render() {
			render(0,0);
		}

		/**
		 * Clears the base bitmap, then draws the frame, face, text layer, name plate and animated
		 * key-wait mark, each shifted by the offset. When hidden, it draws only a forced key-wait
		 * mark and releases the face image.
		 */
		public void render(int offsetX,int offsetY) {
			Canvas canvas = canvasBase;
			imageBase.eraseColor(android.graphics.Color.TRANSPARENT);

			//visibleは１フレームでも変化した時点で切り替えられることに注意
			if (visible) {
				TF.DrawBitmap(canvas, frameimage, windowx+offsetX, windowy+offsetY);
				// Loads the face on demand from the script's stored name, unless that name is
				// "clear".
				if(faceimage == null && !"clear".equals(((Avg)context).localdata.script.getFaceFileName()))
					setFaceWindow(
							((Avg)context).localdata.script.getFaceFileName(),
							((Avg)context).localdata.script.getFaceX()+offsetX,
							((Avg)context).localdata.script.getFaceY()+offsetY);
				if(faceimage !=null)
					TF.DrawBitmap(canvas, faceimage, (int)(((Avg)context).localdata.script.getFaceX()*  avg.tScreenStatus.canvasScale)+offsetX,
							(int)(((Avg)context).localdata.script.getFaceY()*avg.tScreenStatus.canvasScale)+offsetY);
				TF.DrawBitmap(canvas, stringimage, windowx+offsetX, windowy+offsetY);

				if (mode == ModeWindow) {//名前描画
					if(namewidth>0) {//名前が既に設定されておれば
						if(nameframeimage!=null){//名前枠貼り付け
							int nx = windowx + nameOffsetX+offsetX;
							// The name plate sits above the window's top edge, moved by
							// nameOffsetY.
							int ny = windowy - nameframeimage.getHeight()+nameOffsetY+offsetY;
							TF.DrawBitmap(canvas,nameframeimage, nx, ny);
							if(nameCenter==0) {
								TF.DrawBitmap(canvas, nameimage, nx + nameStringOffsetX, ny + nameStringOffsetY);
							}else{//センタリング
								int nnx = nx + nameStringOffsetX;
								int nny = ny + nameStringOffsetY;
								int nw = lastNameWidth;
								int nh = nameimage.getHeight();
								// Centering example: maxNameWidth 200 and name width 120 give a 40
								// px offset. A 250 px name gets offset 0, and its full width is
								// scaled into 200 px.
								int nsx = nw>maxNameWidth?0:(maxNameWidth-nw)/2;//オフセット値
								nw = nw>maxNameWidth?maxNameWidth:nw;
								canvas.drawBitmap(nameimage, new Rect(0,0,lastNameWidth,nh), new Rect(nnx+nsx, nny, nnx+nsx+nw, nny+nh),null);
							}
						}
					}
				}
				// Novel wait mode 2 never shows the key-wait mark.
				if(!(mode == ModeNovel && novelWaitMode==2)){//クリック待ち描画しないモード
					if ((messagefinish && keywait) || keywaitEx) {
						int waitwidth = keywaitimage.getWidth()/waitImgClip;
						int waitheight = keywaitimage.getHeight();
						int waitx = offsetX;
						int waity = offsetY;
						// Animation frame index: (elapsed ms / waitInterval) % waitImgClip; 1250
						// ms at 100 ms over 8 frames gives frame 4. Both XML values must be
						// nonzero.
						int anmTime = (int) (System.currentTimeMillis() - keyTime)
								/ waitInterval % waitImgClip;
	
						if (mode == ModeWindow) {//モードウィンドウ
							// Window mode places the mark at the frame's bottom-right corner,
							// moved inward by the XML key-wait offsets.
							waitx = windowx + windowwidth - waitwidth - this.waitx+offsetX;//クリックの位置はモードに従って
							waity = windowy + windowheight - waitheight - this.waity+offsetY;
						} else if(novelWaitMode==0){//ノベル
							// Novel mode 0 places the mark 8 px after the last character, with its
							// bottom aligned about a font height below that line's top.
							waitx = lastfx + 8+offsetX;
							waity = fontSize+lastfy
									- keywaitimage.getHeight()+offsetY+4;
						}else if(novelWaitMode==1){//ノベル固定位置
							waitx = windowx + windowwidth - waitwidth - this.waitx+offsetX;
							waity = windowy + windowheight - waitheight - this.waity+offsetY+10;
						}
						// In skip or auto mode the mark is not drawn, but the invalidation below
						// still happens.
						if(!avg.isSkip() && !avg.isAuto())
							canvas.drawBitmap(keywaitimage, new Rect(waitwidth * anmTime, 0,
										waitwidth * anmTime + waitwidth, waitheight), new Rect(waitx, waity,
										waitx + waitwidth, waity + waitheight), null);
						((Avg)context).tCanvasDelta.invalidate();
						imageView.invalidate();
					}
				}
			} else {//非表示時
				if (keywaitEx) {
					// Makes the overlay visible again so the forced mark can be seen while the
					// window itself stays hidden.
					if(imageView.getVisibility()==View.INVISIBLE)
						imageView.setVisibility(View.VISIBLE);//Canvas描画を許可。
					int waitwidth = keywaitimage.getWidth()/waitImgClip;
					int waitheight = keywaitimage.getHeight();
					int anmTime = (int) (System.currentTimeMillis() - keyTime)
							/ waitInterval % waitImgClip;

					// Always uses the window-mode bottom-right formula, whatever the mode.
					int waitx = windowx + windowwidth - waitwidth - this.waitx;//クリックの位置はモードに従って
					int waity = windowy + windowheight - waitheight - this.waity;

					if(!avg.isSkip() && !avg.isAuto())
						canvas.drawBitmap(keywaitimage, new Rect(waitwidth * anmTime, 0,
									waitwidth * anmTime + waitwidth, waitheight), new Rect(waitx, waity,
									waitx + waitwidth, waity + waitheight), null);
					((Avg)context).tCanvasDelta.invalidate();
					imageView.invalidate();
				}else{
					if(imageView.getVisibility()==View.VISIBLE)
						imageView.setVisibility(View.INVISIBLE);//Canvas描画を拒否
				}

				// The face is reloaded from the script's face name the next time a visible render
				// finds it null.
				if(faceimage !=null){//非表示中は顔画像を解放
					faceimage.recycle();
					faceimage = null;
				}
			}

		}

		public void setAlpha(int alpha) {
			imageView.setAlpha(alpha);
		}

		/**
		 * When addString left a batch count, first redraws that many characters at once, then
		 * draws the next step normally. A return of -1 marks the message finished.
		 */
		public int tick() {
			int wait;
			if (renderpoint == 0) {
				wait = putChar();
			} else {
				putChar(renderpoint);
				wait = putChar();
				renderpoint = 0;
			}
			if (wait == -1) {
				messagefinish = true;
			}
			return wait;
		}

		/**
		 * Builds the TString twice. The first pass uses the name font size, so the name is
		 * measured and drawn into nameimage at that size, with a 1 px shadow from textPaint3 under
		 * the fill. The second pass rebuilds it at the message font size, and for centered text
		 * measures its width to set the start x. The window is shown, and reading restarts at the
		 * first character.
		 */
		public void setString(String message) {
			setNameFontSize(nameFontSize);
			//ここで一度nameが取得されるようにする
			string = new TString(message, xMessageColor, this.nameFontSize, this.nameFontSize+this
					.fontPitchXAd,
					textPaint);
			fcnt = 0;
			messagefinish = false;
			keyTime = System.currentTimeMillis();

			setVisible(true);
			if (mode == ModeWindow) {
				strokeColor = xMessageShadowColor;
				fx = getMessageX();
				fy = messagey;
				stringimage.eraseColor(android.graphics.Color.TRANSPARENT);
				namewidth = string.getNameWidth(true);
				nameimage.eraseColor(android.graphics.Color.TRANSPARENT);
				String name = string.getName();
				int length = name.length();
				// Baseline of the name: name font size plus the vertical pitch adjustment, for
				// example 24 + 2 = 26.
				int y = nameFontSize+this.fontPitchYAd;
				namecanvas.drawText(name, 0, length, 1f, y+1, textPaint3);
				// A header color of 0 means none was given, so the string's own color is used.
				if(xNameColor ==0)textPaint.setColor(string.getColor());//文字ごとの色は無視
				else textPaint.setColor(xNameColor);//ヘッダ指定があれば優先
				textPaint.setStyle(Paint.Style.FILL);
				namecanvas.drawText(name, 0, length, 0f, y, textPaint);
				// Measured while textPaint still has the name size from setNameFontSize; centering
				// in render uses it.
				lastNameWidth = (int)textPaint.measureText(name, 0,length);
			} else if (mode == ModeNovel) {//色セット
				strokeColor = Color.TRANSPARENT;
			}

			// Both branches call setFontSize, which puts the paints back to the message size after
			// the name was drawn at the name size.
			if(fontSize!= ((Avg)context).localdata.script.getFontSize())
				setFontSize(((Avg)context).localdata.script.getFontSize());
			else
				setFontSize(fontSize);
			//リロードして再度センタリングの有無を反映
			string = new TString(message, xMessageColor, fontSize, fontSize+this.fontPitchXAd,
					textPaint);
			// stringWidth is known only after makeStringWidth, so fx is recomputed here.
			if(string.center){//ここで取得しないとセンタリングで利用出来るサイズが取得できない
				string.makeStringWidth(textPaint);
				fx = getMessageX();
			}

			renderpoint = 0;
		}

		/**
		 * Centered text starts at (windowwidth - stringWidth) / 2; for example, (760 - 400) / 2 =
		 * 180. Otherwise it starts at the mode's left margin.
		 */
		private int getMessageX() {
			if(string!=null && string.center){//指定があれば中央化処理
				return (windowwidth - string.stringWidth)/2;
			}else return messagex;
		}

		/**
		 * Replaces the string and resets the position to the mode's origin. The next tick erases
		 * the old text, redraws the first `one` characters at once, and then goes on one step at a
		 * time.
		 */
		public void addString(String message, int one) {
			messagefinish = false;
			keyTime = System.currentTimeMillis();

			setVisible(true);
			string = new TString(message, xMessageColor, this.fontSize, this.fontSize + this.fontPitchXAd,
					textPaint);
			if (mode == ModeWindow) {
				fx = messagex = winMessagex;
				fy = messagey = winMessagey;
			} else {
				fx = messagex = novelMessagex;
				fy = messagey = novelMessagey;
			}
			fcnt = 0;
			renderpoint = one;
			addClear = true;

		}

		/**
		 * A size of 0 means the default from the XML. The result is stored in the script and
		 * applied to both message paints.
		 */
		public void setFontSize(int size) {
			if (size == 0)
				fontSize = fontSizeDefault;
			else
				fontSize = size;
			avg.localdata.script.setFontSize(fontSize);
			textPaint.setTextSize(fontSize);
			textPaint2.setTextSize(fontSize);
			fontMetrics = textPaint.getFontMetrics();
			messagewidth = (fontPitchX+fontPitchXAd) * messageLength;
		}

		/**
		 * Changes only the paints, not fontSize; setString calls setFontSize afterwards to restore
		 * the message size.
		 */
		public void setNameFontSize(int size) {
			textPaint.setTextSize( size);
			textPaint3.setTextSize( size);
			fontMetrics = textPaint.getFontMetrics();
			messagewidth = (fontPitchX+fontPitchXAd) * messageLength;
		}

		/**
		 * "clear" removes the face; any other name loads it and resets its position to the XML
		 * defaults.
		 */
		public void setFaceWindow(String filename){
			if(!"clear".equals(filename)){//clearは処理しない
				((Avg)context).localdata.script.setFaceFileName(filename);//なら登録
				faceimage = makeFace(filename);//作成
				((Avg)context).localdata.script.setFaceX( faceDefaultX);
				((Avg)context).localdata.script.setFaceY( faceDefaultY);
			}else{
				((Avg)context).localdata.script.setFaceFileName("clear");
				if(faceimage !=null){
					faceimage.recycle();
					faceimage = null;
				}
			}
		}

		/**
		 * Stores the name and position in the script and loads the image; render draws it at the
		 * stored position times canvasScale.
		 */
		public void setFaceWindow(String filename, int x, int y) {
			((Avg)context).localdata.script.setFaceFileName(filename);
			((Avg)context).localdata.script.setFaceX(x);
			((Avg)context).localdata.script.setFaceY(y);
			faceimage = makeFace(filename);
		}

		//face/filename窓用に拡大縮小考慮しない画像を作成しておく
		private Bitmap makeFace(String filename) {
			Bitmap bmp =((Avg)context).tstorage.loadImage("face/"+filename+".img");
			if(bmp == null)
				((Avg)context).localdata.script.setFaceFileName("clear");
			return bmp;
		}

		/**
		 * Line break: x goes back to the line start, and y moves down by pitch plus adjustment,
		 * for example 26 + 2 = 28.
		 */
		public void setCR() {
			fx  = getMessageX();
			fy += fontPitchY+this.fontPitchYAd;
		}

		public void setKeyWait(boolean kw) {
			keywait = kw;
		}

		public void setKeyWaitEx(boolean kw) {//keywaitに関わらずオブジェクトとして点灯する
			keywaitEx = kw;
		}

		/**
		 * Marks the message finished with a key wait, so the next render shows the mark at once.
		 */
		public void setKeyWait2() {
			messagefinish = true;
			keywait = true;
		}

		/**
		 * Drops the text and name and moves the position back to the start. The text layer is
		 * cleared, but nameimage keeps its pixels; render skips it while namewidth is 0.
		 */
		public void clearString() {
			string = null;
			fx = getMessageX();
			fy = messagey;
			namewidth = 0;
			stringimage.eraseColor( android.graphics.Color.TRANSPARENT);
			((Avg)context).tCanvasDelta.invalidate();
			imageView.invalidate();
		}

		/**
		 * Draws characters until it has drawn one ordinary visible character, then returns that
		 * character's wait. Name characters are drawn together in the same call. A wait of -2
		 * switches to flashing: every remaining character is drawn in this call and 0 is returned.
		 * Line breaks only move the position. With no string or no characters left, it returns -1.
		 */
		public int putChar() {
			TCharacter c;
			boolean flash= false;
			int wait=-1;
			if (string == null)
				return wait;

			while (true) {
				c = string.getCharacter(textPaint);
				// A null character or a '\0' character ends the string.
				if (c == null || c.character == '\0')
					break;
				if(c.character == '\n') {
					fx = getMessageX();//windowで改行が起きることを想定していない
					fy += fontPitchY+this.fontPitchYAd;
					continue;
				}else if (!"".equals(c.excharacter)) {//外字っぽいもの処理
					switch (c.character)//ダミー文字
					{
						case '\u5916':
							if (exstringimage != null) exstringimage.recycle();
							exstringimage = avg.tstorage.loadImage(c.excharacter);
							break;
						default:
							break;
					}
					stringcanvas.drawBitmap(exstringimage,fx - 1, fy - 1 + exOffsetY, null);
					// Emptying excharacter lets the next read of the same TCharacter return the
					// plain character.
					c.excharacter="";//次でorgが拾えるようとりあえず画像取得後キャラを無効化
				}else
					drawChar(stringcanvas, c.character, fx, fy, c.color);
				((Avg)context).tCanvasDelta.invalidate();
				imageView.invalidate();
				wait = c.wait;
				// Advances by the character's own pitch from TString, not by fontPitchX.
				fx += c.pitch ;
				lastfx = fx;
				lastfy = fy;
				fcnt ++;
				if (wait == -2)
				{
					flash = true;
					wait=0;
				}
				if(!flash && !c.isName) break;
			}
			return wait;
		}

		/**
		 * Draws characters with no per-character waits. It counts from fcnt and stops once the
		 * count reaches `one` or the string runs out. Line breaks are not counted. fcnt itself is
		 * left unchanged. Returns `one` unchanged, and a value of 0 or less draws nothing.
		 */
		public int putChar(int one) {
			TCharacter c;
			if (string == null || one <= 0)
				return one;
			// Only the first batch after addString erases the old text.
			if (addClear) {
				stringimage.eraseColor( android.graphics.Color.TRANSPARENT);
				addClear = false;
			}

			int count = fcnt;
			while (true) {
				c = string.getCharacter(textPaint);
				if(c != null && c.character == '\n') {
					fx = getMessageX();//windowで改行が起きることを想定していない
					fy += fontPitchY+this.fontPitchYAd;
					continue;
				}else{
					if (c == null)
						break;
					if (c.excharacter != "") {//外字っぽいもの処理
						switch (c.character) {
							case '\u5916'://ダミー文字
								if (exstringimage != null) exstringimage.recycle();
								exstringimage = avg.tstorage.loadImage(c.excharacter);
								break;
							default:
								break;
						}
						stringcanvas.drawBitmap(exstringimage, fx - 1, fy - 1 + exOffsetY, null);
						c.excharacter = "";//次でorgが拾えるようとりあえず画像取得後キャラを無効化
					} else {
						drawChar(stringcanvas, c.character, fx, fy, c.color);
					}
					((Avg)context).tCanvasDelta.invalidate();
					imageView.invalidate();

					fx += c.pitch ;
					lastfx = fx;
					lastfy = fy;
					if (++count >= one)
						break;
				}
			}

			return one;

		}
		/**
		 * Redraws from the string's current read position, with fcnt as both the start count and
		 * the limit.
		 */
		public void reputChar(){
			putChar(fcnt);
		}
		/**
		 * With count starting at Integer.MAX_VALUE, the first ++count wraps to Integer.MIN_VALUE,
		 * so the loop ends only when the string runs out, drawing every remaining character.
		 */
		public void flashChar() {
			fcnt = Integer.MAX_VALUE;
			putChar(Integer.MAX_VALUE);
			messagefinish = true;
		}

		/**
		 * Draws a whole string at once onto any canvas. It returns the color of the last
		 * character, or sc when the string is empty, so the caller can continue in that color. It
		 * also records the total pitch in lastWidth.
		 */
		public int drawChars(Canvas canvas, String s, int sx, int sy, int sc) {
			return drawChars(canvas, s, sx, sy, sc, 0);
		}

		/**
		 * Same as drawChars, except each character's shadow is drawn in ssc through drawChar2.
		 */
		public int drawChars2(Canvas canvas, String s, int sx, int sy, int sc, int ssc, int style) {
			TCharacter c;
			TString s_try = new TString(s, sc, this.fontPitchX, this.fontPitchX + this.fontPitchXAd,
					textPaint);
			int c_sc = sc;
			int w = sx;
			lastWidth = 0;
			while (true) {
				c = s_try.getCharacter(textPaint);
				if (c == null)
					break;
				if(c.character == '\n') {
					// A line break returns to the starting x and moves down by the line pitch.
					w = sx;
					sy += fontPitchY+this.fontPitchYAd;
					continue;
				}
				c_sc = c.color;
				drawChar2(canvas, c.character, w, sy, c.color, ssc, style);
				w += c.pitch;
				lastWidth += c.pitch;
			}
			return c_sc;
		}

		public int drawChars(Canvas canvas, String s, int sx, int sy, int sc,
							 int style) {
			TCharacter c;
			TString s_try = new TString(s, sc, this.fontPitchX, this.fontPitchX + this.fontPitchXAd, textPaint);
			int c_sc = sc;
			int w = sx;
			lastWidth = 0;
			while (true) {
				c = s_try.getCharacter(textPaint);
				if (c == null)
					break;
				if(c.character == '\n') {
					w = sx;
					sy += fontPitchY+this.fontPitchYAd;
					continue;
				}

				c_sc = c.color;
				drawChar(canvas, c.character, w, sy, c.color, style);
				w += c.pitch;
				lastWidth += c.pitch;
			}
			return c_sc;
		}

		/**
		 * Adds up all pitches and starts drawing at sx minus half of the total; for example, width
		 * 240 around sx 400 starts at 280.
		 */
		public int centeringChars2(Canvas canvas, String s, int sx, int sy, int sc, int ssc) {
			TString s_try = new TString(s, this.fontPitchX, this.fontPitchX + this.fontPitchXAd, textPaint);
			int w = 0;
			while (true) {
				TCharacter c = s_try.getCharacter(textPaint);
				if (c == null)
					break;
				w += c.pitch;
			}
			return drawChars2(canvas, s, sx - w / 2, sy, sc,ssc, 0);
		}

		public int centeringChars(Canvas canvas, String s, int sx, int sy, int sc) {
			return centeringChars(canvas, s, sx, sy, sc, 0);
		}

		/**
		 * Measures the same way as centeringChars2, then draws through drawChars with its outlined
		 * glyphs.
		 */
		public int centeringChars(Canvas canvas, String s, int sx, int sy,
								  int sc, int style) {
			TCharacter c;
			TString s_try = new TString(s, this.fontPitchX, this.fontPitchX + this.fontPitchXAd, textPaint);
			int w = 0;
			while (true) {
				c = s_try.getCharacter(textPaint);
				if (c == null)
					break;
				w += c.pitch;
			}
			return drawChars(canvas, s, sx - w / 2, sy, sc, style);
		}

		public void drawChar(Canvas canvas, char c, int x, int y, int tc){
			drawChar(canvas, c, x, y, tc, 0);
		}

		/**
		 * y is the top of the character; the baseline is y - fontMetrics.top, so top -22 at y 100
		 * gives 122. It draws three passes: a translucent stroked shadow at +1,+1, an outline 2 px
		 * wide in strokeColor, and the fill in tc. textPaint is left as FILL in color tc.
		 */
		public void drawChar(Canvas canvas, char c, int x, int y, int tc, int style) {
			char cc[] = new char[1];
			cc[0] = c;
			int sy = (int) (y - fontMetrics.top);
			//本文に影をつける
			canvas.drawText(cc, 0, 1, x + 1, sy + 1, textPaint2);
			textPaint.setColor(strokeColor);//可能なら影の色があればそれを使う
			textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			textPaint.setStrokeWidth(2f);
			canvas.drawText(cc, 0, 1, x, sy, textPaint);
			textPaint.setColor(tc);
			textPaint.setStyle(Paint.Style.FILL);
			canvas.drawText(cc, 0, 1, x, sy, textPaint);
		}

		/**
		 * Draws a hard shadow in ttc at +1,+1, then the fill in tc, both with textPaint's current
		 * style.
		 */
		public void drawChar2(Canvas canvas, char c, int x, int y, int tc, int ttc, int style) {
			char cc[] = new char[1];
			cc[0] = c;
			int sy = (int) (y - fontMetrics.top);

			textPaint.setColor(ttc);
			canvas.drawText(cc, 0, 1, x + 1, sy + 1, textPaint);
			textPaint.setColor(tc);
			canvas.drawText(cc, 0, 1, x, sy, textPaint);
		}


		public int getWindowLineCount() {
			return winLineCount;
		}

		//窓用設定列
		class WinPos{
			public WinPos(int mx, int my,int nx, int ny,int nsx, int nsy,int nc,int wx,int wy) {// メッセージ左,
				// メッセージ上, 名前枠左,名前枠上,名前文字左,名前文字上,名前センタリング,キー左,キー上
				message=new TPoint(mx,my);
				namewin=new TPoint(nx,ny);
				namestr=new TPoint(nsx,nsy);
				nameCenter=nc;
				wait=new TPoint(wx,wy);
			}

			TPoint message,namewin,namestr,wait;
			int nameCenter;//名前のセンタリング
		}
		//NOVELモード用設定列
		class NovelPos{
			public NovelPos(int mx, int my,int ntype,int wx,int wy) {// メッセージ左,
				// メッセージ上, キー待ちモード(0:文末 1:固定位置 2:非表示), キー左, キー上
				novel=new TPoint(mx,my);
				mode=ntype;
				wait=new TPoint(wx,wy);
			}
			TPoint novel,wait;
			int mode;
		}
	}
}
