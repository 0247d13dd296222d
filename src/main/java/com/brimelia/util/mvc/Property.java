package com.brimelia.util.mvc;

import android.os.Handler;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Represents a data model for an MVC architecture.
 * 
 * The goal of this design is to simplify the binding between view and models.
 * It is based on the "presentation model pattern" or "ModelViewViewModel".
 * Essentially the class exposes a small but powerful interface for binding a Model to 
 * automatic View updates.  
 * 
 * It also provides observer support, similar to an {@link EventCenter}, but optimized 
 * for model changes.
 * 
 * HOW TO USE
 * 
 * The best way to illustrate usage is through an example. So consider a Model with an 
 * integer property called "count".
 * <code>
 * 		public class FooModel extends Model {
 * 			public final Property<Integer> count;
 * 
 * 			public FooModel() {
 * 				count = Property.from(this, 3); // create a property with the arbitrary value 3.
 *				count.addWatcher(new Property.Watcher<Integer>() {
 *					public void onUpdate(Property<Integer> property) {
 *						// callback when property changes.
 *					}
 *				});
 * 			}
 *		}
 *
 * 		public void something() {
 * 			FooModel model = new FooModel();
 *			System.out.println("The value of model.count is " + model.count.getValue());
 *			model.count.setValue(5);
 * 		}
 * </code>
 */
abstract public class Property<T> {
	public static final String LOG_TAG = Property.class.getSimpleName();

	/**
	 * Value-backed property: the value starts non-null and configure ignores null, so it never
	 * becomes null afterwards.
	 */
	static class ValueProperty<T> extends Property<T> {
		private T mValue;

		public ValueProperty(Model model, T obj) {
			super(model);
			assert obj != null;
			mValue = obj;
		}

		@Override
		public synchronized T getValue() {
			return mValue;
		}

		public synchronized void configure(T object) {
			if (object != null) {
				mValue = object;
			}
		}

		/**
		 * The copy starts with no watchers and holds the same value reference.
		 */
		@Override
		protected Property<T> clone() throws CloneNotSupportedException {
			return new ValueProperty<T>(this.getModel(), mValue);
		}
	}

	/**
	 * Reflection-backed property, e.g. getterName "count" binds getCount() and
	 * setCount(returnType) declared on obj's own class. getDeclaredMethod does not see inherited
	 * methods.
	 */
	static class ObjectProperty<T> extends Property<T> {
		private Object mObject;
		private Method mGetter;
		private Method mSetter;

		public ObjectProperty(Object obj, String getterName, Class<?> returnType) {
			super(null);
			assert obj != null;
			assert getterName != null;
			assert getterName.length() > 0;

			mObject = obj;
			char firstChar = getterName.charAt(0);
			getterName = Character.toUpperCase(firstChar) + getterName.substring(1);
			Class<?> clazz = obj.getClass();
			try {
				mGetter = clazz.getDeclaredMethod("get" + getterName);
			} catch (Exception e) {
			}
			// Without an explicit type, the setter parameter type is the getter's return type,
			// primitive or not. The setter is looked up with exactly that type.
			if (returnType == null && mGetter != null) {
				try {
					returnType = mGetter.getReturnType();
				} catch (Exception e2) {
				}
			}
			if (returnType != null) {
				try {
					mSetter = clazz.getDeclaredMethod("set" + getterName, returnType);
				} catch (Exception e) {
				}
			}
		}

		@Override
		public T getValue() {
			// When no getter was found, the value reads as null.
			if (mGetter != null) {
				try {
					return (T) mGetter.invoke(mObject);
				} catch (Exception e) {
				}
			}
			return null;
		}

		public void configure(T object) {
			// When no setter was found, or it throws, the write is dropped silently.
			if (mSetter != null) {
				try {
					mSetter.invoke(mObject, object);
				} catch (Exception e) {

				}
			}
		}
	}

	public static interface Watcher<T> {
		public void onUpdate(Property<T> property);
	}

	/**
	 * Forwards every update of the source into the target through setValue. So null results and
	 * values equal to the target's current value are not propagated.
	 */
	public static abstract class Connector<In, Out> implements Watcher<In> {
		private Property<Out> mTarget;

		/**
		 * initialize by specifying the desired property to listen to for
		 * updates, and the property the chosen one should send updates to.
		 */
		public Connector(Property<In> property, Property<Out> target) {
			mTarget = target;
			property.addWatcher(this);
		}

		abstract public Out convertValue(In value);

		public final Property<Out> getTarget() {
			return mTarget;
		}

		public final void onUpdate(Property<In> property) {
			mTarget.setValue(convertValue(property.getValue()));
		}
	}

	/**
	 * Used to bind a property to some observer.
	 */
	public static abstract class Binding<T> implements Watcher<T> {
		/**
		 * Replaced by whichever property last notified this binding.
		 */
		private Property<T> mProperty;
		private Handler mHandler;
		/**
		 * While inactive, updates are dropped, not queued. activate() does not replay them.
		 */
		private boolean mActive = true;

		public Binding(View view) {
			this(null, view);
		}

		public Binding(Handler handler) {
			this(null, handler);
		}

		public Binding(Property<T> property) {
			this(property, (Handler) null);
		}

		/**
		 * If the view has no handler yet (not attached to a window), the binding watches directly
		 * and runs on the updating thread.
		 */
		public Binding(Property<T> property, View view) {
			this(property, view.getHandler());
		}

		public Binding(Property<T> property, Handler handler) {
			mHandler = handler;
			mProperty = property;
			setProperty(property);
		}

		public boolean isActive() {
			return mActive;
		}

		public final boolean runOnUiThread() {
			return mHandler != null;
		}

		public Handler getHandler() {
			return mHandler;
		}

		public Property<T> getProperty() {
			return mProperty;
		}

		public Property<T> setProperty(Property<T> property) {
			// A null property keeps the current registration unchanged.
			if (property == null) {
				return mProperty;
			}
			// Detaches from the previously held property first, so one binding never watches two
			// properties through setProperty.
			remove();
			mProperty = property;
			if (mHandler != null) {
				mProperty.addUIThreadWatcher(mHandler, this);
			} else {
				mProperty.addWatcher(this);
			}
			return mProperty;
		}

		public T getCurrentValue() {
			return mProperty.getValue();
		}

		abstract public void onUpdate();

		public void activate() {
			mActive = true;
		}

		public void deactivate() {
			mActive = false;
		}

		public boolean remove() {
			return mProperty != null ? mProperty.removeWatcher(this) : false;
		}

		public final void onUpdate(Property<T> property) {
			Log.d(LOG_TAG, "Binding::onUpdate, binding: " + this + ", active: " + mActive);
			mProperty = property;
			if (mActive) {
				onUpdate();
			}
		}
	}

	/**
	 * Posts the delegate call to the handler. The delegate reads the value when the post runs,
	 * which may be newer than the value at notification time.
	 */
	private static final class UIThreadWatcher<T> extends WatcherDecorator<T> {
		private Handler mHandler;

		public UIThreadWatcher(Handler handler, Watcher<T> delegate) {
			super(delegate);
			assert handler != null;
			mHandler = handler;
		}

		@Override
		public void onUpdate(final Property<T> property) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					getDelegate().onUpdate(property);
				}
			});
		}
	}

	/**
	 * findWatcher looks through this wrapper, so add and remove treat a wrapped watcher like its
	 * delegate.
	 */
	private abstract static class WatcherDecorator<T> implements Watcher<T> {
		private Watcher<T> mDelegate;

		public WatcherDecorator(Watcher<T> delegate) {
			assert delegate != null;
			mDelegate = delegate;
		}

		public Watcher<T> getDelegate() {
			return mDelegate;
		}
	}

	private List<Watcher<T>> mWatchers;
	/**
	 * Set for the duration of update(). It blocks re-entrant updates and setValue calls, so two
	 * connected properties do not loop.
	 */
	private boolean mUpdating;
	private Model mModel;

	public Property(Model model) {
		mWatchers = new ArrayList<Watcher<T>>();
		mUpdating = false;
		mModel = model;
	}

	public final Model getModel() {
		return mModel;
	}

	abstract public T getValue();

	public void configure(T object) {
		// NOP design so we can assume all properties respond to "setValue" just fine.
	}

	/**
	 * Sets the value of this property and notifies the watchers, unless the
	 * new value is null, equal to the current value, or an update is in progress.
	 * 
	 * @param object to set as the value.
	 */
	public final synchronized void setValue(T object) {
		// equals also blocks the notification when the value has not changed. A same-instance
		// mutable value never passes this check, so callers use update() instead.
		if (!mUpdating && (object != null && !object.equals(getValue()))) {
			configure(object);
			update();
		}
	}

	/**
	 * Calls this property's list of watchers as well as all properties
	 * linked to this property.
	 */
	public final synchronized void update() {
		if (!mUpdating) {
			mUpdating = true;
			// The list is copied once. Watchers added during this pass are first notified on the
			// next update, and a watcher may remove itself while notified.
			List<Watcher<T>> watchers = new ArrayList<Watcher<T>>(mWatchers);
			int count = watchers.size();
			for (int i = 0; i < count; ++i) {
				final Watcher<T> watcher = watchers.get(i);
				watcher.onUpdate(this);
			}
			mUpdating = false;
		}
	}

	public static <T> Property<T> from(Model model, T value) {
		return new ValueProperty<T>(model, value);
	}

	/**
	 * Links this property to another property.
	 * 
	 * @param property the property receiving updates from this property.
	 * @return The Connector that handles the updates.
	 */
	public synchronized Connector<T, T> connect(Property<T> property) {
		// An identity connector. Connecting two properties both ways still terminates because of
		// the equality and mUpdating checks in setValue.
		return new Connector<T, T>(this, property) {
			@Override
			public T convertValue(T value) {
				return value;
			}
		};
	}

	/**
	 * Adds a watcher to this property unless an equal watcher is already registered.
	 * 
	 * @param watcher to watch changes to this Property.
	 * @return true if the watcher was successfully added, false if the watcher
	 * was a duplicate.
	 */
	public synchronized boolean addWatcher(Watcher<T> watcher) {
		// Duplicates are judged by findWatcher, which also matches the delegate of a decorator.
		if (!containsWatcher(watcher)) {
			mWatchers.add(watcher);
			return true;
		}
		return false;
	}

	public synchronized boolean addUIThreadWatcher(Handler handler, Watcher<T> watcher) {
		return addWatcher(new UIThreadWatcher<T>(handler, watcher));
	}

	public synchronized boolean addUIThreadWatcher(View view, Watcher<T> watcher) {
		// A view not yet attached to a window has no handler; its UI thread is the main looper.
		Handler handler = view.getHandler();
		return addUIThreadWatcher(handler != null ? handler : new Handler(view.getContext().getMainLooper()), watcher);
	}

	/**
	 * Removes the watcher equal to the given one, or the decorator wrapping it.
	 * 
	 * @param watcher to remove.
	 * @return true if the watcher was removed, false if this property did not contain the watcher.
	 */
	public synchronized boolean removeWatcher(Watcher<T> watcher) {
		Watcher<T> w = findWatcher(watcher);
		if (w != null) {
			mWatchers.remove(w);
			return true;
		}
		return false;
	}

	public synchronized boolean removeConnector(Property<?> target) {
		Connector<T, ?> foundConnector = null;
		for (Watcher<T> watcher : mWatchers) {
			if (watcher instanceof Connector) {
				Connector<T, ?> connector = (Connector<T, ?>) watcher;
				// Targets are compared with Property.equals, which compares values. The first
				// connector whose target currently holds an equal value is removed.
				if (connector.getTarget().equals(target)) {
					foundConnector = connector;
					break;
				}
			}
		}

		// If nothing matched, removing null finds no entry and returns false.
		return mWatchers.remove(foundConnector);
	}

	public synchronized boolean containsWatcher(Watcher<T> watcher) {
		return findWatcher(watcher) != null;
	}

	/**
	 * @return the number of watchers registered on this Property.
	 */
	public synchronized int countWatchers() {
		return mWatchers.size();
	}

	/**
	 * removes all watchers of this property.
	 */
	public synchronized void clear() {
		mWatchers.clear();
	}

	public synchronized Iterable<Watcher<T>> getWatchers() {
		// Returns the live list, not a copy.
		return mWatchers;
	}

	public synchronized void mergeWatchersFrom(Property<T> property) {
		// Adds the other property's watcher references without the duplicate check, so a watcher
		// already present can end up listed twice.
		mWatchers.addAll(property.mWatchers);
	}

	private synchronized Watcher<T> findWatcher(Watcher<T> watcher) {
		for (Watcher<T> w : mWatchers) {
			if (w.equals(watcher)) {
				return w;
			}
			if (w instanceof WatcherDecorator) {
				WatcherDecorator<T> decorator = (WatcherDecorator<T>) w;
				if (decorator.getDelegate().equals(watcher)) {
					return w;
				}
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return String.valueOf(getValue());
	}

	/**
	 * Equality and hashCode are by current value, so they change whenever the value changes.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (!(o instanceof Property<?>)) {
			return false;
		} else {
			Property<?> property = (Property<?>) o;
			T value = getValue();
			return value == null ? property.getValue() == null : value.equals(property.getValue());
		}
	}

	@Override
	public int hashCode() {
		T value = getValue();
		return value == null ? 0 : value.hashCode();
	}

	/**
	 * Returns a view that shares the original's value and writes. It has its own, empty watcher
	 * list.
	 */
	@Override
	protected Property<T> clone() throws CloneNotSupportedException {
		final Property<T> original = this;
		return new Property<T>(this.getModel()) {
			public T getValue() {
				return original.getValue();
			}

			public void configure(T object) {
				original.configure(object);
			}
		};
	}
}
