/*
 * Hosts the Cordova web page and passes push messages from PubnubService into it. onCreate starts
 * the service, marks the activity visible and exposes two JavaScript interfaces. onResume
 * registers a local receiver for "com.arc.bmt", then forwards either the message carried by a
 * notification intent or the queue of messages that arrived while hidden. onPause clears the flag
 * and unregisters. The visibility flag and the queue are static fields of PubnubService, shared
 * with the service and locked on its class.
 */
package com.telvano.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ExecutorService;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity implements CordovaInterface {

	public static Context APPCONTEXT = null;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init builds Cordova's web view into appView, which the next line reads, so it must
		// follow onCreate and come before any use of appView.
		super.init();
		WebView webView = (WebView) this.appView.getEngine().getView();
		
		webView.clearCache(true);
		webView.clearHistory();
		webView.freeMemory();
		webView.clearAnimation();
		// Holds the application context, not this activity, in a static field from onCreate on.
		APPCONTEXT = this.getApplicationContext();
		// The start intent carries no "user-channel" extra, and onStartCommand subscribes only
		// when it finds one, so this start alone subscribes to nothing.
		Intent intent = new Intent(this, PubnubService.class);
		this.startService(intent);
		PubnubService.isActivityVisible = true;
		Intent i = getIntent();
		String notificationMessage = i.getStringExtra(PubnubService.MESSAGE_TYPE);
		Random rn = new Random();
		int requestCode = rn.nextInt();

		// A random query string keeps the page from being served from cache
		if (i != null && i.getExtras() != null && notificationMessage != null) {
			// On a notification launch, the message reaches the page through the broadcast sent in
			// onResume, which runs after onCreate.
			super.loadUrl("file:///android_asset/www/index.html?");
		} else {
			super.loadUrl("file:///android_asset/www/index.html?" + requestCode);
		}
		WebAppInterface Android = new WebAppInterface(this);
		WebAppInterface AndroidApp = new WebAppInterface(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(Android, "Android");
		webView.addJavascriptInterface(AndroidApp, "AndroidApp");
    }

	@Override
	protected void onResume() {
		super.onResume();
		PubnubService.isActivityVisible = true;
		// Registered here and unregistered in onPause, so broadcasts reach the page only while the
		// activity is in the foreground.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.arc.bmt"));

		Intent i = getIntent();
		String notificationMessage = i.getStringExtra(PubnubService.MESSAGE_TYPE);

		if (i != null && i.getExtras() != null && notificationMessage != null) {

			Intent intent = new Intent("com.arc.bmt");
			intent.putExtra("message", notificationMessage);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			// Removing the extra keeps a later onResume on the same intent from delivering it
			// again. The queue is then dropped, so messages held while hidden are not replayed,
			// only the one the notification carried.
			this.getIntent().removeExtra(PubnubService.MESSAGE_TYPE);
			PubnubService.noDeliveredMsgs = new ArrayList<String>();

		} else {
			// Replay messages that arrived while the activity was in the background
			// Locked as PubnubService adds to the queue, so that no message comes in between.
			synchronized (PubnubService.class) {
				if (PubnubService.noDeliveredMsgs != null
						&& PubnubService.noDeliveredMsgs.size() > 0) {

					// The size is read once, which holds because the service adds to the list only
					// under the same lock; messages go out oldest first.
					for (int j = 0, count = PubnubService.noDeliveredMsgs.size(); j < count; j++) {
						Intent intent = new Intent("com.arc.bmt");
						intent.putExtra("message", PubnubService.noDeliveredMsgs.get(j));
						LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
						this.getIntent().removeExtra(PubnubService.MESSAGE_TYPE);
					}
					PubnubService.noDeliveredMsgs = new ArrayList<String>();
				}
			}
		}
	}

	@Override
	protected void onPause() {

		super.onPause();

		PubnubService.isActivityVisible = false;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
		appView.clearCache(true);
		// Runs script in the page that stores the pause time under the 'pause' key of
		// localStorage.
		super.loadUrl("javascript:localStorage.setItem('pause',new Date())");
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String message = intent.getStringExtra("message");
			if (message != null) {
				try {

					// Delivery to the page waits ten seconds, posted to the main thread so that
					// onReceive returns at once; JSONObject.quote turns the payload into a valid
					// JavaScript string literal.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							// For a message {"a":1}, quote yields "{\"a\":1}", so the page
							// receives the JSON text as one string argument.
							appView.loadUrl("javascript:handlePushNotification("
									+ JSONObject.quote(message) + ")");
						}
					}, 10000);

				} catch (Exception e) {

				}
			}

		}
	};

	@Override
	public Activity getActivity() {
		return null;
	}

	@Override
	public ExecutorService getThreadPool() {
		return null;
	}

	@Override
	public void setActivityResultCallback(CordovaPlugin plugin) {

	}

	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent,
			int requestCode) {

	}
}
