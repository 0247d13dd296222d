/*
 * Callback pair for a load: success with its loader, or failure with the exception.
 */
package com.brimelia.util.data;

import com.brimelia.util.data.loader.DataLoader;

public interface DataLoadingListener<T> {
	public void onResourceLoaded(DataLoader<T> loader);

	public void onResourceLoadingError(DataLoader<T> loader, Exception e);
}
