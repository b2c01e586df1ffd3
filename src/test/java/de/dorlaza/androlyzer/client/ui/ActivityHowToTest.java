package de.dorlaza.androlyzer.client.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import de.dorlaza.androlyzer.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ActivityHowToTest {

	@Test
	public void indicatorFollowsThePager() {
		ActivityHowTo howTo = Robolectric.buildActivity(ActivityHowTo.class).setup().get();
		ViewPager pager = (ViewPager) howTo.findViewById(R.id.howto_pager);
		CirclePageIndicator indicator = (CirclePageIndicator) howTo.findViewById(R.id.howto_pager_indicator);

		howTo.onNextHowToPage();
		howTo.onNextHowToPage();
		assertEquals(2, pager.getCurrentItem());
		Canvas canvas = new Canvas(Bitmap.createBitmap(400, 50, Bitmap.Config.ARGB_8888));
		indicator.draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		assertEquals(FragmentHowTo.HOWTO_COUNT, drawn.getCirclePaintHistoryCount());
		for (int i = 0; i < FragmentHowTo.HOWTO_COUNT; i++)
			assertEquals(i == 2 ? Paint.Style.FILL : Paint.Style.STROKE, drawn.getDrawnCircle(i).paint.getStyle());
	}
}
