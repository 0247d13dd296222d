/*
 * Hands loader results over to the thread this Handler is bound to, and from there to the wrapped
 * listener. A loader working on a background thread can be given this object as its listener. Each
 * callback wraps the loader and any exception in a Message, and handleMessage later unpacks it on
 * the Handler's Looper and calls the matching listener method.
 */
package com.brimelia.util.data;

import android.os.Handler;
import android.os.Message;

import com.brimelia.util.data.loader.DataLoader;

import java.security.InvalidParameterException;

public class DataLoadingHandler<T> extends Handler implements DataLoadingListener<T> {
	private static final int RESOURCE_LOADED = 1;
	private static final int RESOURCE_LOADING_ERROR = 0;
	
	/**
	 * Message payload: the loader, plus the exception in the error case (null on success).
	 */
	private static class ResourceLoadingResult<T> {
		private DataLoader<T> mLoader;
		private Exception mException;
		
		public ResourceLoadingResult(DataLoader<T> loader, Exception e) {
			this.mLoader = loader;
			this.mException = e;
		}
		
		public ResourceLoadingResult(DataLoader<T> loader) {
			this(loader, null);
		}
	}
	
	private DataLoadingListener<T> mListener;
	
	public DataLoadingHandler(DataLoadingListener<T> listener) {
		if (listener == null)
			throw new InvalidParameterException("listener is null");
		
		this.mListener = listener;
	}

	public final void onResourceLoaded(DataLoader<T> loader) {
		Message msg = obtainMessage(RESOURCE_LOADED, new ResourceLoadingResult<T>(loader));
		sendMessage(msg);
	}

	public final void onResourceLoadingError(DataLoader<T> loader, Exception e) {
		Message msg = obtainMessage(RESOURCE_LOADING_ERROR, new ResourceLoadingResult<T>(loader, e));
		sendMessage(msg);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handleMessage(Message msg) {
		ResourceLoadingResult<T> result = (ResourceLoadingResult<T>)msg.obj;
		
		// Codes other than the two above fall through with no call.
		switch (msg.what) {
		case RESOURCE_LOADING_ERROR:
			this.mListener.onResourceLoadingError(result.mLoader, result.mException);
			break;
		case RESOURCE_LOADED:
			this.mListener.onResourceLoaded(result.mLoader);
			break;
		}
	}

}
