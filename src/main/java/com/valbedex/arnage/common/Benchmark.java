/*
 * Keeps one process-wide log of named events, each with the milliseconds elapsed since creation or
 * the last clear, and renders them as text lines. getInstance lazily creates the single instance,
 * and the synchronized list lets several threads record events.
 */
package com.valbedex.arnage.common;

import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Benchmark {
	
	private long mStart = 0;
	private List<Entry> mData = null;
	
	private static Benchmark sInstance = null;
	
	private Benchmark() {
		mStart = Calendar.getInstance().getTimeInMillis();
		mData = Collections.synchronizedList(new LinkedList<Entry>());
	}
	public void recEvent(String event) {
		// The time is stored relative to mStart, e.g. an event 250 ms after clear is recorded as
		// 250.
		long time = (Calendar.getInstance().getTimeInMillis()) - mStart;
		mData.add(new Entry(event, time));
	}
	public void clear() {
		mStart = Calendar.getInstance().getTimeInMillis();
		mData.clear();
	}
	@Override
	public String toString() {
		String data = "";
		// Iterating a synchronized list needs its lock held by hand, or a concurrent recEvent
		// could raise ConcurrentModificationException.
		synchronized (mData) {
			for (Entry entry:mData) {
				data += entry.getKey() + " -> " + entry.getValue() + "\n";
			}
		}
		return data;
	}
	public static synchronized Benchmark getInstance() {
		if (sInstance == null)
			sInstance = new Benchmark();
		return sInstance;
	}
	private class Entry {
		private String mKey = null;
		private Long mValue = 0L;
		
		public Entry(String key, Long value) {
			mKey = key;
			mValue = value;
		}
		public String getKey() {
			return mKey;
		}
		public Long getValue() {
			return mValue;
		}
	}
}
