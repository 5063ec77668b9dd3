/*
 * Shows script dialogue in one or more conversation windows, each made of a message panel, a name
 * panel and an animated key-wait mark, built from window types read from meswin.txt, with a macro
 * dictionary read from dic.txt. Script calls such as setText, locate, showWindow and hideWindow
 * act on the window whose id is in currentWindowId. tick() measures the milliseconds since its
 * last call and drives each window's fade state machine; once faded in, a window's MText draws its
 * text into a bitmap one character or bracket command at a time. Bracket commands may push
 * expansion strings onto a macro stack that is read before the rest of the text. Non-empty text
 * calls and locate calls are recorded per window so that getSaveData and setSaveData can rebuild
 * the windows by replaying them.
 */
package jp.garrerix.kotonoha;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A FrameLayout layer that owns the window registry, the parsed window types and the dictionary,
 * and turns elapsed time into progress for every window.
 */
class TMessageBeta extends FrameLayout {
	//  テキストWindowType構造体class
	//----------------------------------------------------------------------
	//  meswin.txtの設定がこの構造体に格納される
	//----------------------------------------------------------------------
	private class WindowType {
		/**
		 * Settings for the message panel, the name panel and the wait mark; typeId is the number
		 * from the ':' header in meswin.txt and is compared by createWindow to decide whether a
		 * window must be rebuilt.
		 */
		private final WTStatus mes;
		private final WTStatus name;
		private final WTWait wait;
		private final int typeId;

		/**
		 * Starts with empty settings; setMessage, setName and setWait fill them from the lines
		 * that follow the type's header.
		 */
		private WindowType(int id) {
			mes = new WTStatus();
			name = new WTStatus();
			wait = new WTWait();
			typeId = id;
		}

		/**
		 * Gives the copy its own WTStatus and WTWait objects, so changing the copy's fields does
		 * not touch the source type.
		 */
		private WindowType(WindowType s) {
			mes = new WTStatus(s.mes);
			name = new WTStatus(s.name);
			wait = new WTWait(s.wait);
			typeId = s.typeId;
		}

		/**
		 * Expects at least 17 comma-separated fields in this order: x, y, file, rect x, y, w, h,
		 * basex, basey, pitchx, pitchy, font size, ruby size, color, shadow, border, style. Fewer
		 * fields throw ArrayIndexOutOfBoundsException, and a bad number throws
		 * NumberFormatException.
		 */
		private void setMessage(String param) {
			String[] p = param.split(",");
			mes.x = Integer.parseInt(p[0].trim());
			mes.y = Integer.parseInt(p[1].trim());
			mes.file = p[2].trim();
			mes.rect.origin.x = Integer.parseInt(p[3].trim());
			mes.rect.origin.y = Integer.parseInt(p[4].trim());
			mes.rect.size.w = Integer.parseInt(p[5].trim());
			mes.rect.size.h = Integer.parseInt(p[6].trim());
			mes.basex = Integer.parseInt(p[7].trim());
			mes.basey = Integer.parseInt(p[8].trim());
			mes.pitchx = Integer.parseInt(p[9].trim());
			mes.pitchy = Integer.parseInt(p[10].trim());
			mes.font.size = Float.parseFloat(p[11].trim());
			mes.font.rubySize = Float.parseFloat(p[12].trim());
			// Long.decode accepts hex such as 0xFFFFFFFF, which is past the int range; decoding as
			// long and casting keeps the 32 ARGB bits, so 0xFFFFFFFF gives 4294967295L and then
			// -1.
			mes.font.color = (int)Long.decode(p[13].trim()).longValue();
			mes.font.shadow = (int)Long.decode(p[14].trim()).longValue();
			mes.font.border = (int)Long.decode(p[15].trim()).longValue();
			mes.font.style = Integer.parseInt(p[16].trim());
			mes.isName = false;
		}

		/**
		 * Takes the same 17 fields as setMessage, plus an alignment word in field 17 and a bracket
		 * flag in field 18.
		 */
		void setName(String param) {
			String[] p = param.split(",");
			name.x = Integer.parseInt(p[0].trim());
			name.y = Integer.parseInt(p[1].trim());
			name.file = p[2].trim();
			name.rect.origin.x = Integer.parseInt(p[3].trim());
			name.rect.origin.y = Integer.parseInt(p[4].trim());
			name.rect.size.w = Integer.parseInt(p[5].trim());
			name.rect.size.h = Integer.parseInt(p[6].trim());
			name.basex = Integer.parseInt(p[7].trim());
			name.basey = Integer.parseInt(p[8].trim());
			name.pitchx = Integer.parseInt(p[9].trim());
			name.pitchy = Integer.parseInt(p[10].trim());
			name.font.size = Float.parseFloat(p[11].trim());
			name.font.rubySize = Float.parseFloat(p[12].trim());
			name.font.color = (int)Long.decode(p[13].trim()).longValue();
			name.font.shadow = (int)Long.decode(p[14].trim()).longValue();
			name.font.border = (int)Long.decode(p[15].trim()).longValue();
			name.font.style = Integer.parseInt(p[16].trim());

			// Field 17 is compared without trimming, so any value other than exactly left or
			// right, one with spaces included, gives center.
			if ("left".equals(p[17]))			name.align = WTStatus.AlignLeft;
			else if ("right".equals(p[17]))		name.align = WTStatus.AlignRight;
			else								name.align = WTStatus.AlignCenter;		// center

			// Nonzero keeps the 【】 brackets in the displayed name; Window.setText reads this to
			// choose the substring offset.
			name.enabledBrackets = (Integer.parseInt(p[18].trim()) != 0) ? true : false;

			name.isName = true;
		}

		/**
		 * Fields are x, y, image file, type, frame count and milliseconds per frame; WView divides
		 * by both cnt and time, so either one being 0 throws ArithmeticException there.
		 */
		void setWait(String param) {
			String[] p = param.split(",");
			wait.x = Integer.parseInt(p[0].trim());
			wait.y = Integer.parseInt(p[1].trim());
			wait.file = p[2].trim();
			wait.type = Integer.parseInt(p[3].trim());
			wait.cnt = Integer.parseInt(p[4].trim());
			wait.time = Integer.parseInt(p[5].trim());
		}
	}

	//  テキストWTStatus構造体class
	//----------------------------------------------------------------------
	//  meswin.txtのmessage行とname行の設定がこの構造体に格納される
	//----------------------------------------------------------------------
	private class WTStatus {
		/**
		 * These align values are not the numbering used by ERuby's own align constants; drawName
		 * compares against these ones.
		 */
		private static final int AlignLeft		= 1;
		private static final int AlignCenter	= 0;
		private static final int AlignRight		= 2;

		private String file;
		private final TRect rect;
		private int basex;
		private int basey;
		private int pitchx;
		private int pitchy;
		private boolean isName;
		private int align;					//  0: center　1: left　2: right
		private boolean	enabledBrackets;
		private final WTFont font;
		private int x;
		private int y;

		private WTStatus() {
			rect = new TRect();
			font = new WTFont();
		}

		private WTStatus(WTStatus s) {
			file = s.file;
			x = s.x;
			y = s.y;
			rect = new TRect(s.rect);
			basex = s.basex;
			basey = s.basey;
			pitchx = s.pitchx;
			pitchy = s.pitchy;
			isName = s.isName;
			align = s.align;
			enabledBrackets = s.enabledBrackets;
			font = new WTFont(s.font);
		}
	}

	private class WTFont {
		/**
		 * Bit masks tested against WTFont.style; drawChar and drawString read the Shadow and
		 * Border bits, and the font command sets or clears them.
		 */
		private static final int Shadow	= 0x01;
		private static final int Border	= 0x02;
		private static final int Italic	= 0x04;

		private float size;
		private float rubySize;
		private int color;
		private int shadow;
		private int border;
		private int style;				// 1:Shadow 2:Border

		private WTFont() {
		}

		private WTFont(float _size, float _rubysize, int _color, int _shadow, int _border, int _style) {
			size = _size;
			rubySize = _rubysize;
			color = _color;
			shadow = _shadow;
			border = _border;
			style = _style;
		}

		private WTFont(WTFont f) {
			clone(f);
		}

		/**
		 * Copies all six values; TEXT.clear uses it to reset the working font from the panel's
		 * configured font before scaling the sizes.
		 */
		private void clone(WTFont f) {
			size = f.size;
			rubySize = f.rubySize;
			color = f.color;
			shadow = f.shadow;
			border = f.border;
			style = f.style;
		}
	}

	//  テキストWTWait構造体class
	//----------------------------------------------------------------------
	//  meswin.txtのwait行の設定がこの構造体に格納される
	//----------------------------------------------------------------------
	private class WTWait {
		private String file;
		private int x;
		private int y;
		private int type;
		private int cnt;
		private int time;

		private WTWait() {
		}

		private WTWait(WTWait w) {
			file = w.file;
			x = w.x;
			y = w.y;
			type = w.type;
			cnt = w.cnt;
			time = w.time;
		}
	}

	/**
	 * Milliseconds the wait mark has been visible with no voice playing in auto mode; it is one
	 * field shared by all windows.
	 */
	private long autoTime;						//  AUTO機能用
	/**
	 * Timestamp of the previous tick(), so each tick can pass on the elapsed milliseconds.
	 */
	private long lastTime;						//  このクラスのTick用

	//------------------GLOBAL-----------------------------
	private int currentWindowId;
	/**
	 * Maps a script-chosen window id to its Window; ids need not be contiguous, so loops go
	 * through keyAt.
	 */
	private final SparseArray<Window> window;

	//----------------------------------------------------------------------
	private final SparseArray<WindowType> windowType;
	//-----------------------------------------------------
	private final Map<String,String> dic;

	private Avg avg;

	//----------------------------------------------------------------------
	//  メッセージというか会話用ウィンドウクラス
	//	メッセージウィンドウ、名前ウィンドウ、キー待ちウィンドウをFrameLayoutで実体化
	//----------------------------------------------------------------------
	private class Window {
		/**
		 * Fade state: ToShow and ToHide are timed fades, Tick is fully shown with text advancing,
		 * and None is hidden.
		 */
		private static final int ModeNone		= 0;
		private static final int ModeToShow	= 1;
		private static final int ModeTick	= 2;
		private static final int ModeToHide	= 3;

		private final Avg avg;
		private final FrameLayout owner;
		private WindowType windowType;
		private final MView viewMes;
		private final MView viewName;
		private final WView viewWait;

		/**
		 * Logical visibility, set at once by show and hide even while a fade is still running;
		 * isShow, isBusy and the save data read it.
		 */
		private boolean	visible;
		private int mode;
		/**
		 * Length of the current fade in ms; elapsedTime counts up to it.
		 */
		private int modeTime;
		private int elapsedTime;
		/**
		 * Replay log of entries such as "text,<wait>,<str>" and "locate,<x>,<y>", written out by
		 * getSaveData and cleared by empty text and by init.
		 */
		private final List<String> commandHistory;

		//------------------------------------------------+
		//	メッセージウィンドウクラス
		//------------------------------------------------+
		private Window(Context context, FrameLayout _owner, WindowType wt) {
			// The context has to be the Avg activity; any other context throws ClassCastException
			// here.
			avg = (Avg)context;
			owner = _owner;
			windowType = wt;
			commandHistory = new ArrayList<>();
			mode = ModeNone;

			// メッセージウィンドウの準備
			viewMes = new MView(avg, wt.mes, 0, 0);

			// Name用ウィンドウ
			viewName = new MView(avg, wt.name, wt.mes.x, wt.mes.y);

			// キー待ちウィンドウ
			viewWait = new WView(avg, wt.wait);
			// Must come after viewMes is built, because setXY places the mark relative to the
			// message background's margins.
			viewWait.setXY(getS(wt.wait.x), getS(wt.wait.y));

			// The name panel stays hidden until tickName finds a name to draw.
			viewName.setVisibility(View.INVISIBLE);

			// Starts fully transparent, so a new window shows nothing until show() raises the
			// alpha.
			setAlpha(0);
		}

		/**
		 * Detaches the panels from the owner layout; createWindow and initialize call it before
		 * dropping or replacing a window.
		 */
		private void remove() {
			owner.removeView(viewMes);
			owner.removeView(viewName);
			owner.removeView(viewWait);
		}

		/**
		 * Reuses the existing views, with null keeping the current type. Images reload only when
		 * the file name differs. Each MText keeps the WTStatus copy it was built with, so text
		 * layout still follows that copy.
		 */
		private void init(WindowType wt) {
			if (wt != null) {
				windowType = wt;
			}

			viewMes.init();
			viewMes.image.loadImage(windowType.mes.file);
			viewName.image.loadImage(windowType.name.file);
			viewName.init();

			setAlpha(0);
			commandHistory.clear();
		}

		/**
		 * Returns true only when a fade-in starts. A time of 0, or a window that is already
		 * visible, goes straight to ModeTick at full alpha; otherwise show(250) on a hidden window
		 * enters ModeToShow and tick raises the alpha over 250 ms.
		 */
		private boolean show(int time) {
			boolean is_anim = false;
			if ((time == 0) || visible) {
				mode = ModeTick;
				setAlpha(255);
			} else {
				mode = ModeToShow;
				modeTime = time;
				elapsedTime = 0;
				setAlpha(0);
				is_anim = true;
			}
			visible = true;
			viewMes.setVisibility(View.VISIBLE);			//VISIBLE
			return is_anim;
		}

		/**
		 * Returns true only when a fade-out starts. The immediate path sets alpha 0 but does not
		 * change the message view's visibility, while the faded path sets it INVISIBLE when the
		 * fade ends.
		 */
		private boolean hide(int time) {
			boolean is_anim = false;
			if ((time == 0) || !visible) {
				mode = ModeNone;
				setAlpha(0);
			} else {
				mode = ModeToHide;
				is_anim = true;
			}
			visible = false;
			modeTime = time;
			elapsedTime = 0;
			return is_anim;
		}

		/**
		 * Text and wait mark get the given alpha, and backgrounds get it scaled by bgAlpha; with
		 * bgAlpha 0xC0 (192), alpha 255 gives 192 and alpha 128 gives 128*192/255 = 96.
		 */
		private void setAlpha(int alpha) {
			int	balpha = alpha * viewMes.bgAlpha / 255;

			viewMes.bgView.setAlpha(balpha);
			viewMes.textView.setAlpha(alpha);

			viewName.bgView.setAlpha(balpha);
			viewName.textView.setAlpha(alpha);
			viewWait.setAlpha(alpha);
		}

		private boolean isAnimation() {
			return (mode == ModeToShow) || (mode == ModeToHide);
		}

		/**
		 * ctime is the ms since the last tick and messageSpeed the user's per-character delay. A
		 * ctime of 0, as in skip mode, ends any fade at once. The multiplication comes before the
		 * division so integer maths keeps precision: with modeTime 250 and elapsedTime 100, alpha
		 * is 255*100/250 = 102.
		 */
		private void tick(int ctime, int messageSpeed) {
			switch (mode) {
			case ModeToShow:
				if(ctime != 0) {
					elapsedTime += ctime;
					if (elapsedTime >= modeTime) {
						setAlpha(255);
						mode = ModeTick;
					} else {
						setAlpha(255 * elapsedTime / modeTime);
					}
				} else {
					setAlpha(255);
					mode = ModeTick;
				}
				break;
			case ModeTick:
				// Text, name and wait mark advance only in ModeTick, so no characters appear
				// during a fade.
				viewMes.mText.tick(ctime, messageSpeed);
				viewName.mText.tickName(viewName);
				viewWait.tick(ctime);
				break;
			case ModeToHide:
				if (ctime != 0) {
					elapsedTime += ctime;
					if (elapsedTime >= modeTime) {
						setAlpha(0);
						viewMes.setVisibility(View.INVISIBLE);
						mode = ModeNone;
					} else {
						setAlpha(255 - 255 * elapsedTime / modeTime);
					}
				} else {
					setAlpha(0);
					viewMes.setVisibility(View.INVISIBLE);
					mode = ModeNone;
				}
				break;
			}
		}

		private void setText(String str) {
			setText(str, false);
		}

		/**
		 * Empty or null text clears both panels and the replay log. A text starting with 【 and
		 * holding 】 carries a speaker name. With brackets enabled, "【Aki】Hi" has nindex 4 and
		 * gives the name "【Aki】"; with them disabled it gives substring(1,4) = "Aki". One newline
		 * right after 】 is dropped. When 】 is missing, nindex is -1, the whole string is shown,
		 * and the name is left as it was.
		 */
		private void setText(String str, boolean wait) {
			if ((str == null) || (str.length() == 0)) {
				viewMes.mText.setText(null);
				viewName.mText.setText(null);
				commandHistory.clear();
			} else {
				// Recorded before the name is split off, so replaying the entry reproduces the
				// name as well.
				commandHistory.add("text,"+wait+","+str);
				final int	offset = viewName.mText.status.enabledBrackets ? 0 : 1;
				if ((str.length() >= 2) && ('【' == str.charAt(0))) {
					int	nindex = str.indexOf('】');
					if (nindex >= 0) {
						String name = str.substring(offset, nindex - offset + 1);	// Always have 2 character at least

						viewName.mText.setName(name);

						if ((nindex + 1 < str.length()) && ('\n' == str.charAt(nindex + 1))) {
							++nindex;
						}
					}
					str = str.substring(nindex + 1);
				} else {
					viewName.mText.setName(null);
				}
				viewMes.mText.setText(str, wait);
			}
		}

		/**
		 * Two-stage advance: the first call finishes any text still being drawn, and a later call
		 * dismisses the wait mark.
		 */
		private void flash() {
			if (viewMes.mText.isBusy()) {
				viewMes.mText.flash();
			} else if (viewWait.visible) {
				viewWait.setVisible(false);
			}
		}

		private void locate(float x, float y) {
			// Locale.US forces '.' as the decimal mark; setSaveData splits this entry on commas,
			// and a locale that writes commas in numbers would add extra fields.
			commandHistory.add(String.format(Locale.US, "locate,%f,%f", x, y));
			viewMes.mText.setxy(x, y);
		}

		private void locatex(float x) {
			// Float concatenation uses Float.toString, which does not depend on locale, so no
			// explicit Locale is needed here.
			commandHistory.add("locatex," + x);
			viewMes.mText.setx(x);
		}

		private void locatey(float y) {
			commandHistory.add("locatey," + y);
			viewMes.mText.sety(y);
		}

		/**
		 * A panel made of a background ImageView and a text ImageView; MText draws into
		 * textBitmap, which textView displays.
		 */
		private class MView extends FrameLayout {
			private final ImageBuffer image;
			private final ImageView bgView;

			private int bgAlpha;
			private final ImageView textView;
			private Bitmap textBitmap;
			private Canvas textCanvas;
			private final MText mText;

			private MView(Context context, WTStatus status, int basex, int basey) {
				super(context);
				// The panel adds itself to the owner layout when built; Window.remove undoes this.
				owner.addView(this);
				bgAlpha = 0xC0;
				image = new ImageBuffer(status.file);
				bgView = new ImageView(avg);
				bgView.setImageBitmap(image.bitmap);
				// The view size is scaled by magnification only, while the position uses
				// magnification times canvasScale plus the screen offset; with magnification 2,
				// canvasScale 1.5 and x 10, leftMargin is 30 plus tScreenStatus.left.
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(getM(image.bitmap.getWidth()), getM(image.bitmap.getHeight()));
				lp.leftMargin = getMS(status.x + basex) + avg.tScreenStatus.left;
				lp.topMargin = getMS(status.y + basey) + avg.tScreenStatus.top;
				lp.gravity = 0;
				bgView.setLayoutParams(lp);
				bgView.setAlpha(bgAlpha);
				addView(bgView);

				// The text area is sized in canvas scale. If ARGB_8888 runs out of memory,
				// ARGB_4444 is tried, at half the bytes per pixel.
				try {
					//Message String region
					textBitmap = Bitmap.createBitmap(getS(status.rect.size.w), getS(status.rect.size.h), Bitmap.Config.ARGB_8888);
				} catch (OutOfMemoryError e) {
					textBitmap = Bitmap.createBitmap(getS(status.rect.size.w), getS(status.rect.size.h), Bitmap.Config.ARGB_4444);
				}
				// Starts transparent, so only drawn glyphs cover the background.
				textBitmap.eraseColor(0);
				textCanvas = new Canvas(textBitmap);
				textView = new ImageView(avg);
				textView.setImageBitmap(textBitmap);
				FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(getM(textBitmap.getWidth()), getM(textBitmap.getHeight()));
				// The text area sits at the rect origin inside the background, offset from the
				// background's own margins.
				tlp.leftMargin = getMS(status.rect.origin.x) + lp.leftMargin;
				tlp.topMargin = getMS(status.rect.origin.y) + lp.topMargin;
				tlp.gravity = 0;
				textView.setLayoutParams(tlp);
				addView(textView);

				mText = new MText(status, textBitmap, textCanvas);
			}

			private void init() {
				mText.clear();
			}

			/**
			 * Places the whole panel by magnified margins with no gravity, so the margins are read
			 * as absolute offsets.
			 */
			private void setOffset(int x, int y) {
				final LayoutParams layoutParams = (LayoutParams)getLayoutParams();
				layoutParams.leftMargin = getM(x);
				layoutParams.topMargin = getM(y);
				layoutParams.gravity = Gravity.NO_GRAVITY;
				setLayoutParams(layoutParams);
			}
		}

		private class MText {

			/**
			 * Ruby spread across a base string drawn one character at a time. Each ruby character
			 * gets an x relative to the start of the base string, and drawRuby hands out those
			 * that fall within the width drawn so far.
			 */
			private class ERuby {
				private class RS {
					private String r;
					private float x;

					private RS(String _r, float sx) {
						r = _r;
						x = sx;
					}
				}

				private final String string;
				private final List<RS> rs;
				private int stringIndex;
				private float startpos;
				private float space;

				/**
				 * This numbering differs from WTStatus's align constants, and is used only inside
				 * ERuby.
				 */
				private static final int AlignLeft		= 0;
				private static final int AlignCenter	= 1;
				private static final int AlignRight		= 2;
				private static final int AlignExpand	= 3;

				/**
				 * Base width is the measured string plus pitch gaps, and ruby is centred by
				 * default. With expand, a ruby of n characters is spaced by strlen/(n+1): base 90
				 * wide with 2 ruby characters puts them at 30 and 60. Otherwise each character is
				 * placed at its centre, startpos plus half its width. startpos is then reset to 0
				 * and reused by drawRuby as the drawn width so far.
				 */
				private ERuby(String ruby, String str, String align) {
					rs = new ArrayList<>();
					string = str;
					stringIndex = 0;

					int ivalue = getAlign(align);

					paint.text.setTextSize(text.font.size);
					float strlen = paint.text.measureText(str) + text.pitchx * (str.length() - 1);
					paint.text.setTextSize(text.font.rubySize);
					float rubylen = paint.text.measureText(ruby);

					startpos = (strlen - rubylen) / 2;
					space = 0;

					if (ivalue == AlignLeft)			startpos = 0;
					else if (ivalue == AlignRight)		startpos = strlen - rubylen;
					else if (ivalue == AlignExpand) {
						// Expand falls back to centring when the ruby is not shorter than the base
						// or has a single character.
						if ((strlen > rubylen) && (ruby.length() > 1)) {
							space = strlen / (ruby.length() + 1);
							startpos = space;
						}
					}

					if(space > 0) {
						for(int i=0; i<ruby.length(); ++i) {
							String r = ruby.substring(i, i+1);
							rs.add(new RS(r, startpos));
							startpos += space;
						}
						startpos = 0;
					} else {
						for(int i=0; i<ruby.length(); ++i) {
							String r = ruby.substring(i, i+1);
							float width = paint.text.measureText(r);
							rs.add(new RS(r, startpos + width / 2));
							startpos += space + width;
						}
						startpos = 0;
					}
				}

				private int getAlign(String align) {
					// A null or unrecognised alignment gives expand.
					int ivalue = AlignExpand;
					if (align == null)										ivalue = AlignExpand;
					else if (align.equals("l") || align.equals("left"))		ivalue = AlignLeft;
					else if (align.equals("c") || align.equals("center"))	ivalue = AlignCenter;
					else if (align.equals("r") || align.equals("right"))	ivalue = AlignRight;
					else if (align.equals("e") || align.equals("expand"))
																			ivalue = AlignExpand;
					return ivalue;
				}

				/**
				 * Returns the next base character, or 0xffff once the string is used up; drawOne
				 * checks for that value to end the expansion.
				 */
				private char getString() {
					if (stringIndex < string.length()) {
						return string.charAt(stringIndex++);
					} else {
						return 0xffff;
					}
				}

				/**
				 * length is the width of the base character just drawn. Ruby characters whose x is
				 * below startpos+length are returned with x made relative to that character. With
				 * startpos 0, width 30 and ruby at 15 and 45, the first call returns the one at 15
				 * and sets startpos to 30; the next 30-wide character releases the one at 45 as
				 * 15. Once the last base character has been taken, all remaining ruby characters
				 * are released.
				 */
				private List<RS> drawRuby(float length) {
					List<RS> result = new ArrayList<>();

					for (RS _rs : rs) {
						boolean is_draw = false;
						if (stringIndex >= string.length())	{
							is_draw = true;		// 最後の文字はあとのほうになっても出力
						} else if (_rs.x < (startpos + length)) {
							is_draw = true;
						}

						if (is_draw) {
							_rs.x -= startpos;
							result.add(_rs);
						}
					}

					// Removal happens after the loop, because removing while iterating rs would
					// throw ConcurrentModificationException.
					for(RS _rs : result){
						rs.remove(_rs);
					}
					startpos += length;
					return result;
				}
			}

			/**
			 * Three Paints for fill, shadow and border, which drawChar and drawString draw in the
			 * order shadow, border, fill.
			 */
			private final class PAINT {
				private final Paint text;
				private final Paint shadow;
				private final Paint border;
				private float italic;

				private PAINT() {
					text = new Paint(Paint.ANTI_ALIAS_FLAG);
					shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
					border = new Paint(Paint.ANTI_ALIAS_FLAG);
					clear();
				}

				/**
				 * Restores colours from the panel's configured font and the game typeface; the
				 * border uses a 3px FILL_AND_STROKE so its thicker outline shows around the fill
				 * drawn on top.
				 */
				private void clear() {
					setItalic(false);
					text.setColor(status.font.color);
					text.setTypeface(avg.typeface);

					shadow.setColor(status.font.shadow);
					shadow.setAntiAlias(true);
					shadow.setStrokeWidth(1.5f);
					shadow.setTypeface(avg.typeface);
					shadow.setStyle(Paint.Style.FILL);

					border.setColor(status.font.border);
					border.setAntiAlias(true);
					border.setStrokeWidth(3.0f);
					border.setTypeface(avg.typeface);
					border.setStyle(Paint.Style.FILL_AND_STROKE);
				}

				/**
				 * The same skew goes on all three Paints, so shadow and border stay under the
				 * slanted fill.
				 */
				private void setItalic(boolean enabled) {
					if (enabled)	{
						italic = -0.25f;
					} else {
						italic = 0;
					}
					text.setTextSkewX(italic);
					shadow.setTextSkewX(italic);
					border.setTextSkewX(italic);
				}
			}

			/**
			 * Cursor and content state. text is the main string (in the name panel it holds the
			 * name), macro is a stack of expansion strings read before it, and font is a working
			 * copy that bracket commands change.
			 */
			private final class TEXT {
				private final List<STR> macro;
				private final STR text;
				private String ruby;
				private String history;
				private float rubyOffset;
				private float pitchx;
				private float pitchy;
				private float x;
				private float y;
				private final WTFont font;
				private String allText;

				private TEXT() {
					macro = new ArrayList<>();
					text = new STR();
					history = "";
					font = new WTFont();
				}

				/**
				 * Sizes are scaled by canvasScale here, and setFontSize scales the same way, so
				 * script sizes are in script units. Pitch is not reset; it is set once when MText
				 * is built.
				 */
				private void clear() {
					macro.clear();
					text.clear();
					ruby = null;
					clearHistory();
					rubyOffset = 0;
					y = 0;
					x = 0;
					font.clone(status.font);
					font.size = getS(font.size);
					font.rubySize = getS(font.rubySize);
				}

				/**
				 * Any history line still open is flushed into tlog, and leftover macro expansions
				 * are dropped so they do not continue into the new text.
				 */
				private void setText(String str) {
					text.set(str);
					ruby = null;
					allText += text;
					macro.clear();
					clearHistory();
				}

				private void addHistory(char c) {
					addHistory(String.valueOf(c));
				}

				/**
				 * Skipped while the local flag $historydisabled is nonzero; the history, h_on and
				 * h_out commands set that flag.
				 */
				private void addHistory(String str) {
					if (avg.localdata.flags.getLocalFlagInt("$historydisabled")==0) {
						history += str;
					}
				}

				/**
				 * Only a non-empty line is pushed to tlog, so repeated calls add nothing.
				 */
				private void clearHistory() {
					if(history.length() > 0) {
						avg.tlog.add(history);
						history = "";
					}
				}

				private void setPitch(float px, float py) {
					pitchx = getS(px);
					pitchy = getS(py);
				}

				private void setFontSize(int _size) {
					font.size = getS((float)_size);
				}

				private void setRubySize(int _size) {
					font.rubySize = getS((float)_size);
				}

				private void setRubyOffset(int offset) {
					rubyOffset = getS((float)offset);
				}

				/**
				 * Values below 0x01000000 get alpha 0xFF: "0xFF0000" becomes 0xFFFF0000. An
				 * explicit zero alpha such as 0x00FF0000 is below that threshold too, so it also
				 * becomes opaque.
				 */
				private int getColor(String str) {
					long ltmp = Long.decode(str);			// hex->int
					if ((ltmp < 0x01000000)) ltmp |= 0xffffffffff000000L;
					return (int)ltmp;
				}
			}

			/**
			 * A string with a read position; drawOne advances index over characters and commands.
			 */
			private class STR {
				int index;
				String text;

				private STR(String str) {
					text = str;
					index = 0;
				}

				private STR() {
				}

				private void set(String str) {
					text = str;
					index = 0;
				}

				private void clear() {
					text = null;
					index = 0;
				}
			}

			/**
			 * Marks that the per-character delay comes from the speed passed into tick, the user
			 * setting, rather than a script override.
			 */
			private static final int SpeedUser		= -1;
			/**
			 * Reused one-character buffer for the drawText and measureText overloads that take a
			 * char array.
			 */
			private final char[] charBuffer;
			private final WTStatus status;
			/**
			 * Ruby expansion in progress; drawOne drains it before reading more text.
			 */
			private ERuby eruby;
			private final PAINT paint;
			/**
			 * Script override for the per-character delay, set by nowait and delay and reset to
			 * SpeedUser by clear.
			 */
			private int speed;
			/**
			 * Milliseconds until the next step; -1 means idle (isBusy is false), and 0 means
			 * drawing starts on the next tick.
			 */
			private int remainTime;
			/**
			 * When true, the wait mark is shown once the text has been fully drawn.
			 */
			private boolean	keyWait;
			private final Bitmap bitmap;
			private final Canvas canvas;
			private STR	currentText;
			private final TEXT text;

			private MText(WTStatus _status, Bitmap _bitmap, Canvas _canvas) {
				charBuffer = new char[1];

				status = new WTStatus(_status);
				text = new TEXT();
				text.setPitch(status.pitchx, status.pitchy);
				paint = new PAINT();
				bitmap = _bitmap;
				canvas = _canvas;

				clear();
			}

			/**
			 * Resets cursor, font, paints and delays, and erases the bitmap to transparent.
			 */
			private void clear() {
				text.clear();
				paint.clear();
				eruby = null;
				speed = SpeedUser;
				remainTime = -1;
				keyWait = false;
				bitmap.eraseColor(0);
			}

			private boolean isBusy() {
				return remainTime >= 0;
			}

			/**
			 * When the countdown drops below zero, steps run until one returns a positive delay or
			 * -1, so zero-delay commands and nowait text appear in the same frame. With speed 40
			 * after setText (remainTime 0), a 16 ms tick gives -16, and drawOne then returns 40
			 * for the next character. Any overshoot is not carried over.
			 */
			private void tick(int ctime, int speed) {
				if (remainTime >= 0) {
					remainTime -= ctime;
					if (remainTime < 0) {
						do {
							remainTime = drawOne((this.speed != SpeedUser) ? this.speed : speed);
						} while (remainTime == 0);
						if (remainTime < 0) {
							text.clearHistory();
							if (keyWait) viewWait.setVisible(true);
						}
					}
				}
			}
			/**
			 * In the name panel, index acts as a flag: 0 means a name was set but not drawn yet,
			 * and after drawing or hiding it is set to 1, so the work runs once per name.
			 */
			private void tickName(MView view) {
				if (text.text.index == 0) {
					if (text.text.text != null) {
						drawName(text.text.text);
						view.setVisibility(View.VISIBLE);
					} else {
						view.setVisibility(View.INVISIBLE);
					}
					text.text.index = 1;
				}
			}
			/**
			 * drawOne(0) runs every remaining character and command at once; timed pauses such as
			 * t500 return a value of 0 or more, so they are passed over too.
			 */
			private void flash() {
				while (drawOne(0) >= 0) {
				}
				if (keyWait) viewWait.setVisible(true);
				remainTime = -1;
			}

			private void setText(String str) {
				setText(str, false);
			}

			/**
			 * Null clears the panel; otherwise remainTime 0 starts drawing on the next tick.
			 */
			private void setText(String str, boolean wait) {
				if (str == null) {
					clear();
				} else {
					text.setText(str);
					setWait(wait);
					remainTime = 0; // Tick Check
				}
			}

			/**
			 * Erases the name bitmap and stores the name through TEXT.setText, which resets index
			 * to 0 so the next tickName draws or hides it.
			 */
			private void setName(String str) {
				if (!(text.text == null ? str == null : text.text.equals(str))) {
					bitmap.eraseColor(0);
					text.setText(str);
				}
			}

			private void setWait(boolean wait) {
				keyWait = wait;
			}

			private void setx(float x) {
				// Script coordinates are scaled by canvasScale to bitmap pixels.
				text.x = getS(x);
			}

			private void sety(float y) {
				text.y = getS(y);
			}

			private void setxy(float x, float y) {
				text.x = getS(x);
				text.y = getS(y);
			}

			/**
			 * cw is the centre x of the base glyph, and the ruby is centred on it.
			 * FontMetrics.ascent is negative, so the base ascent minus the ruby descent and
			 * rubyOffset puts the ruby baseline above the top of the base glyph. Clearing ruby
			 * attaches it to just one following character.
			 */
			private void drawRuby(float cw) {
				if (text.ruby != null) {
					paint.text.setTextSize(text.font.size);
					Paint.FontMetrics fmb = paint.text.getFontMetrics();

					WTFont font = new WTFont(text.font);
					font.size = font.rubySize;

					paint.text.setTextSize(font.size);
					Paint.FontMetrics fma = paint.text.getFontMetrics();

					float len = paint.text.measureText(text.ruby);

					float x = cw - len / 2;
					float y = text.y + fmb.ascent - fma.descent - text.rubyOffset;
					for (int i = 0; i < text.ruby.length(); ++i){
						char c = text.ruby.charAt(i);
						float sw = drawChar(c, x, y, font);
						x += sw;
					}
					text.ruby = null;
				}

			}

			/**
			 * Shadow goes 1px down-right, then border, then fill, all offset by basex and basey
			 * inside the bitmap. The returned advance leaves out pitch, which the caller adds.
			 */
			private float drawChar(char c, float x, float y, WTFont font) {
				charBuffer[0] = c;
				if ((font.style & WTFont.Shadow) != 0) {
					paint.shadow.setColor(font.shadow);
					paint.shadow.setTextSize(font.size);
					canvas.drawText(charBuffer, 0, 1, status.basex + x + 1, status.basey + y + 1, paint.shadow);
				}
				if ((font.style & WTFont.Border) != 0) {
					paint.border.setColor(font.border);
					paint.border.setTextSize(font.size);
					canvas.drawText(charBuffer, 0, 1, status.basex + x, status.basey + y, paint.border);
				}
				paint.text.setColor(font.color);
				paint.text.setTextSize(font.size);
				canvas.drawText(charBuffer, 0, 1, status.basex + x, status.basey + y, paint.text);
				return paint.text.measureText(charBuffer, 0, 1);
			}

			/**
			 * Drawing in three passes puts every shadow under every border and every border under
			 * every fill, so one character's shadow cannot overlap a neighbour's fill. For two
			 * 20px characters with pitch 2, ox goes 0, 22, 44 and the result is 44-2-0 = 42.
			 */
			private float drawString(String str, float x, float y, WTFont font) {
				paint.shadow.setTextSize(font.size);
				paint.shadow.setColor(font.shadow);
				paint.border.setTextSize(font.size);
				paint.border.setColor(font.border);
				paint.text.setTextSize(font.size);
				paint.text.setColor(font.color);

				float ox = x;
				if ((font.style & WTFont.Shadow) != 0) {
					// Shadow
					ox = x;
					for (int i = 0; i < str.length(); ++i) {
						charBuffer[0] = str.charAt(i);
						canvas.drawText(charBuffer, 0, 1, status.basex + ox + 1, status.basey + y + 1, paint.shadow);
						float sw = paint.text.measureText(charBuffer, 0, 1);
						ox += sw + text.pitchx;
					}
				}
				ox = x;
				if ((font.style & WTFont.Border) != 0) {
					// Border
					ox = x;
					for (int i = 0; i < str.length(); ++i) {
						charBuffer[0] = str.charAt(i);
						canvas.drawText(charBuffer, 0, 1, status.basex + ox, status.basey + y, paint.border);
						float sw = paint.text.measureText(charBuffer, 0, 1);
						ox += sw + text.pitchx;
					}
				}
				ox = x;

				for (int i = 0; i < str.length(); ++i) {
					charBuffer[0] = str.charAt(i);
					canvas.drawText(charBuffer, 0, 1, status.basex + ox, status.basey + y, paint.text);
					float	sw = paint.text.measureText(charBuffer, 0, 1);
					ox += sw + text.pitchx;
				}
				return ox - text.pitchx - x;
			}

			/**
			 * The width includes pitch gaps. Right alignment starts at canvas width minus len, and
			 * centre at half the spare room: canvas 200 and len 80 give x 60. Left starts at 0.
			 */
			private void drawName(String str) {
				paint.text.setTextSize(text.font.size);
				float len = paint.text.measureText(str) + text.pitchx * (str.length() - 1);
				float	ox = 0;
				if(status.align == WTStatus.AlignRight)			ox = canvas.getWidth() - len;
				else if(status.align == WTStatus.AlignCenter)	ox = (canvas.getWidth() - len) / 2;
				drawString(str, ox, 0, text.font);
			}

			/**
			 * Wraps before drawing when the character would reach the right edge; >= means a glyph
			 * ending exactly on the edge also moves to the next line.
			 */
			private void checkNewLine(char c, WTFont font) {
				charBuffer[0] = c;
				paint.text.setTextSize(font.size);
				float	sw = paint.text.measureText(charBuffer, 0, 1);
				if ((text.x + sw) >= canvas.getWidth()) {
					text.x = 0;
					text.y += text.pitchy;
				}

			}

			/**
			 * Kept in the local flags, where addHistory reads it.
			 */
			private void setHistoryDisabled(boolean disabled) {
				avg.localdata.flags.setLocalFlag("$historydisabled", disabled ? "1" : "0");
			}

			/**
			 * Returns the delay before the next step, 0 for at once, or -1 when everything has
			 * been drawn. An active eruby comes first, then the top of the macro stack, then the
			 * main text.
			 */
			private int drawOne(int speed) {
				// 展開中のerubyがあれば1文字ずつ出力
				if (eruby != null) {
					char c = eruby.getString();
					if (c != 0xffff) {
						checkNewLine(c, text.font);
						float sw = drawChar(c, text.x, text.y, text.font);
						text.addHistory(c);
						// Ruby characters released for this base character are drawn before text.x
						// advances, so their offsets count from this character's left edge.
						List<ERuby.RS> rs = eruby.drawRuby(sw);
						for (ERuby.RS _rs : rs) {
							text.ruby = _rs.r;
							drawRuby(text.x + _rs.x);
						}
						text.x += sw + text.pitchx;
						return speed;
					}
					eruby = null;
				}
				// Used-up macros are popped so reading resumes in the one below and finally in the
				// main text; a macro that pushes another is read first.
				while (text.macro.size() > 0) {
					currentText = text.macro.get(text.macro.size() - 1);
					if (currentText.index >= currentText.text.length()) {
						text.macro.remove(text.macro.size() - 1);
					} else {
						break;
					}
				}
				if (text.macro.size() == 0) {
					currentText = text.text;
				}
				if (currentText.index < currentText.text.length()) {
					char c = currentText.text.charAt(currentText.index);
					if (c == '[') {
						// Parsing starts just after '[' and gives the index to resume at, the
						// command name and its parameters.
						Pair<Integer, Pair<String, Map<String, String>>> p = TF.parseCommand(currentText.text, ++currentText.index);
						currentText.index = p.first;
						String com = p.second.first;
						Map<String, String> params = p.second.second;
						// Most commands give 0 so the next step runs in the same tick; drawing
						// commands give speed, and the t commands give fixed pauses.
						int	ctime = 0;
						if ("r".equals(com)) {
							text.x = 0;
							text.y += text.pitchy;
						}
						else if ("font".equals(com)) {
							// color, shadowcolor and bordercolor (alias edgecolor) go through
							// getColor, and sizes are scaled through the TEXT setters.
							String param = params.get("size");
							if (param != null)	text.setFontSize(Integer.parseInt(param));
							param = params.get("color");
							if (param != null)	text.font.color = text.getColor(param);
							param = params.get("shadowcolor");
							if (param != null)	text.font.shadow = text.getColor(param);
							param = params.get("bordercolor");
							if (param == null)	param = params.get("edgecolor");
							if (param != null)	text.font.border = text.getColor(param);
							// Italic is applied to the Paints directly rather than stored in the
							// font, so it lasts until changed or until clear.
							param = params.get("italic");
							if (param != null) {
								if ("true".equals(param))		paint.setItalic(true);
								else if ("false".equals(param))	paint.setItalic(false);
							}
							param = params.get("shadow");
							if (param != null) {
								if ("true".equals(param))		text.font.style |= WTFont.Shadow;
								else if ("false".equals(param))	text.font.style &= ~WTFont.Shadow;
							}
							param = params.get("border");
							if (param == null)	param = params.get("edge");
							if (param != null) {
								if ("true".equals(param))		text.font.style |= WTFont.Border;
								else if ("false".equals(param))	text.font.style &= ~WTFont.Border;
							}
							param = params.get("rubysize");
							if (param != null)	text.setRubySize(Integer.parseInt(param));
							param = params.get("rubyoffset");
							if (param != null)	text.setRubyOffset(Integer.parseInt(param));
						}
						else if ("ch".equals(com)) {
							// Draws the whole string as one unit with any pending ruby centred
							// over it, then advances by its width plus pitch.
							String param = params.get("text");
							float sw = drawString(param, text.x, text.y, text.font);
							text.addHistory(param);
							drawRuby(text.x + sw / 2);
							text.x += sw + text.pitchx;
							ctime = speed;
						}
						else if ("ruby".equals(com)) {
							String param = params.get("text");
							// Stored ruby is drawn over the next character or ch unit.
							if (param != null)	text.ruby = param;
						}
						else if ("eruby".equals(com)) {
							String param = params.get("text");
							String str = params.get("str");
							String align = params.get("align");
							String cond = params.get("cond");
							boolean enabled = true;
							// When cond evaluates false, the ruby text is blank and only the base
							// string is drawn; without str it acts like the ruby command.
							if ((cond != null) && !avg.tScript.checkExpression("$" + cond))
								enabled = false;
							if (param != null) {
								if(str != null) {
									eruby = new ERuby(enabled ? param : "", str, align);
								} else {
									text.ruby = param;
								}
							}
						}
						else if ("emb".equals(com)) {
							// Pushes the value of local flag "$<exp>" as a macro, so brackets
							// inside it are run as commands too.
							String param = params.get("exp");
							if (param != null) {
								String	ev = avg.localdata.flags.getLocalFlag("$" + param);
								if (ev != null) {
									text.macro.add(new STR(ev));
								}
							}
						}
						else if ("locate".equals(com)) {
							String param1 = params.get("x");
							String param2 = params.get("y");
							Integer i1 = null;
							Integer i2 = null;
							if (param1 != null) {
								// A value starting with '&' is read from the named local flag; a
								// value that is not a number throws NumberFormatException.
								if (param1.charAt(0) == '&')	param1 = avg.localdata.flags.getLocalFlag("$" + param1.substring(1));
								i1 = Integer.valueOf(param1);
							}
							if (param2 != null) {
								if (param2.charAt(0) == '&')	param2 = avg.localdata.flags.getLocalFlag("$" + param2.substring(1));
								i2 = Integer.valueOf(param2);
							}
							if ((i1 != null) && (i2 != null)) {
								setxy(i1, i2);
							} else if (i1 != null) {
								setx(i1);
							} else if (i2 != null) {
								sety(i2);
							}
						}
						else if ("nowait".equals(com)) {
							// Applies until a delay command or until clear.
							this.speed = 0;
						}
						else if ("delay".equals(com)) {
							String param = params.get("speed");
							if ("user".equals(param))	this.speed = SpeedUser;
							else						this.speed = Integer.parseInt(param);
						}
						else if ("d".equals(com)) {
							// The commands from here to ez3 move the cursor to fixed positions in
							// script units, and d, dz and dx also add a newline to the history.
							setxy(60, 56);
							text.addHistory("\n");
						}
						else if ("dz".equals(com)) {
							setxy(60, 112);
							text.addHistory("\n");
						}
						else if ("dx".equals(com)) {
							setxy(60, 90);
							text.addHistory("\n");
						}
						else if ("e".equals(com))  {
							setxy(92, 56);
						}
						else if ("e2".equals(com))  {
							setxy(124, 56);
						}
						else if ("e3".equals(com))  {
							setxy(156, 56);
						}
						else if ("ez".equals(com)) {
							setxy(92, 112);
						}
						else if ("ez2".equals(com)) {
							setxy(124, 112);
						}
						else if ("ez3".equals(com)) {
							setxy(156, 112);
						}
						else if ("ex".equals(com))  {
							setxy(92, 90);
						}
						else if ("eee".equals(com))  {
							// Positions the cursor only when the global flag $sf.perfekto matches
							// the stated condition; the _p variants use the opposite test.
							if(Integer.parseInt(avg.globaldata.flags.getGlobalFlag("$sf.perfekto"))==0)
								setxy(92, 56);
						}
						else if ("exx".equals(com))  {
							if(Integer.parseInt(avg.globaldata.flags.getGlobalFlag("$sf.perfekto"))==0)
								setxy(92, 90);
						}
						else if ("eee_p".equals(com))  {
							if(Integer.parseInt(avg.globaldata.flags.getGlobalFlag("$sf.perfekto"))!=0)
								setxy(92, 56);
							}
						else if ("exx_p".equals(com))  {
							if(Integer.parseInt(avg.globaldata.flags.getGlobalFlag("$sf.perfekto"))!=0)
								setxy(92, 90);
							}
						else if ("n_on".equals(com)) {
							// The commands from here to xjn set the local flags $f.v_n, $f.v_j and
							// $f.v_jn to "1" or "0".
							avg.localdata.flags.setLocalFlag("$f.v_n", "1");
						}
						else if ("j_on".equals(com)) {
							avg.localdata.flags.setLocalFlag("$f.v_j", "1");
						}
						else if ("jn_on".equals(com)) {
							avg.localdata.flags.setLocalFlag("$f.v_jn", "1");
						}
						else if ("xn".equals(com)) {
							avg.localdata.flags.setLocalFlag("$f.v_n", "0");
						}
						else if ("xj".equals(com)) {
							avg.localdata.flags.setLocalFlag("$f.v_j", "0");
						}
						else if ("xjn".equals(com)) {
							avg.localdata.flags.setLocalFlag("$f.v_jn", "0");
						}

						else if ("、".equals(com)) {
							// The punctuation commands push either the Japanese mark or an ASCII
							// replacement (",", "-", ".") depending on whether the global flag
							// $sf.perfekto is 0.
							if(Integer.parseInt(avg.globaldata.flags.getGlobalFlag("$sf.perfekto"))==0)
								text.macro.add(new STR("、"));
							else
								text.macro.add(new STR(","));
						}
						else if ("・".equals(com)) {
							if(Integer.parseInt(avg.globaldata.flags.getGlobalFlag("$sf.perfekto"))==0)
								text.macro.add(new STR("・"));
							else
								text.macro.add(new STR("-"));
						}
						else if ("。".equals(com)) {
							if(Integer.parseInt(avg.globaldata.flags.getGlobalFlag("$sf.perfekto"))==0)
								text.macro.add(new STR("。"));
							else
								text.macro.add(new STR("."));
						}
						else if ("_".equals(com)) {			// 1 half space
							// Space commands depend on $sf.perfekto: the _ family draws unless it
							// is 2, the $ family only when it is 1, and the x family only when it
							// is 0.
							if(Integer.parseInt(avg.globaldata.flags.getGlobalFlag("$sf.perfekto"))!=2)
								{
									float sw = drawString(" ", text.x, text.y, text.font);
									text.x += sw + text.pitchx;
									ctime = speed;
								}
						}
						else if ("__".equals(com)) {			// 2 half space
							if(Integer.parseInt(avg.globaldata.flags.getGlobalFlag("$sf.perfekto"))!=2)
								{
									float sw = drawString("  ", text.x, text.y, text.font);
									text.x += sw + text.pitchx;
									ctime = speed;
								}
						}
						else if ("___".equals(com)) {			// 3 half space
							if(Integer.parseInt(avg.globaldata.flags.getGlobalFlag("$sf.perfekto"))!=2)
								{
									float sw = drawString("   ", text.x, text.y, text.font);
									text.x += sw + text.pitchx;
									ctime = speed;
								}
						}
						else if ("$".equals(com)) {						// 1 space
							if(Integer.parseInt(avg.globaldata.flags.getGlobalFlag("$sf.perfekto"))==1)
								{
									float sw = drawString(" ", text.x, text.y, text.font);
									text.x += sw + text.pitchx;
									ctime = speed;
								}
						}
						else if ("$$".equals(com)) {						// 2 space
							if(Integer.parseInt(avg.globaldata.flags.getGlobalFlag("$sf.perfekto"))==1)
								{
									float sw = drawString("  ", text.x, text.y, text.font);
									text.x += sw + text.pitchx;
									ctime = speed;
								}
						}
						else if ("$$$".equals(com)) {						// 3 space
							if(Integer.parseInt(avg.globaldata.flags.getGlobalFlag("$sf.perfekto"))==1)
								{
									float sw = drawString("   ", text.x, text.y, text.font);
									text.x += sw + text.pitchx;
									ctime = speed;
								}
						}
						else if ("x".equals(com)) {						// 1 space
							if(Integer.parseInt(avg.globaldata.flags.getGlobalFlag("$sf.perfekto"))==0)
								{
									float sw = drawString(" ", text.x, text.y, text.font);
									text.x += sw + text.pitchx;
									ctime = speed;
								}
						}
						else if ("xx".equals(com)) {						// 2 space
							if(Integer.parseInt(avg.globaldata.flags.getGlobalFlag("$sf.perfekto"))==0)
								{
									float sw = drawString("  ", text.x, text.y, text.font);
									text.x += sw + text.pitchx;
									ctime = speed;
								}
						}
						else if ("xxx".equals(com)) {						// 3 space
							if(Integer.parseInt(avg.globaldata.flags.getGlobalFlag("$sf.perfekto"))==0)
								{
									float sw = drawString("   ", text.x, text.y, text.font);
									text.x += sw + text.pitchx;
									ctime = speed;
								}
						}
						else if ("yk1".equals(com)) {
							if(Integer.parseInt(avg.globaldata.flags.getGlobalFlag("$sf.perfekto"))==0)
								{
									// A value starting with '$' is read as a local flag name. The
									// pushed markup places the text at xxx+60 with history off,
									// then restores the user delay. f20yellow and f32 are not
									// built-in commands, so they resolve through dic.
									String param = params.get("xxx");
									if(param.charAt(0)=='$') {
										param = avg.localdata.flags.getLocalFlag(param);
									}
									int kanax = Integer.parseInt(param);
									int kanax2 = kanax + 60;
									param = params.get("zzz");
									text.macro.add(new STR("[history output=false][locate y=24][nowait][f20yellow][locate x=" + kanax2 + "]《" + param + "》[history output=true][delay speed=\"user\"][f32]"));
								}
						}
						else if ("yk2".equals(com)) {
							if(Integer.parseInt(avg.globaldata.flags.getGlobalFlag("$sf.perfekto"))==0)
								{
									// Like yk1 but at a different fixed y; here xxx has to be a
									// literal number.
									int kanax = Integer.parseInt(params.get("xxx"));
									int kanax2 = kanax + 60;
									String zzz = params.get("zzz");
									text.macro.add(new STR(
										"[history output=false][locate y=82][nowait][f20yellow][locate x="+kanax2+"]" +
										"《"+ zzz+ "》[history output=true][delay speed=\"user\"][f32]"));
								}
						}
						else if ("yk2x".equals(com)) {
							if(Integer.parseInt(avg.globaldata.flags.getGlobalFlag("$sf.perfekto"))==0)
								{
									int kanax = Integer.parseInt(params.get("xxx"));
									int kanax2 = kanax + 60;
									String zzz = params.get("zzz");
									text.macro.add(new STR(
										"[history output=false][locate y=114][nowait][f20yellow][locate x="+kanax2+"]" +
										"《"+ zzz +"》[history output=true][delay speed=\"user\"][f32]"));
								}
						}
						else if ("t100".equals(com)) ctime = 100;
						else if ("t250".equals(com)) ctime = 250;
						else if ("t500".equals(com)) ctime = 500;
						else if ("t750".equals(com)) ctime = 750;
						else if ("t1000".equals(com)) ctime = 1000;
						else if ("f.v_check".equals(com))
						{
							// Chooses kana when it is given, $sf.perfekto is below 1 and kw is not
							// 1; otherwise v2 when the flag is 2, else v1. With the flag 0, kana
							// set and kw 0 it gives kana; with kw 1 it gives v1. kw may be literal
							// or '&' plus a local flag.
							String kana = params.get("kana");
							String v1 = params.get("v1");
							String v2 = params.get("v2");
							String pkw = params.get("kw");
							int kw = 0;
							if (pkw != null) {
								if(pkw.charAt(0) == '&') {
									kw = avg.localdata.flags.getLocalFlagInt("$" + pkw.substring(1));
								} else {
									kw = Integer.parseInt(pkw);
								}
							}
							int	ch = Integer.parseInt(avg.globaldata.flags.getGlobalFlag("$sf.perfekto"));
							String voice =	((kana != null) && (ch < 1) && (kw != 1)
												)	? kana
												: (ch != 2) ? v1 : v2;
							text.macro.add(new STR(voice));
						}
						else if ("history".equals(com)) {
							// Only "true" and "false" change the setting; other values are
							// ignored.
							String param = params.get("output");
							if (param != null) {
								if (param.equals("false")) setHistoryDisabled(true);
								else					   if (param.equals("true")) setHistoryDisabled(false);
							}
						}
						else if ("h_on".equals(com)) {
							setHistoryDisabled(false);
						}
						else if ("h_out".equals(com)) {
							setHistoryDisabled(true);
						}
						else if ("hist".equals(com)) {
							String param = params.get("text");
							String cond = params.get("cond");
							// Adds a history line, preceded by a newline, when cond is absent or
							// evaluates true.
							if((param != null) && ((cond == null) || avg.tScript.checkExpression("$" + cond))) {
								text.addHistory("\n"+param);
							}
						}
						else if ("和訳".equals(com)) {
							// Pushes prepared markup around param x only when the global flag
							// $sf.trans is 1.
							if (avg.globaldata.flags.getGlobalFlagInt("$sf.trans") == 1) {
								text.macro.add(new STR("[history output=false][nowait][locate x=-32 y=-80][@][f24sky]【訳】" + params.get("x") + "[f20sky]"+
										"[history output=true][delay speed=\"user\"][f32]"));
							}
						}
						else if ("\u51dc\u8a33".equals(com)) {
							// This and the following escaped-name commands push prepared markup
							// chosen by global and local flags; the longer forms interleave ruby
							// tags.
							if (avg.globaldata.flags.getGlobalFlagInt("$sf.trans") == 0) {
								if(avg.globaldata.flags.getGlobalFlagInt("$sf.perfekto")==1) {
									text.macro.add(new STR("[history output=false][nowait][locate x=-18 y=-80][@][f24yellow]\u3010\u51dc\u3011" + params.get("x") + "[f20yellow]"+
										"[history output=true][delay speed=\"user\"][f32]"));
								}
							}
						}
						else if ("s_@\u30e6\u337d\u30a2\u30fc\u30e2".equals(com)) {
							// The ruby-tagged form is used when $sf.perfekto is 1 or the named
							// local flag is 1, and the plain form otherwise.
							if ((avg.globaldata.flags.getGlobalFlagInt("$sf.perfekto")==1)||
									(avg.localdata.flags.getLocalFlagInt("$f.v_akcidenti")==1)) {
								text.macro.add(new STR("[f_sky]"+
										"\uff2a[ruby text=\"\u30e6\"]\uff55[ruby text=\"\u337d\"]\uff4c[ruby text=\"\u30a2\"]\uff49[ruby text=\"\u30fc\"]\uff41[ruby text=\"\u30e2\"]\uff4d\uff4f"+
										"[f32]"));
							} else {
								text.macro.add(new STR("[f_sky]\u30e6\u30ea\u30a2\u30fc\u30e2[f32]"));
							}
						}
						else if ("p_\u30a2\u2469\u30c4\u30a3\u30c7\u30f3\u30c8".equals(com)) {
							if ((avg.globaldata.flags.getGlobalFlagInt("$sf.perfekto")==1) ||
										(avg.localdata.flags.getLocalFlagInt("$f.v_akcidenti")==1)) {
								text.macro.add(new STR("[f_pink]"+
										"\uff41[ruby text=\"\u30a2\"]\uff4b[ruby text=\"\u2469\"]\uff43[ruby text=\"\u30c4\"]\uff49[ruby text=\"\u30a3\"]\uff44[ruby text=\"\u30c7\"]\uff45[ruby text=\"\u30f3\"]\uff4e[ruby text=\"\u30c8\"]\uff54\uff4f"+
										"[f32]"));
							} else {
								text.macro.add(new STR("[f_pink]\u30a2\u30af\u30c4\u30a3\u30c7\u30f3\u30c8[f32]"));
							}
						}
						else if ("p_\u30a2\u246d\u30ea\u30fc\u2121".equals(com)) {
							if((avg.globaldata.flags.getGlobalFlagInt("$sf.perfekto")==1)||
									avg.localdata.flags.getLocalFlagInt("$f.v_aprilo")==1){
								text.macro.add(new STR("[f_pink]"+
										"[ruby\ttext=\"\u30a2\u246d\u30ea\u30fc\u2121\"]\t[ch\ttext=\"\uff41\uff50\uff52\uff49\uff4c\uff4f\"]"+
										"[f32]"));
							} else {
								text.macro.add(new STR("[f_pink]\u30a2\u30d7\u30ea\u30fc\u30ed[f32]"));
							}
						}
						else if ("r_\u30db\u30c7\u30a3\u30fc\u30a2\u30a5".equals(com)) {
							if ((avg.globaldata.flags.getGlobalFlagInt("$sf.perfekto")==1) ||
								 avg.localdata.flags.getLocalFlagInt("$f.v_hodiaux")==1) {
									text.macro.add(new STR("[f_red]"+
											"\uff41[ruby text=\"\u30db\"]\uff48[ruby text=\"\u30c7\"]\uff4f[ruby text=\"\u30a3\"]\uff44[ruby text=\"\u30fc\"]\uff49[ruby text=\"\u30a2\"]\uff41[ruby text=\"\u30a5\"]\u3326"+
											"[f32]"));
							} else {
								text.macro.add(new STR("[f_red]\u30db\u30c7\u30a3\u30fc\u30a2\u30a5[f32]"));
							}
						} else {
							// Unknown commands are looked up in dic and pushed as macros so they
							// can hold further commands; a name not found shows a Toast and is
							// passed over.
							String param = dic.get(com);
							if (param != null) {
								text.macro.add(new STR(param));
							} else {
								Toast.makeText(avg, "Error command:" + com, Toast.LENGTH_SHORT).show();
							}
						}
						return ctime;
					}
					else {
						// A backslash makes the next character literal, so "\[" draws '['; a
						// backslash in the last position is drawn itself.
						if ((c == '\\') && (currentText.index < (currentText.text.length() - 1))) c = currentText.text.charAt(++currentText.index);
						checkNewLine(c, text.font);
						float sw = drawChar(c, text.x, text.y, text.font);
						text.addHistory(c);
						drawRuby(text.x + sw / 2);
						text.x += sw + text.pitchx;
						++currentText.index;
						return speed;
					}
				}
				return -1;
			}
		}

		/**
		 * Returns the replay entries and a log line. The log line is the name, wrapped in 【】
		 * unless it already starts with one, followed by the open history line or else the last
		 * tlog message. It is null while the window is hidden.
		 */
		private Pair<String,String> getSaveData() {
			String strSave = "";
			// A newline inside a text is saved as a backslash and "n", so the entry keeps to one line.
			for (String str : commandHistory) {
				strSave += "data:" + str.replaceAll("\n", "\\\\n") + "\n";
			}

			String strLog = "";
			if(visible) {
				// The name panel's main string, which holds the current speaker name.
				String str = viewName.mText.text.text.text;
				String lstr = (viewMes.mText.text.history.length() > 0) ? viewMes.mText.text.history : avg.tlog.getLastMessage();
				if ((str != null) && (str.length() > 0)) {
					strLog = ('【' != str.charAt(0)) ? ("【" + str + "】") : str;
				}
				if ((lstr != null) && (lstr.length() > 0)) {
					strLog += lstr;
				}
			} else {
				strLog = null;
			}

			return new Pair<>(strSave, strLog);
		}

		/**
		 * Keeps one bitmap per file name; loadImage reloads only when the name changes, and
		 * recycles the previous bitmap first.
		 */
		private class ImageBuffer {
			private Bitmap bitmap;
			private String filename;

			private ImageBuffer(String name) {
				loadImage(name);
			}

			private void loadImage(String name) {
				if (filename == null || !filename.equals(name)) {
					if (bitmap != null)
						bitmap.recycle();
					filename = name;
					bitmap = avg.tstorage.loadImage(filename);
				}
			}
		}

		/**
		 * Animated wait mark: the image is a strip of wait.cnt equal-width frames, and the current
		 * frame is copied into the view's own bitmap.
		 */
		private class WView extends ImageView {
			private ImageBuffer imageWait;
			private int imageIndex;
			private int chipWidth;
			private int chipHeight;
			private int remainTime;
			private Bitmap bitmap;
			private Canvas canvas;
			private WTWait wait;
			private boolean	visible;

			public WView(Context context, WTWait _wait) {
				super(context);
				wait = _wait;
				// Reads the enclosing Window's windowType, which its constructor assigns before
				// building this view.
				imageWait = new ImageBuffer(windowType.wait.file);
				imageIndex = 0;
				// Integer division, so a 240px strip with cnt 4 gives 60px frames, and any
				// remainder pixels are never shown.
				chipWidth = imageWait.bitmap.getWidth()/wait.cnt;
				chipHeight = imageWait.bitmap.getHeight();
				bitmap = Bitmap.createBitmap(chipWidth, chipHeight, Bitmap.Config.ARGB_8888);
				bitmap.eraseColor(0);
				canvas = new Canvas(bitmap);
				setImageBitmap(bitmap);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(getM(chipWidth),getM(chipHeight));
				lp.leftMargin = 0;
				lp.topMargin = 0;
				lp.gravity = 0;
				setLayoutParams(lp);
				// Added inside the message panel, so it moves and hides with that panel rather
				// than with the owner.
				viewMes.addView(this);

				// -1 marks that no frame has been drawn since the mark was cleared.
				remainTime = -1;
				visible = false;
			}

			private void tick(int ctime) {
				if (visible) {
					// A cleared mark (remainTime -1) draws its frame on the first tick it shows.
					int lastIndex = (remainTime < 0) ? -1 : imageIndex;
					remainTime += ctime;
					imageIndex = (imageIndex + remainTime / wait.time) % wait.cnt;
					remainTime %= wait.time;
					// Redraws only when the frame changes, which avoids clearing and copying the
					// bitmap every tick.
					if (lastIndex != imageIndex) {
						int offsetX = chipWidth * imageIndex;
						bitmap.eraseColor(0);
						canvas.drawBitmap(imageWait.bitmap,
							new Rect(offsetX, 0, offsetX + chipWidth, chipHeight),
							new Rect(0, 0, chipWidth, chipHeight), null);
					}
				} else {
					// Once hidden, the bitmap is erased one time and the mark reset, so the next
					// showing draws its frame at once.
					if (remainTime >= 0) {
						bitmap.eraseColor(0);
						remainTime = -1;
					}
				}
			}

			/**
			 * Offsets from the message background's margins, scaled by magnification; the Window
			 * constructor passes values already in canvas scale.
			 */
			private void setXY(float x, float y) {
				LayoutParams lp = (LayoutParams)getLayoutParams();
				LayoutParams bglp = (LayoutParams)viewMes.bgView.getLayoutParams();
				lp.leftMargin = bglp.leftMargin + getM((int)x);
				lp.topMargin = bglp.topMargin + getM((int)y);
				lp.gravity = Gravity.NO_GRAVITY;
				setLayoutParams(lp);
			}

			private void setVisible(boolean _visible) {
				// Only sets the flag; the next tick draws or erases the bitmap to match.
				visible = _visible;
			}
		}
	//	-------------End of class Window--------------------------------------------
	}

	//	表示座標の補正
	//	-----------------------------------------------------


	private int getM(int v) {
		// Layout scaling by screen magnification, truncated toward zero.
		return (int)(v * avg.tScreenStatus.magnification);
	}

	private int getS(int v) {
		// Scaling from script units to canvas pixels.
		return (int)(v * avg.tScreenStatus.canvasScale);
	}

	private float getS(float v) {
		return v * avg.tScreenStatus.canvasScale;
	}

	private int getMS(int value) {
		// Both scales together, so 10 with magnification 2 and canvasScale 1.5 gives 30.
		return (int)(value * avg.tScreenStatus.magnification * avg.tScreenStatus.canvasScale);
	}

	TMessageBeta(Context context) {
		super(context);

		avg = (Avg)context;

		window = new SparseArray<>();

		// Messageファイル読み込み
		windowType = new SparseArray<>();
		// A line ":<id>" starts a type, and the message, name and wait lines after it fill that
		// type; wid starts at 0 for any setting line seen before a header.
		List<String>	list = avg.tstorage.loadText("meswin.txt");

		int	wid = 0;
		for (String str : list) {
			if ((str.length() > 0) && (str.charAt(0) == ':')) {
				wid = Integer.parseInt(str.substring(1).trim());
				windowType.put(wid,new WindowType(wid));
			} else {
				// Only the text between the first and second colons reaches the setter, and
				// unknown keys are ignored.
				final String[] p = str.split(":");
				final String com = p[0].trim();
				if ("message".equals(com))
					windowType.get(wid).setMessage(p[1]);
				else if ("name".equals(com))
					windowType.get(wid).setName(p[1]);
				else if ("wait".equals(com))
					windowType.get(wid).setWait(p[1]);
			}
		}

		// Dictionary作成
		dic = new HashMap<>();
		List<String>	dicList = avg.tstorage.loadText("dic.txt");
		for (String str : dicList) {
			final int nindex = str.indexOf(":");
			// Each dic line is split at its first ':'; the value may contain more colons. A line
			// without one (a blank line) holds no entry.
			if (nindex < 0) continue;
			final String key = str.substring(0, nindex);
			final String val = str.substring(nindex + 1);
			dic.put(key, val);
		}

		// 初期ウィンドウ作成
		createWindow(0, 0);
		// Window 0 of type 0 is created and made current, so meswin.txt needs a type 0; lastTime
		// starts here so the first tick measures from construction.
		lastTime = System.currentTimeMillis();
	}

	/**
	 * Removes the views of every window and rebuilds window 0 with type 0 as the current window.
	 */
	void initialize() {
		// 全Window削除
		for (int i = 0; i < window.size(); ++i) {
			window.get(window.keyAt(i)).remove();
		}
		window.clear();
		createWindow(0, 0);
	}

	Window createWindow(int windowId, int typeId) {
		return createWindow(windowId, typeId, true);
	}

	Window createWindow(int windowId, int typeId, boolean changeCurrent) {
		final int keyIndex = window.indexOfKey(windowId);

		Window window2;
		// A new id builds the views; an existing id of the same type is re-initialised, keeping
		// its views. The views are made from the type, so another type builds them anew.
		if (keyIndex < 0) {
			window2 = new Window(avg, this, windowType.get(typeId));
			window.put(windowId, window2);
		} else {
			// 既に存在している場合はWindowTypeの変更
			window2 = window.get(windowId);
			// setSaveData passes changeCurrent false so that loading windows does not move the
			// current id it has already restored.
			if (window2.windowType.typeId != typeId) {
				window2.remove();
				window2 = new Window(avg, this, windowType.get(typeId));
				window.put(windowId, window2);
			}
			// Clears text and history and reloads images only if the file names differ, so a
			// freshly built window's views are left as they are.
			window2.init(windowType.get(typeId));
		}

		if (changeCurrent)
			setCurrentWindowId(windowId);
		return window2;
	}

	void setCurrentWindowId(int windowId) {
		// A negative id leaves the current window unchanged, so the two-argument forms given a
		// negative id act on the current window.
		if (windowId >= 0) currentWindowId = windowId;
	}

	/**
	 * True only when a fade-in starts; an unknown current id gives false.
	 */
	boolean showWindow(int fadeTime) {
		Window window2 = window.get(currentWindowId);
		return (window2 != null) && window2.show(fadeTime);
	}

	boolean showWindow(int windowId, int fadeTime) {
		setCurrentWindowId(windowId);
		return showWindow(fadeTime);
	}
	boolean hideWindow(int fadeTime) {
		Window window2 = window.get(currentWindowId);
		return (window2 != null) && window2.hide(fadeTime);
	}
	boolean hideWindow(int windowId, int fadeTime) {
		setCurrentWindowId(windowId);
		return hideWindow(fadeTime);
	}
	/**
	 * Only logically visible windows are hidden, so hidden ones keep their state.
	 */
	void hideWindowAll(int fadeTime) {
		for (int i = 0;i < window.size();++i) {
			Window window2 = window.get(window.keyAt(i));
			if (window2.visible) {
				window2.hide(fadeTime);
			}
		}
	}

	/**
	 * Raw layout pixels with no scaling, unlike the window coordinates.
	 */
	void setXY(int x, int y) {
		LayoutParams lp = (LayoutParams)getLayoutParams();
		lp.leftMargin = x;
		lp.topMargin = y;
		lp.gravity = Gravity.NO_GRAVITY;
		setLayoutParams(lp);
	}

	boolean isShow() {
		for (int i=0; i<window.size(); ++i) {
			Window window2 = window.get(window.keyAt(i));
			if (window2.visible) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Hides the whole layer without changing any window's mode or visible flag.
	 */
	void setUserHide(boolean hide) {
		setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
	}

	void setText(String str, boolean wait) {
		Window window2 = window.get(currentWindowId);
		if (window2 != null)
			window2.setText(str, wait);
	}

	void setText(int windowId, String str, boolean wait) {
		setCurrentWindowId(windowId);
		setText(str, wait);
	}

	void locate(int x, int y) {
		Window window2 = window.get(currentWindowId);
		if (window2 != null)
			window2.locate(x, y);
	}

	void locate(int windowId, int x, int y) {
		setCurrentWindowId(windowId);
		locate(x, y);
	}

	void locatex(int x) {
		Window window2 = window.get(currentWindowId);
		if (window2 != null)
			window2.locatex(x);
	}

	void locatex(int windowId, int x) {
		setCurrentWindowId(windowId);
		locatex(x);
	}

	void locatey(int y) {
		Window window2 = window.get(currentWindowId);
		if (window2 != null)
			window2.locatey(y);
	}

	void locatey(int windowId,int y) {
		setCurrentWindowId(windowId);
		locatey(y);
	}

	void tick() {
		final long	current = System.currentTimeMillis();
		// Milliseconds since the previous tick, the same elapsed time for every window.
		final int	ntime = (int)(current - lastTime);
		lastTime = current;
		for (int i = 0; i < window.size(); ++i) {
			Window window2 = window.get(window.keyAt(i));

			if (avg.isSkip()) {
				if (window2.viewMes.mText.isBusy()) {
					// In skip mode, a ctime of 0 ends any fade at once, then flash draws the rest
					// of the text; the wait mark is dismissed, any voice is cleared and the script
					// stops waiting for messages.
					window2.tick(0, 0);
					window2.flash();
					avg.localdata.script.setVoice(null);
				}
				window2.viewWait.setVisible(false);
				avg.tScript.mesWait = false;
			} else {
				window2.tick(ntime, avg.globaldata.environment.getMessageSpeed());
			}

			if (avg.isAuto()) {
				// Auto
				if (window2.viewWait.visible) {
					if (!avg.tmediaplayer.isPlayingVoice()) {
						autoTime += ntime;
						// Auto advance fires getAutoSpeed()*30 ms after the mark appears and the
						// voice stops, so an auto speed of 50 waits 1500 ms.
						if (autoTime >= avg.globaldata.environment.getAutoSpeed() * 30) {
							window2.viewWait.setVisible(false);
							avg.localdata.script.setVoice(null);
							autoTime = 0;
						}
					}
				} else {
					autoTime = 0;
				}
			}
		}
	}

	/**
	 * True while a visible window is fading, drawing text or showing the wait mark.
	 */
	boolean isBusy() {
		for (int i = 0; i < window.size(); ++i) {
			Window window2 = window.get(window.keyAt(i));
			if ((window2.visible) &&
				(window2.isAnimation() || window2.viewMes.mText.isBusy() || window2.viewWait.visible)) return true;
		}
		return false;
	}
	boolean isWait() {
		for (int i = 0; i < window.size(); ++i) {
			Window window2 = window.get(window.keyAt(i));
			if ((window2.visible) && (window2.viewWait.visible)) return true;
		}
		return false;
	}
	/**
	 * Each window takes one step of its two-stage advance.
	 */
	void flash() {
		for (int i = 0; i < window.size(); ++i) {
			window.get(window.keyAt(i)).flash();
		}
	}

	Pair<String, String> getSaveData() {
		// Format: a currentWindowId line, then for each window windowId, typeId and visible lines
		// followed by its data lines. The log line comes from the current window only and stays
		// null when that window is missing or hidden.
		String strSave = "currentWindowId:" + currentWindowId + "\n";
		String strLog = null;
		for (int i = 0; i < window.size(); ++i) {
			final int windowId = window.keyAt(i);
			final Window window2 = window.get(windowId);
			Pair<String,String> data = window2.getSaveData();
			strSave += "windowId:" + windowId + "\n";
			strSave += "typeId:" + window2.windowType.typeId + "\n";
			strSave += "visible:" + window2.visible + "\n";
			strSave += data.first;
			if (windowId == currentWindowId)
				strLog = data.second;
		}

		return new Pair<> (strSave,strLog);
	}

	/**
	 * Lines are replayed in order and split at the first ':' so data may hold colons. A windowId
	 * line must come before its typeId line, which builds or reinitialises the window, and data
	 * lines go to the latest window. Windows not named in the save are left as they are.
	 */
	void setSaveData(String strSave) {
		int windowId = 0;
		Window window2 = null;
		for (String strLine : strSave.split("\n")) {
			final int nindex = strLine.indexOf(":");
			if (nindex < 0) continue;
			final String com = strLine.substring(0, nindex);
			final String param = strLine.substring(nindex + 1);

			if ("currentWindowId".equals(com)) {
				currentWindowId = Integer.parseInt(param);
			} else if ("windowId".equals(com)) {
				windowId = Integer.parseInt(param);
			} else if ("typeId".equals(com)) {
				final int typeId = Integer.parseInt(param);
				window2 = createWindow(windowId,typeId,false);
			} else if ("visible".equals(com)) {
				// A window saved as visible is shown again with a 250 ms fade.
				if (("true".equals(param)) && (window2 != null)) window2.show(250);
			} else if ("data".equals(com)) {
				int n = param.indexOf(',');
				if (n < 0) continue;
				final String fd = param.substring(0, n);
				final String data = param.substring(n + 1);
				if ("text".equals(fd)) {
					if(window2!=null) {
						// Split at the first comma after "text,", so "data:text,true,Hello, world"
						// gives wait "true" and text "Hello, world".
						n = data.indexOf(',');
						if (n < 0) continue;
						final String wait = data.substring(0, n);
						final String text = data.substring(n + 1);
						// Backslash-n turns back into a newline, and flash draws the text fully at
						// once instead of typing it out again.
						window2.setText(text.replaceAll("\\\\n", "\n"), "true".equals(wait));
						window2.flash();
					}
				} else if ("locate".equals(fd)) {
					if (window2 != null) {
						// Two fields are expected here, which the Locale.US formatting in
						// Window.locate provides.
						final String[] xy = data.split(",");
						window2.locate(Float.parseFloat(xy[0]),Float.parseFloat(xy[1]));
					}
				} else if ("locatex".equals(fd)) {
					if (window2 != null)
						window2.locatex(Float.parseFloat(data));
				} else if ("locatey".equals(fd)) {
					if (window2 != null)
						window2.locatey(Float.parseFloat(data));
				}
			}
		}
	}

public void renderMessageView(Canvas canvas) {
	if (isShow()) {
		// Turning the cache off and on rebuilds it, so the bitmap reflects the current views; the
		// screen area at the left and top offsets, surfaceWidth by surfaceHeight, is then
		// stretched onto the whole target canvas.
		setDrawingCacheEnabled(false);
		setDrawingCacheEnabled(true);
		Bitmap bitmap = getDrawingCache();
		if (bitmap != null) {
			canvas.drawBitmap(bitmap,
				new Rect(avg.tScreenStatus.left, avg.tScreenStatus.top,
							avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth,
							avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight),
				new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
		}
		}
	}
}
