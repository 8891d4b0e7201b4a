/*
 * Runs MainActivity and PubnubService under Robolectric by hand, and its static helpers are shared
 * by ChannelJobsTest and LaunchTest. launch builds the activity and fires the page-finished
 * callbacks. exec reaches the TravelerChannelFetcher plug-in through the Cordova web view's
 * plug-in manager. pump moves everything on: it advances the main looper by the real time elapsed
 * and turns recorded service start and stop requests into calls on one PubnubService controller.
 * All state is static (Page.urls, service, startId, pumped), so it lasts across launches in one
 * run.
 */
package com.telvano.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app under Robolectric, the host here, doing Android's part and nothing more: launches
 * MainActivity, reports its page finished, hands each service start and stop the app asks for to
 * PubnubService and, given a channel, follows it through the plug-in as index.html does, closing it
 * at the end. It prints every javascript: URL the page is sent and every notification posted.
 * <p>
 * Run: mvn -q test -Dtest=AppStart [-Dchannel=C] [-Dseconds=N], with -Dhttp.proxyHost and
 * -Dhttp.proxyPort pointing at the PubNub stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppStart.Page.class)
public class AppStart {

	/** Records every URL the page is sent; Robolectric's WebView keeps only the last. */
	@Implements(WebView.class)
	public static class Page extends ShadowWebView {
		/**
		 * Static, so it outlives one activity and one test; ChannelJobsTest clears it before each
		 * launch, and run reads it by index to print only new entries.
		 */
		static final List<String> urls = new CopyOnWriteArrayList<>();

		@Implementation
		protected void loadUrl(String url) {
			urls.add(url);
			// Calling through keeps ShadowWebView's last-loaded URL, which LaunchTest reads, in
			// step.
			super.loadUrl(url);
		}
	}

	/**
	 * The one PubnubService controller, which pump creates on the first start request and reuses
	 * for later ones, or null after stopService; tests read it to see whether the service is
	 * running.
	 */
	static ServiceController<PubnubService> service;
	/**
	 * Incremented for each startCommand so every start gets a new id, as Android gives them.
	 */
	private static int startId;
	/**
	 * The wall-clock time the main looper was last advanced to. pump advances by now minus this,
	 * so launch sets it before its first pump; left at 0, the first step would span the whole
	 * epoch.
	 */
	private static long pumped;

	/** Creates, starts and resumes MainActivity with the intent, and reports its page finished. */
	static ActivityController<MainActivity> launch(Intent intent) {
		ActivityController<MainActivity> controller =
				Robolectric.buildActivity(MainActivity.class, intent).create().start().resume();
		// Robolectric's WebView loads nothing, so the page-load client callbacks are fired here by
		// hand, as a finished load would fire them.
		shadowOf(webView(controller.get())).performSuccessfulPageLoadClientCallbacks();
		pumped = System.currentTimeMillis();
		pump();
		return controller;
	}

	static ActivityController<MainActivity> launch() {
		return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
	}

	static WebView webView(MainActivity activity) {
		// CordovaActivity gives its web view the id 100.
		return activity.findViewById(100);
	}

	/**
	 * Calls the plug-in with the action and [channel] as the page's cordova.exec does, and returns
	 * what it sent to the page's callbacks, or null where it does not know the action.
	 */
	static List<PluginResult> exec(MainActivity activity, String action, String channel) throws Exception {
		CordovaWebView cordova = ((SystemWebView) webView(activity)).getCordovaWebView();
		List<PluginResult> results = new ArrayList<>();
		// The arguments go in as the JSON array text cordova.exec passes, e.g. ["trip-1"];
		// execute's boolean tells whether the action is known.
		boolean known = cordova.getPluginManager().getPlugin("TravelerChannelFetcher")
				.execute(action, new JSONArray().put(channel).toString(), new CallbackContext(action, cordova) {
					@Override
					public void sendPluginResult(PluginResult result) {
						results.add(result);
						super.sendPluginResult(result);
					}
				});
		// Pumped so that work the plug-in posted to the main thread, and any service it asked to
		// start, has run before the results are read.
		pump();
		return known ? results : null;
	}

	/**
	 * Moves the main thread's clock on by the time since the last pump and runs what falls due, and
	 * hands service starts and stops to PubnubService.
	 */
	static void pump() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		long now = System.currentTimeMillis();
		// For example, if 350 ms of real time passed since the last pump, main-thread tasks due
		// within those 350 ms run now, so the looper's clock follows the wall clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - pumped));
		pumped = now;
		// Each recorded start request is delivered in turn: the first builds and creates the
		// service, and later ones only call onStartCommand on it, as Android does for a running
		// service.
		for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
			if (service == null) {
				service = Robolectric.buildService(PubnubService.class, intent).create();
			}
			service.withIntent(intent).startCommand(0, ++startId);
		}
		// Stop requests are only counted, not matched to intents: any stop destroys the one
		// service.
		while (app.getNextStoppedService() != null) {
			stopService();
		}
		// Runs what the start and stop calls above posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void stopService() {
		// Safe to call when no service was started, so teardown can always call it.
		if (service != null) {
			service.destroy();
			service = null;
		}
	}

	/** Pumps until the condition holds or the seconds run out; answers whether it held. */
	static boolean await(BooleanSupplier condition, int seconds) throws InterruptedException {
		// For example, seconds 20 gives a deadline 20000 ms ahead. The condition is checked before
		// any pump, so one that already holds returns true at once.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			// Gives up only after a failed check. With () -> false this becomes a loop that pumps
			// about every 100 ms for the given seconds.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(100);
			pump();
		}
		return true;
	}

	static List<Notification> notifications() {
		Context app = RuntimeEnvironment.getApplication();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void run() throws Exception {
		String channel = System.getProperty("channel");
		// seconds defaults to 60; -Dseconds=5, for example, runs the loop for about five seconds.
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60);
		MainActivity activity = launch().get();
		// The first loaded URL is the page that MainActivity started with.
		System.out.println("Page: " + Page.urls.get(0));
		if (channel != null) {
			List<PluginResult> results = exec(activity, "getTravChannel", channel);
			// An empty list means the plug-in sent no callback during exec.
			System.out.println("Following " + channel + (results.isEmpty() ? "" : ", success callback fired"));
		}
		// Counts of what has been printed, so each pass prints only the URLs and notifications
		// added since the last one.
		int urlsShown = 0;
		int notificationsShown = 0;
		while (System.currentTimeMillis() < end) {
			await(() -> false, 1); // pumps for a second
			for (; urlsShown < Page.urls.size(); urlsShown++) {
				// Page loads are skipped; only script sent to the page is printed.
				if (Page.urls.get(urlsShown).startsWith("javascript:")) {
					System.out.println("Page is sent: " + Page.urls.get(urlsShown));
				}
			}
			for (List<Notification> posted = notifications(); notificationsShown < posted.size(); notificationsShown++) {
				Notification n = posted.get(notificationsShown);
				System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
						+ ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
		}
		if (channel != null) {
			List<PluginResult> results = exec(activity, "closeTravelerChannel", channel);
			System.out.println("Closed " + channel + (results.isEmpty() ? "" : ", success callback fired"));
		}
	}
}
