/*
 * Routes events to observers registered by name, by object, or for everything. Each center holds a
 * name-to-list map, a global list and a map from an object to a child center; registering with a
 * non-null object places the observer in that object's child. Posting delivers synchronously on
 * the caller's thread: first to the child for the event's object, then to this center's list for
 * the name, then to the global list. Decorators defer delivery to a Handler's thread or send it
 * through a Messenger, and lookup and removal match either a wrapper or its delegate. Each
 * collection is guarded by locking on itself.
 */
package com.brimelia.util.mvc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewParent;

import com.brimelia.util.Selector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventCenter {

    /**
     * Children only ever receive name-level calls, so this shared map stays empty and their
     * recursive child loops do nothing.
     */
    private static final Map<Object, EventCenter> NO_CHILDREN = new HashMap<Object, EventCenter>();
    private static EventCenter mDefaultCenter = null;

    /**
     * Lazily builds one shared center bound to the main looper.
     */
    public static EventCenter getDefaultCenter() {
        if (mDefaultCenter == null) {
            mDefaultCenter = new EventCenter();
        }
        return mDefaultCenter;
    }


    /**
     * Observers per event name; list order is registration order, which is also delivery order.
     */
    private Map<String, List<EventObserver>> mNameObservers;
    /**
     * Observers called for every event posted to this center; in a child center that means every
     * event whose object matches, whatever its name.
     */
    private List<EventObserver> mGlobalObservers;
    /**
     * Keyed by the event object through HashMap, so the object's equals and hashCode decide which
     * child an event reaches.
     */
    private Map<Object, EventCenter> mChildrenCenters;
    private Handler mHandler;


    public EventCenter() {
        this(new Handler(Looper.getMainLooper()));
    }

    public EventCenter(Handler handler) {
        this(new HashMap<Object, EventCenter>());
        mHandler = handler;
    }

    /**
     * Leaves mHandler null; getHandler fills it in on first use.
     */
    private EventCenter(Map<Object, EventCenter> children) {
        mChildrenCenters = children;
        mNameObservers = new HashMap<String, List<EventObserver>>();
        mGlobalObservers = new ArrayList<EventObserver>();
    }


    /**
     * Sums this center's global and named lists and every child recursively; an observer
     * registered under two names counts twice, a wrapper counts once.
     */
    public int observerCount() {
        int c = 0;
        synchronized(mGlobalObservers) {
            c += mGlobalObservers.size();
        }
        synchronized(mNameObservers) {
            for(String name : mNameObservers.keySet()) {
                List<EventObserver> observers = mNameObservers.get(name);
                c += observers.size();
            }
        }
        synchronized(mChildrenCenters) {
            for(EventCenter child : mChildrenCenters.values()) {
                c += child.observerCount();
            }
        }
        return c;
    }

    /**
     * A null object counts only this center's own lists; an object counts only its child's. A null
     * name means the global list, not all names: an observer added with ("tap", v) counts 1 for
     * ("tap", v) and 0 for ("tap", null).
     */
    public int observerCount(String name, Object object) {
        int c;
        if (object == null) {
            c = observerCount(name);
        } else {
            synchronized(mChildrenCenters) {
                EventCenter child = mChildrenCenters.get(object);
                if (child != null) {
                    c = child.observerCount(name);
                } else {
                    c = 0;
                }
            }
        }
        return c;
    }

    private int observerCount(String name) {
        int c;
        if (name == null) {
            synchronized(mGlobalObservers) {
                c = mGlobalObservers.size();
            }
        } else {
            synchronized(mNameObservers) {
                List<EventObserver> observers = mNameObservers.get(name);
                if (observers != null) {
                    c = observers.size();
                } else {
                    c = 0;
                }
            }
        }
        return c;
    }








    /**
     * Searches the global list, every name list, then the children, matching the observer itself
     * or a decorator wrapping it.
     */
    public boolean containsObserver(EventObserver observer) {
        // Global Observer
        synchronized(mGlobalObservers) {
            if (findObserverInList(mGlobalObservers, observer) != null) {
                return true;
            }
        }
        // Named Observer
        synchronized(mNameObservers) {
            for(String name : mNameObservers.keySet()) {
                List<EventObserver> observers = mNameObservers.get(name);
                if (findObserverInList(observers, observer) != null) {
                    return true;
                }
            }
        }
        // Children EventCenter
        synchronized(mChildrenCenters) {
            for(EventCenter center: mChildrenCenters.values()) {
                if (center.containsObserver(observer)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Scoped like observerCount(name, object): a null object searches only this center, a null
     * name only the global list.
     */
    public boolean containsObserver(String name, Object object, EventObserver observer) {
        boolean containsObserver;
        if (object == null) {
            containsObserver = containsObserver(name, observer);
        } else {
            synchronized(mChildrenCenters) {
                EventCenter child = mChildrenCenters.get(object);
                if (child != null) {
                    containsObserver = child.containsObserver(name, observer);
                } else {
                    containsObserver = false;
                }
            }
        }
        return containsObserver;
    }


    private boolean containsObserver(String name, EventObserver observer) {
        boolean containsObserver;
        if (name == null) {
            synchronized(mGlobalObservers) {
                containsObserver = findObserverInList(mGlobalObservers, observer) != null;
            }
        } else {
            synchronized(mNameObservers) {
                containsObserver = findObserverInList(mNameObservers.get(name), observer) != null;
            }
        }
        return containsObserver;
    }




    /**
     * A null observer is ignored, and the child for an object is created on first registration.
     * Within one list an equal observer is not added twice, but the same observer may sit under
     * several names.
     */
    public void addObserver(String name, Object object, EventObserver observer) {
        if (observer != null) {
            if (object == null) {
                addObserver(name, observer);
            } else {
                synchronized(mChildrenCenters) {
                    EventCenter child = mChildrenCenters.get(object);
                    if (child == null) {
                        child = new EventCenter(NO_CHILDREN);
                        mChildrenCenters.put(object, child);
                    }
                    child.addObserver(name, observer);
                }
            }
        }
    }




    public void addUIThreadObserver(String name, Object object, EventObserver observer) {
        if (observer != null) {
            // Each call makes a new wrapper, and the duplicate check compares wrappers by
            // identity, so repeating this call registers the observer again.
            addObserver(name, object, new UIThreadEventObserver(getHandler(), observer));
        }
    }


    public void addMessengerObserver(String name, Object object, EventObserver observer) {
        if (observer != null) {
            // The wrapper's Handler is bound to the looper of the thread calling this, which must
            // therefore have one; delivery later happens on that thread.
            addObserver(name, object, new MessengerEventObserver(observer));
        }
    }



    private void addObserver(EventObserver observer) {
        synchronized(mGlobalObservers) {
            if (!mGlobalObservers.contains(observer)) {
                mGlobalObservers.add(observer);
            }
        }
    }

    private void addObserver(String name, EventObserver observer) {
        if (name == null) {
            addObserver(observer);
        } else {
            synchronized(mNameObservers) {
                List<EventObserver> observers = mNameObservers.get(name);
                if (observers == null) {
                    observers = new ArrayList<EventObserver>();
                    mNameObservers.put(name, observers);
                }
                if (!observers.contains(observer)) {
                    observers.add(observer);
                }
            }
        }
    }





    /**
     * Created lazily so that child centers, built without a handler, still work if asked for one.
     */
    private Handler getHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        return mHandler;
    }


    /**
     * Empties the lists, this center's maps and every child, dropping the child centers.
     */
    public void removeAllObservers() {
        synchronized(mGlobalObservers) {
            mGlobalObservers.clear();
        }
        synchronized(mNameObservers) {
            for(List<EventObserver> observers : mNameObservers.values()) {
                observers.clear();
            }
            mNameObservers.clear();
        }
        synchronized(mChildrenCenters) {
            for(EventCenter child : mChildrenCenters.values()) {
                child.removeAllObservers();
            }
            mChildrenCenters.clear();
        }
    }

    /**
     * With an object and a null name the whole child is cleared; with both null the entire center,
     * children included, is cleared.
     */
    public void removeAllObservers(String name, Object object) {
        if (object == null) {
            removeAllObservers(name);
        } else {
            synchronized(mChildrenCenters) {
                EventCenter child = mChildrenCenters.get(object);
                if (child != null) {
                    child.removeAllObservers(name);
                }
            }
        }
    }

    /**
     * Removes that name's list here and in every child, so removeAllObservers("tap", null) also
     * clears "tap" under every object.
     */
    private void removeAllObservers(String name) {
        if (name == null) {
            removeAllObservers();
        } else {
            synchronized(mNameObservers) {
                List<EventObserver> observers = mNameObservers.get(name);
                if (observers != null) {
                    observers.clear();
                }
                mNameObservers.remove(name);
            }
            synchronized(mChildrenCenters) {
                for(EventCenter child : mChildrenCenters.values()) {
                    child.removeAllObservers(name);
                }
            }
        }
    }

    /**
     * Removes at most one matching entry from each list, here and in every child.
     */
    public void removeObserver(EventObserver observer) {
        synchronized(mGlobalObservers) {
            removeObserverFromList(mGlobalObservers, observer);
        }
        synchronized(mNameObservers) {
            for(List<EventObserver> observers : mNameObservers.values()) {
                removeObserverFromList(observers, observer);
            }
        }
        synchronized(mChildrenCenters) {
            for(EventCenter child : mChildrenCenters.values()) {
                child.removeObserver(observer);
            }
        }
    }


    /**
     * A null name with an object removes the observer from all of that child's lists.
     */
    public void removeObserver(String name, Object object, EventObserver observer) {
        if (object == null) {
            removeObserver(name, observer);
        } else {
            synchronized(mChildrenCenters) {
                EventCenter child = mChildrenCenters.get(object);
                if (child != null) {
                    child.removeObserver(name, observer);
                }
            }
        }
    }


    /**
     * Also recurses into children: removeObserver("tap", null, obs) removes obs from the top-level
     * "tap" list and from each child's "tap" list.
     */
    private void removeObserver(String name, EventObserver observer) {
        if (name == null) {
            removeObserver(observer);
        } else {
            synchronized(mNameObservers) {
                removeObserverFromList(mNameObservers.get(name), observer);
            }
            synchronized(mChildrenCenters) {
                for(EventCenter child : mChildrenCenters.values()) {
                    child.removeObserver(name, observer);
                }
            }
        }
    }

    /**
     * Returns true only when an entry was removed; a null list, from a name never registered,
     * gives false.
     */
    private static boolean removeObserverFromList(List<EventObserver> list, EventObserver observer) {
        boolean removed = false;
        if (list != null) {
            EventObserver found = findObserverInList(list, observer);
            if (found != null) {
                removed = list.remove(found);
            }
        }
        return removed;
    }

    private static EventObserver findObserverInList(List<EventObserver> list, EventObserver observer) {
        if (list != null) {
            /* Observers handed in may have been wrapped in a decorator
             * (UIThreadEventObserver or MessengerEventObserver) before being
             * added to the list, so the decorator's delegate is compared too.
             */
            for(EventObserver eo : list) {
                if (eo.equals(observer)) {
                    return eo;
                } else if (eo instanceof EventObserverDecorator) {
                    EventObserverDecorator eos = (EventObserverDecorator)eo;
                    if (eos.mDelegate.equals(observer)) {
                        // Returning the stored wrapper rather than the delegate lets list.remove
                        // delete the actual entry.
                        return eo;
                    }
                }
            }
        }
        return null;
    }

    /**
     * For an Event("tap", v) with A on ("tap", v), B on ("tap", null) and C on (null, null), calls
     * run A, then B, then C. A null object skips the children, and a null name skips the named
     * lists. Callbacks run inside the iteration while each list's lock is held.
     */
    public void postEvent(Event event) {
        final Object object = event.getObject();
        if (object != null) {
            synchronized(mChildrenCenters) {
                EventCenter child = mChildrenCenters.get(object);
                if (child != null) {
                    child.postEvent(event);
                }
            }
        }
        final String name = event.getName();
        if (name != null) {
            synchronized(mNameObservers) {
                List<EventObserver> observers = mNameObservers.get(name);
                if (observers != null) {
                    for(EventObserver observer : observers) {
                        observer.onEvent(event);
                    }
                }
            }
        }
        synchronized(mGlobalObservers) {
            for(EventObserver observer : mGlobalObservers) {
                observer.onEvent(event);
            }
        }
    }



    public void postEvent(String name, Object object, Bundle userInfo) {
        final Event event = Event.obtain(name, object, userInfo);
        postEvent(event);
    }

    public void postEvent(String name, Object object) {
        postEvent(name, object, null);
    }


    /**
     * Posts once per view, starting at the given view and walking up through its parents, each
     * time with that view as the object. The walk stops on reaching the root, so a button in
     * layout L under root R posts for the button and L but not R.
     */
    public void postViewEvent(String name, View view, Bundle userInfo) {
        View root = view.getRootView();
        View child = view;
        while(true) {
            postEvent(name, child, userInfo);
            ViewParent parent = child.getParent();
            if ( parent != null && parent instanceof View && parent != child ) {
                if (parent == root) {
                    break;
                } else {
                    child = (View)parent;
                }
            } else {
                break;
            }
        }
    }


    /**
     * Defers to the handler's thread; the event is obtained and delivered there rather than on the
     * caller's thread.
     */
    public void postEventOnUIThread(final String name, final Object object, final Bundle userInfo) {
        getHandler().post(new Runnable() {public void run() {
            postEvent(name, object, userInfo);
        }});
    }










    public static interface EventObserver {
        public void onEvent(Event event);
    }


    /**
     * findObserverInList reads mDelegate directly to match a wrapped observer against the one
     * passed in.
     */
    private static abstract class EventObserverDecorator implements EventObserver {
        private EventObserver mDelegate;

        public EventObserverDecorator(EventObserver delegate) {
            mDelegate = delegate;
        }

        public EventObserver getDelegate() {
            return mDelegate; 
        }
    }



    /**
     * Returns at once; the delegate runs later on the handler's looper with the same event
     * reference.
     */
    static class UIThreadEventObserver extends EventObserverDecorator {

        private Handler mHandler; 

        public UIThreadEventObserver(Handler handler, EventObserver delegate) {
            super(delegate);
            mHandler = handler;
        }

        public void onEvent(final Event event) {
            mHandler.post(new Runnable() {public void run() {
                getDelegate().onEvent(event);
            }});

        }
    }








    /**
     * Delivery goes through the message queue of the handler created in the constructor, on the
     * thread that built this wrapper.
     */
    static class MessengerEventObserver extends EventObserverDecorator {

        private Handler mHandler;
        private Messenger mMessenger;

        public MessengerEventObserver(EventObserver observer) {
            super(observer);
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg){
                    // The key "event" must match the one used in onEvent.
                    final Event event = msg.getData().getParcelable("event");
                    getDelegate().onEvent(event);
                }
            };
            mMessenger = new Messenger(mHandler);
        }

        public void onEvent(Event event) {

            try{
                // The message targets this wrapper's own handler; the Messenger puts it on that
                // handler's queue, and a RemoteException is only printed.
                Message msg = Message.obtain(mHandler);
                msg.getData().putParcelable("event", event);
                mMessenger.send(msg);
            }catch(RemoteException e){
                e.printStackTrace();
            }

        }
    }






    /**
     * The target must be non-null because its class is read in the constructor. The Selector is
     * built once from that class, the selector string and Event.class; each event invokes it on
     * the target with the event as argument.
     */
    public static class SelectorObserver implements EventObserver{

        private Selector<?> mSelector;
        private Object mTarget;

        public SelectorObserver(Object target, String selector){
            mSelector = new Selector<>(target.getClass(), selector, Event.class);
            mTarget = target;
        }

        public Selector<?> getSelector(){
            return mSelector;
        }

        public Object getTarget(){
            return mTarget;
        }

        public void onEvent(Event event) {
            mSelector.invoke(mTarget, event);
        }


    }


    public String toString() {
        return toString("");
    }



    /**
     * Child centers are rendered through the same method with a fixed tab indent, nesting their
     * lists under each object key.
     */
    private String toString(String indent) {
        StringBuilder buf = new StringBuilder();
        buf.append("EventCenter(");
        if (!mGlobalObservers.isEmpty()) {
            buf.append("\n").append(indent).append("\tglobal: ").append(mGlobalObservers);
        }
        if (!mNameObservers.isEmpty()) {
            buf.append("\n").append(indent).append("\tnames: {\n");
            for(String name : mNameObservers.keySet()) {
                buf.append(indent).append("\t -").append(name);
                buf.append(" => ").append(mNameObservers.get(name));
                buf.append("\n");
            }
            buf.append(indent).append("\t}");
        }
        if (!mChildrenCenters.isEmpty()) {
            buf.append("\n").append(indent).append("\tchildren: {\n");
            for(Object obj : mChildrenCenters.keySet()) {
                buf.append(indent).append("\t -").append(obj);
                buf.append(" => ").append(mChildrenCenters.get(obj).toString("\t"));
                buf.append("\n");
            }
            buf.append(indent).append("\t}");
        }

        buf.append(")");
        return buf.toString();
    }





}
