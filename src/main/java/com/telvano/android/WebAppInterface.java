/*
 * Holds only the Context passed at construction and declares no methods for page script to call.
 */
package com.telvano.android;

import android.content.Context;

/**
 * The object that MainActivity exposes to page script as Android and AndroidApp.
 */
public class WebAppInterface {
	Context mContext;

	WebAppInterface(Context c) {
		mContext = c;
	}
}
