package de.dorlaza.androlyzer.client.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import de.dorlaza.androlyzer.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The info screen lists its entries; its credits entry opens the credits with the app's version. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

	@Test
	public void infoOpensCreditsShowingTheVersion() {
		ActivityInfo info = Robolectric.setupActivity(ActivityInfo.class);
		assertEquals("Tour", text(info.findViewById(R.id.activity_info_tour)));
		assertEquals("Libraries", text(info.findViewById(R.id.activity_info_libraries)));
		assertEquals("Credits", text(info.findViewById(R.id.activity_info_credits)));

		info.findViewById(R.id.activity_info_credits).performClick();
		Intent next = shadowOf(info).getNextStartedActivity();
		assertEquals(ActivityCredits.class.getName(), next.getComponent().getClassName());

		ActivityCredits credits = Robolectric.buildActivity(ActivityCredits.class, next).setup().get();
		assertEquals("Version: 2.0", text(credits.findViewById(R.id.credits_version_text)));
	}

	private static String text(Object view) {
		return ((TextView) view).getText().toString();
	}
}
