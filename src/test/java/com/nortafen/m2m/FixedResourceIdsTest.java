/*
 * Checks that each of eight fixed ids in R resolves to the resource of its name. For every id it
 * asks the app's resources for the type and entry name and compares "type/entry" with the expected
 * string.
 */
package com.nortafen.m2m;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The SDK's hand-written R names resources by fixed numbers: each must find the resource of its name. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FixedResourceIdsTest {

    @Test
    public void everyFixedIdNamesItsResource() {
        // These are the application's resources, which the fixed numbers must match.
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("anim/slide_down", name(res, R.anim.slide_down));
        assertEquals("anim/slide_up", name(res, R.anim.slide_up));
        assertEquals("drawable/close_8", name(res, R.drawable.close_8));
        assertEquals("drawable/ic_launcher", name(res, R.drawable.ic_launcher));
        assertEquals("raw/two", name(res, R.raw.two));
        assertEquals("string/app_name", name(res, R.string.app_name));
        assertEquals("style/AppBaseTheme", name(res, R.style.AppBaseTheme));
        assertEquals("style/AppTheme", name(res, R.style.AppTheme));
    }

    /**
     * For example, R.anim.slide_down gives "anim" and "slide_down", joined as "anim/slide_down".
     * An id with no resource makes these calls throw Resources.NotFoundException.
     */
    private static String name(Resources res, int id) {
        return res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id);
    }
}
