/*
 * Checks that Market.runIntent opens a store page for this app in a new task, choosing the link
 * from the device manufacturer that Robolectric's ShadowBuild reports. openedOn sets the
 * manufacturer and runs the launcher, and opened reads back the activity that was started. Once
 * activity checking is on and only an http browser can resolve, the store schemes are expected to
 * give way to web URLs. The StoreLauncher id helpers are also checked on a developer-page link.
 */
package obvedor.malayalam.MappilaPattukal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {

	/**
	 * Fails unless the next started activity is an ACTION_VIEW with FLAG_ACTIVITY_NEW_TASK.
	 * Android needs that flag to start an activity from a non-Activity context such as the
	 * application.
	 */
	private static String opened() {
		final Intent intent = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		return intent.getDataString();
	}

	/**
	 * The manufacturer is set before runIntent so that the store choice sees it. It stays set for
	 * later calls in the same test.
	 */
	private static String openedOn(String manufacturer) {
		ShadowBuild.setManufacturer(manufacturer);
		new Market().runIntent(Host.app());
		return opened();
	}

	@Test
	public void runIntentOpensThisAppInGooglePlay() {
		assertEquals("market://details?id=obvedor.malayalam.MappilaPattukal", openedOn("Google"));
	}

	@Test
	public void runIntentPicksTheDevicesStoreAndFallsBackToTheWeb() {
		assertEquals("amzn://apps/android?p=obvedor.malayalam.MappilaPattukal", openedOn("Amazon"));
		assertEquals("appmarket://details?id=obvedor.malayalam.MappilaPattukal", openedOn("HUAWEI"));

		// No store app, only a browser, takes the links
		shadowOf(Host.app()).checkActivities(true);
		final ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		final ShadowPackageManager packageManager = shadowOf(Host.app().getPackageManager());
		packageManager.addActivityIfNotPresent(browser);
		final IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		// An implicit startActivity resolves only to filters that carry CATEGORY_DEFAULT, so the
		// browser filter needs it.
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		packageManager.addIntentFilterForActivity(browser, web);
		assertEquals("http://play.google.com/store/apps/details?id=obvedor.malayalam.MappilaPattukal", openedOn("Google"));
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=obvedor.malayalam.MappilaPattukal", openedOn("Amazon"));

		// A developer link holds no app id, so both helpers return an empty string.
		assertEquals("", StoreLauncher.getAmazonAppId("developer?id=obvedor"));
		assertEquals("", StoreLauncher.getAlternativeStoreId(Host.app(), "developer?id=obvedor"));
	}
}
