/*
 * Gets the HTTP response, with connexionError true when the connection itself failed.
 */
package com.melvarex.mozzo.utils;

import org.apache.http.HttpResponse;

public interface MozzoResponseListener {

	public void onResponseReceived(HttpResponse response, boolean connexionError);
}
