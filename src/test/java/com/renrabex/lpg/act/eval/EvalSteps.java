package com.renrabex.lpg.act.eval;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.PopupMenu;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import app.model.ProtocolRecommendation;

/** The steps the evaluation tests share: open a screen on an evaluation, click, pick a zone, and follow it on. */
final class EvalSteps {
	private EvalSteps() {
	}

	static Intent intent(Class<?> c, ProtocolRecommendation e) {
		return new Intent(RuntimeEnvironment.getApplication(), c).putExtra(EvalMenuActivity.evalObjectExtra, e);
	}

	static Activity start(Class<? extends Activity> c, ProtocolRecommendation e) {
		return Robolectric.buildActivity(c, intent(c, e)).setup().get();
	}

	static Intent next(Activity a, Class<?> c) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	static ProtocolRecommendation ev(Intent i) {
		return i.getParcelableExtra(EvalMenuActivity.evalObjectExtra);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/** The drawable resource the view's background was made from. */
	static int background(Activity a, int id) {
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/** Opens the zone's popup menu and picks item i (0 is the header), as a tap on the menu does. */
	static void zone(Activity a, int id, int i) {
		click(a, id);
		PopupMenu m = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(m).getOnMenuItemClickListener().onMenuItemClick(m.getMenu().getItem(i));
	}
}
