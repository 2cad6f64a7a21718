/* Stand-in for the Facebook Android SDK (4.x API), which cannot be had from Maven here; only the members the app calls. */
package com.facebook.messenger;

public class MessengerThreadParams {
}
