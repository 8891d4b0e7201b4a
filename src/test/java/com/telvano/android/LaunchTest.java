/*
 * Launches MainActivity under Robolectric with the AppStart.Page shadow installed, then checks the
 * URL its WebView loaded, the two JavaScript bridge names, the service started at launch and a
 * plug-in call, before pausing the activity.
 */
package com.telvano.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppStart.Page.class)
public class LaunchTest {

	@Test
	public void launchLoadsThePageExposesTheInterfacesAndStartsTheServiceWithNoChannel() throws Exception {
		// setup() takes the activity through create, start and resume, so everything checked below
		// must already have happened during launch.
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
		MainActivity activity = app.get();
		WebView page = AppStart.webView(activity);

		assertTrue(shadowOf(page).getLastLoadedUrl(),
				shadowOf(page).getLastLoadedUrl().matches("file:///android_asset/www/index\\.html\\?-?\\d+"));
		assertTrue(shadowOf(page).getJavascriptInterface("Android") instanceof WebAppInterface);
		assertTrue(shadowOf(page).getJavascriptInterface("AndroidApp") instanceof WebAppInterface);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// If no service had been started, getNextStartedService would return null and this line
		// would fail with a NullPointerException rather than an assertion message.
		assertEquals(PubnubService.class.getName(), started.getComponent().getClassName());
		assertNull(started.getStringExtra("user-channel"));
		// The plug-in comes from config.xml, and knows only its own actions.
		assertNull(AppStart.exec(activity, "getChannel", "trip-1"));
		// Moves the resumed activity into the paused state.
		app.pause();
	}
}
