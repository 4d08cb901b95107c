/*
 * Sends a JSON string as a UTF-8 POST body through an AsyncHttpClient and forwards the client's
 * start, success, failure and finish events to a THJsonLoaderDelegate. Each post creates its own
 * handler, which is added to the shared static running set before the request starts and removed
 * in its finish callback.
 */
package jp.or.tellalia.gcsporderapp;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.entity.ByteArrayEntity;

public class THJsonLoader {
	private THJsonLoaderDelegate delegate;
	private AsyncHttpClient client;
	private int timeout;
	private Context context;
	// AsyncHttpClient holds a response handler only weakly until its callbacks have run, so each
	// handler is kept here until its finish callback; otherwise a GC can drop the callbacks.
	private static final Set<AsyncHttpResponseHandler> running = new HashSet<AsyncHttpResponseHandler>();

	public THJsonLoader(THJsonLoaderDelegate delegate, Context context) {
		this.delegate = delegate;
		this.client = new AsyncHttpClient();
		this.context = context;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
		// The value is handed to AsyncHttpClient; until this is called, the client's default
		// timeout applies.
		this.client.setTimeout(this.timeout);
	}
	
	public void post(String url, String content) {
		// UTF-8でエンコードするByteArrayEntityを作る
		ByteArrayEntity entity;
		try {
			// If UTF-8 is unavailable, the delegate gets a failure with empty content and no start
			// or finish callbacks.
			entity = new ByteArrayEntity(content.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			delegate.callbackOnFailure(e, "");
			return;
		}
		
		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String resContent) {
				delegate.callbackOnSuccess(resContent);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				delegate.callbackOnFailure(error, content);
			}

			@Override
			public void onFinish() {
				// Removal comes before the delegate call, so the handler is released even if
				// callbackOnFinish throws.
				running.remove(this);
				delegate.callbackOnFinish();
			}

			@Override
			public void onStart() {
				delegate.callbackOnStart();
			}
		};
		running.add(handler);
		client.post(context, url, entity, "application/json", handler);
	}
}
