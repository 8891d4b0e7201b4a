package com.telvano.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.PubnubServer;

/** The channel and message jobs, through the real PubNub SDK and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppStart.Page.class)
public class ChannelJobsTest {
	/**
	 * Static and started only once, so later tests reuse it together with the messages it already
	 * holds.
	 */
	private static PubnubServer server;
	private ActivityController<MainActivity> app;

	@Before
	public void startServerAndApp() throws IOException {
		if (server == null) {
			server = PubnubServer.start(0);
			// Set before the first launch so they are in place when the service's SDK makes its
			// requests.
			System.setProperty("http.proxyHost", "localhost");
			System.setProperty("http.proxyPort", String.valueOf(server.port()));
		}
		// Cleared because pageCalls and the queue assertions count from empty, and both lists are
		// static.
		AppStart.Page.urls.clear();
		PubnubService.noDeliveredMsgs.clear();
		app = AppStart.launch();
	}

	@After
	public void stopServiceAndApp() {
		// The service is destroyed first, then the activity is taken down through pause, stop and
		// destroy.
		AppStart.stopService();
		app.pause().stop().destroy();
	}

	/** Follows the channel through the plug-in and waits until the SDK listens on it. */
	private List<PluginResult> follow(String channel) throws Exception {
		List<PluginResult> results = AppStart.exec(app.get(), "getTravChannel", channel);
		assertTrue(AppStart.await(() -> server.listening(channel), 20));
		return results;
	}

	private static void publish(String channel, String json) throws IOException {
		URL url = new URL("http://localhost:" + server.port() + "/publish/pub/sub/0/" + channel + "/0/"
				+ URLEncoder.encode(json, StandardCharsets.UTF_8).replace("+", "%20"));
		try (InputStream in = url.openStream()) {
			in.readAllBytes();
		}
	}

	private static List<String> pageCalls() {
		// Only handlePushNotification calls count; other script, such as the one storing the pause
		// time, is left out.
		return AppStart.Page.urls.stream().filter(u -> u.startsWith("javascript:handlePushNotification("))
				.collect(Collectors.toList());
	}

	@Test
	public void followStartsTheServiceOnTheChannelAndCallsBack() throws Exception {
		// follow waits until the SDK listens on the channel that the service was started with.
		List<PluginResult> results = follow("trip-1");

		assertEquals(1, results.size());
		// getStatus returns an int, so it is compared with the enum's ordinal.
		assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
	}

	@Test
	public void liveMessageReachesThePageWithoutHoldingTheMainThread() throws Exception {
		follow("trip-live");
		publish("trip-live", "\"Boarding at gate 4\"");

		long longestPump = 0;
		// Pumps by hand rather than through await so that each pump can be timed; the loop ends
		// once the page is called or after 30 s.
		for (long end = System.currentTimeMillis() + 30000; pageCalls().isEmpty() && System.currentTimeMillis() < end; ) {
			Thread.sleep(100);
			long start = System.currentTimeMillis();
			AppStart.pump();
			longestPump = Math.max(longestPump, System.currentTimeMillis() - start);
		}
		// A single pump taking 2 s or more would mean delivery held the main thread for that long.
		assertTrue("the main thread was held " + longestPump + " ms", longestPump < 2000);
		// A message that is a JSON string reaches the page as its own JSON text, with its quotes
		// kept.
		assertEquals(Arrays.asList("javascript:handlePushNotification(\"Boarding at gate 4\")"), pageCalls());
	}

	@Test
	public void backgroundMessageWithAlertBecomesANotificationAndIsQueued() throws Exception {
		follow("trip-bg");
		// Pausing puts the app in the background, so the message is expected as a notification
		// rather than as a page call.
		app.pause();
		String message = "{\"aps\":{\"alert\":\"Flight delayed\"}}";
		publish("trip-bg", message);

		assertTrue(AppStart.await(() -> !AppStart.notifications().isEmpty(), 20));
		Notification notification = AppStart.notifications().get(0);
		assertEquals("Telvano", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Flight delayed", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals(message, opens.getStringExtra(PubnubService.MESSAGE_TYPE));
		assertEquals(Arrays.asList(message), PubnubService.noDeliveredMsgs);
	}

	@Test
	public void pauseStoresItsTimeAndStopsLiveDeliveryAndAMessageWithoutAlertShowsNothing() throws Exception {
		follow("trip-pause");
		app.pause();
		// Checked by its exact text: on pause the page is sent a script that stores the pause
		// time.
		assertTrue(AppStart.Page.urls.contains("javascript:localStorage.setItem('pause',new Date())"));

		publish("trip-pause", "\"Boarding at gate 4\"");
		assertTrue(AppStart.await(() -> !PubnubService.noDeliveredMsgs.isEmpty(), 20));
		// Once the message is queued, one more pump gives any page call or notification the chance
		// to appear; the message has no aps.alert, so none should.
		AppStart.pump();
		assertTrue(pageCalls().isEmpty());
		assertTrue(AppStart.notifications().isEmpty());
	}

	@Test
	public void resumeHandsQueuedMessagesToThePageInOrder() throws Exception {
		follow("trip-resume");
		app.pause();
		publish("trip-resume", "{\"aps\":{\"alert\":\"one\"}}");
		publish("trip-resume", "{\"aps\":{\"alert\":\"two\"}}");
		assertTrue(AppStart.await(() -> PubnubService.noDeliveredMsgs.size() == 2, 20));

		app.resume();
		assertTrue(AppStart.await(() -> pageCalls().size() == 2, 20));
		// Quotes inside the message are escaped so the JSON is passed as one JavaScript string
		// literal; the order is the publish order.
		assertEquals(Arrays.asList("javascript:handlePushNotification(\"{\\\"aps\\\":{\\\"alert\\\":\\\"one\\\"}}\")",
				"javascript:handlePushNotification(\"{\\\"aps\\\":{\\\"alert\\\":\\\"two\\\"}}\")"), pageCalls());
		assertTrue(PubnubService.noDeliveredMsgs.isEmpty());
	}

	@Test
	public void openedFromANotificationThePageGetsItsMessageAndTheQueueIsDropped() throws Exception {
		follow("trip-tap");
		// With the activity destroyed, only the service is left to react, and it posts
		// notifications on its own.
		app.pause().stop().destroy();
		publish("trip-tap", "{\"aps\":{\"alert\":\"one\"}}");
		assertTrue(AppStart.await(() -> !AppStart.notifications().isEmpty(), 20));
		// A copy, as the notification was posted: Robolectric's PendingIntents share their intent.
		Intent tapped = new Intent(shadowOf(AppStart.notifications().get(0).contentIntent).getSavedIntent());
		// Published after the tapped intent was copied, so that intent names only the first
		// message.
		publish("trip-tap", "{\"aps\":{\"alert\":\"two\"}}");
		assertTrue(AppStart.await(() -> PubnubService.noDeliveredMsgs.size() == 2, 20));

		app = AppStart.launch(tapped);
		// Opened from a notification, the page is loaded with an empty query, unlike the number a
		// plain launch appends.
		assertTrue(AppStart.Page.urls.contains("file:///android_asset/www/index.html?"));
		assertTrue(AppStart.await(() -> !pageCalls().isEmpty(), 20));
		// Only the tapped message reaches the page; the queued second one is dropped, not
		// delivered.
		assertEquals(Arrays.asList("javascript:handlePushNotification(\"{\\\"aps\\\":{\\\"alert\\\":\\\"one\\\"}}\")"),
				pageCalls());
		assertTrue(PubnubService.noDeliveredMsgs.isEmpty());
	}

	@Test
	public void closeInAnyCaseCallsBackAndStopsTheServiceWhichUnsubscribes() throws Exception {
		follow("trip-close");
		// The action is spelt with a capital C here and with a small c in AppStart.run; since
		// results.size() would throw on null, the plug-in must know this spelling.
		List<PluginResult> results = AppStart.exec(app.get(), "CloseTravelerChannel", "trip-close");
		assertEquals(1, results.size());
		assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
		// The close asked Android to stop the service, and the pump inside exec destroyed it.
		assertNull(AppStart.service);
		assertTrue(AppStart.await(() -> !server.listening("trip-close"), 20));

		publish("trip-close", "\"Boarding at gate 4\"");
		// Two seconds of pumping give any subscription still open the chance to deliver the
		// message.
		AppStart.await(() -> false, 2);
		// and past the ten seconds that delivery to the page waits
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(pageCalls().isEmpty());
		assertTrue(PubnubService.noDeliveredMsgs.isEmpty());
	}
}
