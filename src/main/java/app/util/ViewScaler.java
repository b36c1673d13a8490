package app.util;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Resizes a view tree by changing its layout parameters, padding and text sizes, so layouts drawn
 * for one screen size fit another.
 */
public class ViewScaler {

	/**
	 * Multiplies the fixed width and height, the margins, the padding and the text size of v and
	 * of all its descendants by scale. depth is the caller's level (0 for the root); it changes
	 * nothing.
	 */
	public static void scaleView(View v, float scale, int depth) {
		scale(v, scale, scale);
	}

	/**
	 * The same walk along the X axis only: widths, left and right margins and padding are
	 * multiplied by scale; heights, vertical spacing and text sizes are kept.
	 */
	public static void scaleViewWidth(View v, float scale, int depth) {
		scale(v, scale, 1f);
	}

	private static void scale(View v, float sx, float sy) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		// Only fixed sizes scale; MATCH_PARENT and WRAP_CONTENT are negative.
		if (lp.width > 0) lp.width = Math.round(lp.width * sx);
		if (lp.height > 0) lp.height = Math.round(lp.height * sy);
		if (lp instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) lp;
			m.setMargins(Math.round(m.leftMargin * sx), Math.round(m.topMargin * sy),
					Math.round(m.rightMargin * sx), Math.round(m.bottomMargin * sy));
		}
		v.setLayoutParams(lp);
		v.setPadding(Math.round(v.getPaddingLeft() * sx), Math.round(v.getPaddingTop() * sy),
				Math.round(v.getPaddingRight() * sx), Math.round(v.getPaddingBottom() * sy));
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * sy);
		}
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = 0; i < group.getChildCount(); i++) scale(group.getChildAt(i), sx, sy);
		}
	}
}
