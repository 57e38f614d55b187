/*
 * Checks how AspectRatioImageView sizes itself from its layout attributes. view builds one with
 * the adjust and ratio attributes and a 100x50 drawable. measure hands it one measure spec per
 * side, and the tests read the measured size back, with and without an ancestor that caps it.
 */
package com.melralin.ebiet.g.ade.mp3.ebietgade;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** AspectRatioImageView built from layout attributes and measured. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	/**
	 * The activity is the context for every view, and the last test also uses it as a window to
	 * place the view in.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/* The view with the attributes, showing a 100x50 drawable */
	private AspectRatioImageView view(String adjust, String widthRatio, String heightRatio) {
		// relativeTo always names R.id.recycler, so only an ancestor with that id can cap the
		// size.
		AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, adjust)
				.addAttribute(R.attr.widthRatio, widthRatio)
				.addAttribute(R.attr.heightRatio, heightRatio)
				.addAttribute(R.attr.relativeTo, "@id/recycler")
				.build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(100);
		drawable.setIntrinsicHeight(50);
		view.setImageDrawable(drawable);
		return view;
	}

	private static void measure(View view, int width, int widthMode, int height, int heightMode) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, widthMode),
				View.MeasureSpec.makeMeasureSpec(height, heightMode));
	}

	@Test
	public void adjustedSideFollowsTheDrawable() {
		AspectRatioImageView height = view("height", "1", "1");
		// The width is fixed at 300 and the height is free up to 1000, so the 2:1 drawable gives a
		// height of 300 * 50 / 100 = 150.
		measure(height, 300, View.MeasureSpec.EXACTLY, 1000, View.MeasureSpec.AT_MOST);
		assertEquals(300, height.getMeasuredWidth());
		assertEquals(150, height.getMeasuredHeight());

		AspectRatioImageView width = view("width", "1", "1");
		// The height is fixed at 200 and the width is free up to 1000, so the width is 200 * 100 /
		// 50 = 400.
		measure(width, 1000, View.MeasureSpec.AT_MOST, 200, View.MeasureSpec.EXACTLY);
		assertEquals(400, width.getMeasuredWidth());
		assertEquals(200, width.getMeasuredHeight());
	}

	@Test
	public void namedAncestorCapsTheSize() {
		AspectRatioImageView view = view("width|height", "0.5", "0.25");
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(R.id.recycler);
		// The ancestor's size is given only through its layout params; it is never measured.
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 800));
		FrameLayout parent = new FrameLayout(activity);
		// The view sits in a plain FrameLayout, so the ancestor with the id is two levels up, not
		// the direct parent.
		parent.addView(view);
		ancestor.addView(parent);

		// at most 200 x 200 inside the 400 x 800 ancestor: the 100x50 drawable scales by 2
		measure(view, 1000, View.MeasureSpec.AT_MOST, 1000, View.MeasureSpec.AT_MOST);
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());

		// outside it the whole space is used, also in a window, whose root has no View parent
		parent.removeView(view);
		measure(view, 1000, View.MeasureSpec.AT_MOST, 1000, View.MeasureSpec.AT_MOST);
		// With no ancestor, the 1000 limit on the width applies, so the height is 1000 * 50 / 100
		// = 500.
		assertEquals(1000, view.getMeasuredWidth());
		assertEquals(500, view.getMeasuredHeight());
		// Placing the view as the activity's content puts it under a window root rather than a
		// detached parent.
		activity.setContentView(view);
		measure(view, 1000, View.MeasureSpec.AT_MOST, 1000, View.MeasureSpec.AT_MOST);
		assertEquals(500, view.getMeasuredHeight());
	}
}
