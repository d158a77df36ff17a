/*
 * Checks KoidRedirectActivity as a browser would reach it: a browsable view intent is resolved
 * through the package manager, the matching activity is built with that intent, and the callback
 * installed in setUp records what it is given. The URI's query, without the leading "?", must
 * reach the callback. With no query the callback gets an empty string, and with no data it is not
 * called; the activity must finish in every case.
 */
package com.solberen.koid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class KoidRedirectActivityTest {
    /** The host app's main activity. */
    public static class HostActivity extends Activity {
    }

    /**
     * Set only by the callback, so null means the callback was never called.
     */
    private String reply;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName host = new ComponentName(app, HostActivity.class);
        pm.addActivityIfNotPresent(host);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(host, launcher);
        // Reinstalled before each test because the callback is static and JUnit makes a new
        // instance per test, so the lambda must write into the current one.
        KoidRedirectActivity.setManagedCallback(params -> reply = params);
    }

    /** Opens the URI as a browser would, through the manifest, and returns the started activity. */
    private Activity openInBrowser(Intent intent) throws Exception {
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0);
        Class<? extends Activity> target =
                Class.forName(resolved.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(target, intent).setup().get();
    }

    /**
     * An intent that carries CATEGORY_BROWSABLE matches only filters that list it, the way a
     * browser's links do.
     */
    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                .addCategory(Intent.CATEGORY_BROWSABLE);
    }

    @Test
    public void redirectHandsQueryToCallbackAndReturnsToLauncher() throws Exception {
        Activity redirect = openInBrowser(view("koid://auth?code=abc&state=x"));
        assertTrue(redirect instanceof KoidRedirectActivity);
        assertEquals("code=abc&state=x", reply);
        Intent back = shadowOf(redirect).getNextStartedActivity();
        assertEquals(HostActivity.class.getName(), back.getComponent().getClassName());
        // The host must be started with CLEAR_TOP so activities above it are cleared.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(redirect.isFinishing());
    }

    @Test
    public void redirectWithoutQueryRepliesEmptyAndWithoutDataNotAtAll() throws Exception {
        openInBrowser(view("koid://auth"));
        assertEquals("", reply);

        // Reset so the next assertion can tell that the data-less intent caused no call at all.
        reply = null;
        // Built directly rather than through openInBrowser so the activity receives a view intent
        // with no data.
        Activity redirect = Robolectric.buildActivity(KoidRedirectActivity.class,
                new Intent(Intent.ACTION_VIEW)).setup().get();
        assertNull(reply);
        assertTrue(redirect.isFinishing());
    }
}
