/*
 * Checks that ColumnGridLayoutManager keeps its base span count of 3 until the first layout, then
 * changes it on a landscape screen and keeps it on a portrait one. Robolectric device qualifiers
 * set each screen, and layOut builds the same 1400-pixel-wide list on both.
 */
package com.Minebex.Sobirov.Holimgaqara2021;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** A 1400-pixel-wide RecyclerView with a base count of 3, attached before its first layout. */
    private static ColumnGridLayoutManager layOut() {
        // setup() takes the activity through create, start and resume, so the content view set
        // below gets attached and can be laid out.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(recyclerView, new FrameLayout.LayoutParams(1400, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(frame);
        // No layout pass has run yet, so a span count that differs later can only come from
        // layout.
        assertEquals(3, layoutManager.getSpanCount());
        // Idling the main looper runs the pending measure and layout, with the RecyclerView at
        // 1400 pixels wide.
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager;
    }

    @Test
    @Config(qualifiers = "w1000dp-h600dp-land-mdpi")
    public void landscapeTakesTheCountWhoseColumnsAreClosestToAThirdOfTheScreen() {
        // A third of 1000 is 333: 1400 / 4 = 350 is closer than 1400 / 3 = 466 or 1400 / 5 = 280.
        assertEquals(4, layOut().getSpanCount());
    }

    @Test
    @Config(qualifiers = "w600dp-h1000dp-port-mdpi")
    public void portraitKeepsTheBaseCount() {
        // Same 1400-pixel list as in landscape, yet on a 600x1000 portrait screen the base count
        // of 3 stays.
        assertEquals(3, layOut().getSpanCount());
    }
}
