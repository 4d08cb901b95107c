package jp.or.tellalia.gcsporderapp;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.ByteArrayEntity;

/**
 * Posts a JSON body with AsyncHttpClient and forwards each response event to the delegate.
 */
public class THJsonLoader {
	private THJsonLoaderDelegate delegate;
	private AsyncHttpClient client;
	private int timeout;
	private Context context;

	public THJsonLoader(THJsonLoaderDelegate delegate, Context context) {
		this.delegate = delegate;
		this.client = new AsyncHttpClient();
		this.context = context;
	}

	/**
	 * Timeout in milliseconds, applied to the client for all later requests.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
		this.client.setTimeout(this.timeout);
	}
	
	public void post(String url, String content) {
		// UTF-8でエンコードするByteArrayEntityを作る
		ByteArrayEntity entity;
		try {
			entity = new ByteArrayEntity(content.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// When the body cannot be encoded, only callbackOnFailure runs, with empty content.
			// callbackOnStart and callbackOnFinish are not called.
			delegate.callbackOnFailure(e, "");
			return;
		}
		
		// The handler reports start first, and finish after success or failure.
		client.post(context, url, entity, "application/json", new AsyncHttpResponseHandler() {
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
				delegate.callbackOnFinish();
			}

			@Override
			public void onStart() {
				delegate.callbackOnStart();
			}
		});
	}
}
