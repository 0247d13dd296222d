/*
 * Console demo of EventCenter matching that needs no device. Four observers are registered, one
 * for each combination of an event name and a sender being set or null, and then four events are
 * posted over two names and two senders. Each observer prints its name when it fires, so the
 * output shows which registrations each post reaches.
 */
package com.brimelia.util.mvc;

public class Test {
	static class Observer implements EventCenter.EventObserver {
		private String mName;

		public Observer(String name) {
			mName = name;
		}

		@Override
		public void onEvent(Event event) {
			log(mName + ", on" + event);
		}

		@Override
		public String toString() {
			return mName;
		}
	}

	/**
	 * EventCenter notification
	 */
	public static void main(String[] args) {
		EventCenter center = new EventCenter(null);
		log(center.toString());
		String o1 = "object1", o2 = "object2";
		center.addObserver("event1", o1, new Observer("A"));
		center.addObserver(null, o1, new Observer("B"));
		center.addObserver("event1", null, new Observer("C"));
		center.addObserver(null, null, new Observer("D"));
		log(center.toString());
		log("post1");
		center.postEvent("event1", o1);
		log("post2");
		center.postEvent("event1", o2);
		log("post3");
		center.postEvent("event2", o1);
		log("post4");
		center.postEvent("event2", o2);
	}

	static void log(String s) {
		System.out.println(s);
	}
}
