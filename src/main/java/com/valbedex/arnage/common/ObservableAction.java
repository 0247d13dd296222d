/*
 * Adapts Action to a callback object by forwarding the outcome that Action delivers on its Handler
 * to the Listener given at construction. That listener must not be null.
 */
package com.valbedex.arnage.common;

public abstract class ObservableAction extends Action {
	
	private Listener mListener = null;

	public interface Listener {
		public abstract void onError(Throwable e);
		public abstract void onComplete();
	}

	public ObservableAction(Listener listener, int timeout) {
		super(timeout);
		this.mListener = listener;
	}
	@Override
	protected void onComplete() {
		mListener.onComplete();
	}
	@Override
	protected void onError(Throwable e) {
		mListener.onError(e);
	}
}
