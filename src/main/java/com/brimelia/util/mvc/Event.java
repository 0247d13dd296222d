/*
 * Carries a name, an arbitrary object and a Bundle of extras from a poster to observers, and can
 * cross thread or process boundaries as a Parcelable. obtain takes an instance from a shared
 * static queue or builds a new one, then overwrites all three fields, so a reused instance keeps
 * nothing from its last use. The parcel format writes a count followed by tagged entries for the
 * non-null fields only, and the parcel constructor reads them back by tag. EventWrapper snapshots
 * the three fields into a separate object.
 */
package com.brimelia.util.mvc;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;
import java.util.Queue;

/**
 * A pooled event: obtain hands out an instance, reused only once returned with recycle. Posted
 * events are not returned, since observers may deliver them later.
 */
public final class Event implements Parcelable {

    
    /**
     * Tags written before each field in the parcel; the reading constructor switches on them, so
     * both sides must agree on these values.
     */
    private static final int KEY_NAME = 1;
    private static final int KEY_OBJECT = 2;
    private static final int KEY_USER_INFO = 3;
    /**
     * Pool of returned events, also used as the lock for obtain and recycle because LinkedList has
     * no synchronization of its own.
     */
    private static final Queue<Event> EVENT_QUEUE = new LinkedList<Event>();


    // Pool

    public static Event obtain(String name, Object object, Bundle userInfo) {
        synchronized(EVENT_QUEUE) {
            Event event;
            // The emptiness check and poll happen under one lock, so a second thread cannot drain
            // the queue between them.
            if (!EVENT_QUEUE.isEmpty()) {
                event = EVENT_QUEUE.poll();
            } else {
                event = new Event();
            }
            event.mName = name;
            event.mObject = object;
            event.mUserInfo = userInfo;
            return event;
        }
    }

    /*package*/ void recycle() {
        synchronized(EVENT_QUEUE) {
            // Fields are left as they are here; the next obtain overwrites all three.
            EVENT_QUEUE.offer(this);
        }
    }

    // Constructor Arguments

    private String mName;
    private Object mObject;
    private Bundle mUserInfo;

    private Event() {
    }

    public String getName() {
        return mName;
    }

    public Object getObject() {
        return mObject;
    }

    public Bundle getUserInfo() {
        return mUserInfo;
    }



    // Parcel

    public static final Parcelable.Creator<Event>
    CREATOR = new Parcelable.Creator<Event>() {
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    private Event(Parcel in) {
        // Fields whose key does not appear stay null, e.g. a count of 1 followed by KEY_NAME
        // restores only the name.
        int keyCount = in.readInt();
        for(int i=0; i<keyCount; i++) {
            int key = in.readInt();
            switch(key) {
            case KEY_NAME:
                mName = in.readString();
                break;
            case KEY_OBJECT:
                // Event's class loader is used to resolve the classes of Parcelable or
                // Serializable objects read back.
                mObject = in.readValue(getClass().getClassLoader());
                break;
            case KEY_USER_INFO:
                mUserInfo = in.readBundle();
                break;
            }
        }
    }


    public int describeContents() {
        return 0;
    }


    public void writeToParcel(Parcel out, int parcelableFlags) {
        // The reader needs the count before the entries, so non-null fields are counted first: a
        // name and a Bundle with no object give 2, then KEY_NAME, name, KEY_USER_INFO, bundle.
        int keyCount = 0;
        if (mName != null) {
            keyCount++;
        }
        if (mObject!= null) {
            keyCount++;
        }
        if (mUserInfo != null) {
            keyCount++;
        }
        out.writeInt(keyCount);
        if (mName != null) {
            out.writeInt(KEY_NAME);
            out.writeString(mName);
        }
        if (mObject != null) {
            out.writeInt(KEY_OBJECT);
            // Objects the Parcel cannot write are replaced by null
            try {
                out.writeValue(mObject);
            } catch(Exception e) {
                e.printStackTrace();
                // Writing null after the KEY_OBJECT tag keeps the count and the tagged entries in
                // step for the reader.
                out.writeValue(null);
            }
        }
        if (mUserInfo != null) {
            out.writeInt(KEY_USER_INFO);
            out.writeBundle(mUserInfo);
        }
    }




    /**
     * Copies the three field references at construction, so later reuse of the event through
     * obtain does not change the wrapper's values, though the Bundle instance itself is shared.
     */
    public static abstract class EventWrapper {

        private String mName;
        private Object mObject;
        private Bundle mUserInfo;

        public EventWrapper(Event event) {
            assert(event != null);
            mName = event.mName;
            mObject = event.mObject;
            mUserInfo = event.mUserInfo;

        }


        public String getName() {
            return mName;
        }

        public Object getObject() {
            return mObject;
        }

        public Bundle getUserInfo() {
            return mUserInfo;
        }
    }


    @Override
    public String toString() {
        return "Event(name:" + mName + ", object:" + mObject + ", userInfo:" + mUserInfo + ")";
    }





}
