/*
 * Subclasses get a fresh activity from Launch.open before each test and have the tag server
 * stopped after it. The helpers read a list row and wait for a toast.
 */
package com.baichuang.bletracker;

import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The app as Launch opens it, for the tests of its jobs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launch.ShadowPlaces.class)
public abstract class AppTest {

    protected MapsActivity activity;

    @Before
    public void open() throws Exception {
        activity = Launch.open();
    }

    @After
    public void stop() {
        Launch.server.stop();
    }

    /**
     * getChildAt counts visible rows only and gives null past the last one shown.
     */
    protected View row(int position) {
        return ((ListView) activity.findViewById(R.id.device_list)).getChildAt(position);
    }

    protected void awaitToast(String message) throws InterruptedException {
        // Only the latest toast is checked, so one left with the same text by an earlier step
        // passes at once.
        Launch.await(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.loadingDialog.isShowing());
    }
}
