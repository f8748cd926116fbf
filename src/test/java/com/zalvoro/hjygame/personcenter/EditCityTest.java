/*
 * Opens the city picker, checks that its list holds eight entries, taps the second one, and
 * expects the screen to finish at once with result code 1 and that city in the "city" extra.
 */
package com.zalvoro.hjygame.personcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.personcenter.editinfo.PersonCenterEditCityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditCityTest {

	@Test
	public void tappedCityIsReturned() {
		PersonCenterEditCityActivity activity = Robolectric.buildActivity(PersonCenterEditCityActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.lv_personinf_city_list);
		assertEquals(8, list.getAdapter().getCount());
		// Position 1 is the second row, so the row that follows the first entry has to be the city
		// checked below.
		shadowOf(list).performItemClick(1);
		assertTrue(activity.isFinishing());
		assertEquals(1, shadowOf(activity).getResultCode());
		assertEquals("上海", shadowOf(activity).getResultIntent().getStringExtra("city"));
	}
}
