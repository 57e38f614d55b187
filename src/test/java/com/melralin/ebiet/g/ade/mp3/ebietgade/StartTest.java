/*
 * Opens each of three screens under Robolectric, lets the host run the services they start, lays
 * out the list and checks that its rows show exactly the screen's title array, in order.
 */
package com.melralin.ebiet.g.ade.mp3.ebietgade;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.support.v7.widget.RecyclerView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void eachScreenOpensAndListsTheTracksOfItsArrays() throws Exception {
		assertRows(Audio324826.class, R.array.Audio324826_track_titles);
		assertRows(Audio324911.class, R.array.Audio324911_track_titles);
		// With no server to expand its feed entry from, that entry stays as the arrays give it.
		assertRows(Audio324934.class, R.array.Audio324934_track_titles);
	}

	private static void assertRows(Class<? extends Activity> screen, int titlesResId) throws Exception {
		// Made before the screen, so the screen's binds already reach the services.
		TestHost host = new TestHost();
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		host.run();
		RecyclerView rows = activity.findViewById(R.id.recycler);
		// A zero spec is UNSPECIFIED, so each row takes its natural height before the rows are
		// placed in a 480 by 2000 frame.
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 2000);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			titles.add(((TextView) rows.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
		}
		assertEquals(Arrays.asList(activity.getResources().getStringArray(titlesResId)), titles);
	}
}
