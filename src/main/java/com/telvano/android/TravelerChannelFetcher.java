/*
 * Cordova plugin that lets JavaScript start or stop PubnubService for a channel name.
 * "getTravChannel" (case-sensitive) starts the service and "closeTravelerChannel"
 * (case-insensitive) stops it, then each reports success. Both branches need
 * MainActivity.APPCONTEXT set before execute runs.
 */
package com.telvano.android;

import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class TravelerChannelFetcher extends CordovaPlugin {
    /**
     * Keeps the last channel read across calls, so a failed read sends the previous value, or ""
     * on the first call.
     */
    private String travelerChannel = "";
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
       System.out.println("Inside execute...");
       if ("getTravChannel".equals(action)) {
           // Exceptions are swallowed, so a missing first element leaves travelerChannel
           // unchanged.
           try {
              System.out.println("Yo maan, the channel is:" + data.getString(0));
              this.travelerChannel = data.getString(0);
           } catch (Exception e) {
           }
           Intent startPubnubService = new Intent(MainActivity.APPCONTEXT,PubnubService.class);
           startPubnubService.putExtra("user-channel",travelerChannel);
           
           System.out.println("Intent got created, starting service now...");
           MainActivity.APPCONTEXT.startService(startPubnubService);
           System.out.println("SERvice StartED");
           callbackContext.success();
           return true;
       }
       else if("closeTravelerChannel".equalsIgnoreCase(action)){
           try {
              System.out.println("Yo maan, the channel is:" + data.getString(0));
              this.travelerChannel = data.getString(0);
           } catch (Exception e) {
           }
           Intent stopPubnubService = new Intent(MainActivity.APPCONTEXT,PubnubService.class);
           stopPubnubService.putExtra("user-channel",travelerChannel);
           System.out.println("Intent got created, stopping service now...");
           // stopService identifies the service by component, so the channel extra does not choose
           // what stops.
           MainActivity.APPCONTEXT.stopService(stopPubnubService);
           System.out.println("SERvice StoppedED");
           callbackContext.success();
           return true;
       }
       else {
    	   // Returning false tells Cordova the action is unknown.
    	   return false;
       }
    }
}
