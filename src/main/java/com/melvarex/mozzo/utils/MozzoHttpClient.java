/*
 * Runs an HTTP request on a new thread and reports the response and an error flag to a
 * MozzoResponseListener. With withHandler set, the report is posted to a Handler created on the
 * calling thread, which therefore needs a Looper; otherwise the listener runs on the worker
 * thread.
 */
package com.melvarex.mozzo.utils;

import android.os.Handler;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class MozzoHttpClient {

	public static void sendRequest(HttpUriRequest request, MozzoResponseListener callback, boolean withHandler) {
	    new AsynchronousSender(request, (withHandler ? (new Handler()) : null), new CallbackWrapper(callback)).start();
	
	}

	private static class AsynchronousSender extends Thread {

		/**
		 * One client is shared by all senders, and the lock means requests run one at a time.
		 */
		private static final DefaultHttpClient client = new DefaultHttpClient(); 

	    private HttpUriRequest request;
	    private Handler handler;
	    private CallbackWrapper wrapper;

	    protected AsynchronousSender(HttpUriRequest request, Handler handler, CallbackWrapper wrapper) {
	        this.request = request;
	        this.handler = handler;
	        this.wrapper = wrapper;
	    }

	    @Override
	    public void run() {
	        try {
	        	synchronized(client) {
	        		wrapper.response = client.execute(request);
	        	}
	        } catch (Exception e) {
	            // Any exception sets the error flag, and response stays null.
	            wrapper.connexionError = true;
	        } finally {
	            // The finally block makes the listener run exactly once, whether the request
	            // succeeded or failed.
	            if (handler != null)
	                handler.post(wrapper);
	            else
	                wrapper.callbackResponder.onResponseReceived(wrapper.response, wrapper.connexionError);
	        }
	    }
	}

	private static class CallbackWrapper implements Runnable {

	    public MozzoResponseListener callbackResponder;
	    public HttpResponse response = null;
	    public boolean connexionError = false;

	    public CallbackWrapper(MozzoResponseListener callbackResponder) {
	        this.callbackResponder = callbackResponder;
	    }

	    public void run() {
	        callbackResponder.onResponseReceived(response, connexionError);
	    }
	}

}
