/*
 * Keeps a PubNub subscription to one channel and routes each incoming message by the static
 * isActivityVisible flag. When the activity is visible, the message is broadcast locally to it.
 * When it is hidden, a system notification is posted and the message is added to noDeliveredMsgs,
 * which MainActivity drains under a lock on this class. onStartCommand subscribes only when its
 * intent carries a "user-channel" extra, and that name becomes mDefaultChannel, which onDestroy
 * unsubscribes.
 */
package com.telvano.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PubnubService extends Service {

	/**
	 * Written by MainActivity's lifecycle methods and read in successCallback to choose between
	 * broadcast and notification.
	 */
	public static Boolean isActivityVisible = false;
	public static final String MESSAGE_TYPE = "message_type";
	/**
	 * Replaced by each non-null "user-channel" extra; onDestroy unsubscribes whatever name it
	 * holds at that point.
	 */
	private String mDefaultChannel = "BMT-1-PN-ALL";
	private String mUserSelectedChannel = null;
	// Messages received while the activity was not visible
	public static ArrayList<String> noDeliveredMsgs = new ArrayList<String>();
	public Context getAppContext() {
		return getApplicationContext();
	}

	public PubnubService() {

	}

	Pubnub pubnub = new Pubnub("YOUR_PUBNUB_PUBLISH_KEY",
			"YOUR_PUBNUB_SUBSCRIBE_KEY", "", "", false);

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

		}
	};

	/**
	 * Called with the channel, a space and the message text, so the String cast succeeds and the
	 * text is logged; any other type would throw ClassCastException, printed by the catch.
	 */
	private void notifyUser(Object message) {
		Message msg = handler.obtainMessage();

		try {
			String text = (String) message;

			msg.obj = text;
			handler.sendMessage(msg);
			Log.i("Received msg : ", text);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
 	@Override
 	public void onCreate() {
 		super.onCreate();
	}
 	/**
 	 * Overrides Context.stopService on the service itself. It unsubscribes the channel named by
 	 * the intent's "user-channel" extra, leaves the subscription alone when that extra is absent,
 	 * and returns true whatever super returned.
 	 */
 	@Override
 	public boolean stopService(Intent name)
 	{  	super.stopService(name);
 		try {
 			
			Log.i("PUBNUB", "PubnubService stop ...");
			mUserSelectedChannel = name.getStringExtra("user-channel");
			Log.i("PUBNUB", "user-channel ...  " + mUserSelectedChannel);
			if (mUserSelectedChannel != null) {
				mDefaultChannel = mUserSelectedChannel;
				pubnub.unsubscribe(new String[]{mDefaultChannel});
			}
		} catch (Exception e) {
		}
 		return true;
 	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
		try {
			// A null intent, which a sticky restart may deliver, throws NullPointerException here;
			// the outer catch swallows it and no subscription is made.
			mUserSelectedChannel = intent.getStringExtra("user-channel");
			if (mUserSelectedChannel != null) {

				Log.i("PUBNUB", "PubnubService created...");

				try {

					mDefaultChannel = mUserSelectedChannel;
					System.out.println("CHANNEL:" + mDefaultChannel);
					pubnub.subscribe(new String[]{mDefaultChannel}, new Callback() {
						public void connectCallback(String channel) {
							Log.i("PUBNUB", "CONNECT on channel:" + channel);
						}

						public void disconnectCallback(String channel) {
							Log.i("PUBNUB", "DISCONNECT on channel:" + channel);
						}

						public void reconnectCallback(String channel) {
							Log.i("PUBNUB", "RECONNECT on channel:" + channel);
						}

						@Override
						public void successCallback(final String channel, Object message) {
							// When visible, the text goes out on action "com.arc.bmt" with extra
							// "message", the pair MainActivity's receiver listens for. When
							// hidden, a notification is posted and the text is queued for replay
							// in onResume.
							if (PubnubService.isActivityVisible)
							{
							notifyUser(channel + " " + message.toString());
							Intent intent = new Intent("com.arc.bmt");
							intent.putExtra("message", message.toString());
							LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
							}else{
								try {
									// Malformed JSON is caught inside generateNotification, so
									// such a message shows no notification yet is still queued.
									generateNotification(getApplicationContext(), message.toString());
									// Queued only if generateNotification returned without
									// throwing; locked as MainActivity.onResume replays the queue.
									synchronized (PubnubService.class) {
										PubnubService.noDeliveredMsgs.add(message.toString());
									}
								} catch (Exception e) {
								}
							}
						}

						@Override
						public void errorCallback(String channel, Object message) {
							Log.i("PUBNUB", channel + " " + message.toString());
						}
					});
				} catch (PubnubException e) {
				}
			}
		} catch (Exception e) {
		}
		return START_STICKY_COMPATIBILITY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("PUBNUB", "PubnubService destroyed...");
		try {

			Log.i("PUBNUB", "user-channel ...  " + mDefaultChannel);
			if(mDefaultChannel!=null)
			pubnub.unsubscribe(new String[]{mDefaultChannel});
		} catch (Exception e) {
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void generateNotification(Context context, String message) {

		// The same drawable serves as the small icon and, decoded to a bitmap, as the large icon.
		int icon = R.drawable.icon;
		Bitmap bm = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.icon);
		long when = System.currentTimeMillis();
		try {
			Log.e("PUBNUB", "json in notification received: " + message);
			JSONObject jsonObj = new JSONObject(message);
			// Expects a payload like {"aps":{"alert":"Hi"}}. getString turns the inner object into
			// its JSON text, which is parsed again, and alert becomes "Hi". A missing "aps" or
			// "alert" throws JSONException, caught below, so no notification is posted.
			String aps = jsonObj.getString("aps");
			JSONObject jsonAPS = new JSONObject(aps);
			String alert = jsonAPS.getString("alert");

			Log.e("PUBNUB","message object in notification received: "+alert);

		
			 NotificationCompat.Builder mBuilder = new NotificationCompat.Builder( context)
			 .setSmallIcon(icon)
			 .setLargeIcon(bm)
			 .setContentTitle(getApplicationContext().getText(R.string.app_name))
			 .setAutoCancel(true)
			 .setDefaults(NotificationCompat.DEFAULT_SOUND)
			 .setWhen(when)
			 .setTicker(getApplicationContext().getText(R.string.app_name))
			 .setContentText(alert);
	  
	            Intent resultIntent = new Intent(context, MainActivity.class);
			
	            // The whole raw payload, not just the alert, rides in the intent for MainActivity
	            // to broadcast to the page.
	            resultIntent.putExtra(MESSAGE_TYPE, message);
	            resultIntent.setAction(Intent.ACTION_MAIN);
	            resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	            
	            
	            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
	            stackBuilder.addParentStack(MainActivity.class);
	            stackBuilder.addNextIntent(resultIntent);
	            stackBuilder.getPendingIntent(
	                        0,
	                        PendingIntent.FLAG_UPDATE_CURRENT
	                    );
	            // FLAG_UPDATE_CURRENT puts this message in the pending intent that every
	            // notification shares, as each one replaces the last.
	            PendingIntent pIntent = PendingIntent.getActivity(context, 0, resultIntent,
	                    Intent.FILL_IN_ACTION | PendingIntent.FLAG_UPDATE_CURRENT);
	 
	           mBuilder.setContentIntent(pIntent);
	           NotificationManager mNotificationManager =
	                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	           mBuilder.setAutoCancel(true);
	          // A fixed id of 0 makes each notification replace the previous one. After two hidden
	          // messages only the second alert shows, while both sit in the queue.
	          mNotificationManager.notify(0, mBuilder.build());

		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("PUBNUB", "Some thing wrong on Noification parsing");
		}

	}
}
