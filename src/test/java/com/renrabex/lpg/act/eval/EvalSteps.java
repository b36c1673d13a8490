package com.renrabex.lpg.act.eval;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.model.ProtocolRecommendation;

/** The steps the evaluation tests share: open a screen on an evaluation, click, and follow it on. */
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
}
