/*
 * A TextView that renders script text as HTML. setExText rewrites escapes through
 * ExUtils.convertTag, then Html.fromHtml resolves each img source as a drawable resource name in
 * the app's package.
 */
package jp.garrerix.kotonoha;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

public class ExTextView extends TextView {

	private Context context;

	private Html.ImageGetter exGetter = new Html.ImageGetter() {
		public Drawable getDrawable(String source) {
			int id = getResources().getIdentifier(source, "drawable",
					context.getPackageName());
			Drawable d = getResources().getDrawable(id);
			// Images are scaled to 125% of their intrinsic size, so 32x32 becomes 40x40. setBounds
			// gives the drawable its drawn size within the text.
			int w = (int)(d.getIntrinsicWidth() * 1.25);
			int h = (int)(d.getIntrinsicHeight() * 1.25);
			d.setBounds(0, 0, w, h);
			return d;
		}
	};

	public ExTextView(Context context) {
		super(context);
		this.context = context;
	}

	public ExTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public ExTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	    this.context = context;
	}

	// エキスパンション対応版setText()
	public void setExText(String str) {
		CharSequence cs = Html.fromHtml(ExUtils.convertTag(str), exGetter, null);
		setText(cs);
	}

}
