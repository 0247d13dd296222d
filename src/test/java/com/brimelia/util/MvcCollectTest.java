/*
 * Covers the mvc package: properties with watchers and connectors, ViewModel bindings to views,
 * and EventCenter delivery by event name and object. It also covers the collect helpers and
 * SectionTable, and the output of two self-check mains. Watchers run at once on setValue, while
 * UI-thread watchers and observers are posted to the main looper. So each test waits for the main
 * looper to catch up before asserting what those heard. The last test captures System.out while
 * the mains run and turns the printed observer lines into a short letter code.
 */
package com.brimelia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brimelia.mcm.App;
import com.brimelia.util.collect.Collect;
import com.brimelia.util.collect.Lists;
import com.brimelia.util.collect.SectionTable;
import com.brimelia.util.mvc.Event;
import com.brimelia.util.mvc.EventCenter;
import com.brimelia.util.mvc.Model;
import com.brimelia.util.mvc.Property;
import com.brimelia.util.mvc.SystemEventReceiver;
import com.brimelia.util.mvc.ViewModel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MVC, collections, the self-check mains. */
@RunWith(RobolectricTestRunner.class)
public class MvcCollectTest {

	@Test
	public void propertiesWatchersConnectorsAndViewModelBindings() {
		Context context = RuntimeEnvironment.getApplication();
		Model model = Model.createMutableModel();
		// defineProperty registers the property under a name; newProperty makes one the model has
		// no name for.
		Property<Integer> count = model.defineProperty("count", 1);
		Property<Integer> copy = model.newProperty(0);
		// copy follows count from now on, so setting count to 5 also sets copy to 5.
		count.connect(copy);
		final List<Integer> seen = new ArrayList<>();
		count.addWatcher(p -> seen.add(p.getValue()));
		// Setting by name goes through the same property, so its watcher hears 5.
		model.setPropertyValue("count", 5);
		assertEquals(Arrays.asList(5), seen);
		assertEquals(Integer.valueOf(5), copy.getValue());
		// Removes itself during its first update; removing a watcher while updates are being sent
		// must not break delivery.
		count.addWatcher(new Property.Watcher<Integer>() {
			public void onUpdate(Property<Integer> property) {
				property.removeWatcher(this);
			}
		});
		// Runs on the UI thread, so it records -4 only after the main looper has run.
		count.addUIThreadWatcher(new TextView(context), p -> seen.add(-p.getValue()));
		count.setValue(4);
		// Lets the queued main-thread work run before the check.
		App.waitFor(() -> true, 0);
		// 5 and 4 come from the plain watcher; -4 comes later from the UI-thread watcher.
		assertEquals(Arrays.asList(5, 4, -4), seen);
		// A property made by newProperty is not among the model's named properties.
		assertFalse(model.containsProperty(model.newProperty(4)));
		assertEquals("count", model.getPropertyName(count));
		Property<String> none = model.defineProperty("none", null);
		// A property holding null prints as "null".
		assertEquals("null", none.toString());
		assertFalse(none.equals(count));
		assertEquals("none", model.getPropertyName(none));

		ViewModel viewModel = new ViewModel(new Handler(Looper.getMainLooper()));
		TextView text = new TextView(context);
		// Binding sets the current value "4" at once and updates the view on each later change.
		viewModel.bindTextView(text, count);
		assertEquals("4", text.getText().toString());
		count.setValue(6);
		App.waitFor(() -> true, 0);
		assertEquals("6", text.getText().toString());
		// After removal, setting 7 leaves the text at "6".
		viewModel.removeBindings(text);
		count.setValue(7);
		App.waitFor(() -> true, 0);
		assertEquals("6", text.getText().toString());
		// The bound property is false, and with these arguments the view ends GONE.
		viewModel.addBinding(text, viewModel.bindVisibility(text, model.newProperty(false), true));
		assertEquals(View.GONE, text.getVisibility());
		viewModel.bindTextView(new TextView(context), count);
		viewModel.removeAllBindings();
	}

	@Test
	public void eventCenterDeliversToChildrenParentsAndLaterObservers() {
		EventCenter center = new EventCenter();
		final List<String> heard = new ArrayList<>();
		final List<Event> later = new ArrayList<>();
		// Hears only "saved" posted with the object "doc".
		center.addObserver("saved", "doc", e -> heard.add("child " + e.getName()));
		// Null name and null object match every event.
		center.addObserver(null, null, e -> heard.add("global " + e.getName() + " " + e.getObject()));
		center.addUIThreadObserver("saved", null, later::add);
		center.postEvent("saved", "doc");
		center.postEvent("other", "x");
		// Plain observers are called in turn during postEvent; the UI-thread observer is called
		// later, on the main looper.
		assertEquals(Arrays.asList("child saved", "global saved doc", "global other x"), heard);
		App.waitFor(() -> later.size() == 1, 1000);
		assertEquals("saved doc", later.get(0).getName() + " " + later.get(0).getObject());
		// obtain must hand out a separate Event object for each call.
		assertNotSame(Event.obtain("a", null, null), Event.obtain("b", null, null));

		final List<String> network = new ArrayList<>();
		EventCenter.getDefaultCenter().addObserver(SystemEventReceiver.OnConnectivityChangeEvent.NAME, null,
				e -> network.add(String.valueOf(new SystemEventReceiver.OnConnectivityChangeEvent(e).getNetworkInfo())));
		// A connectivity broadcast is turned into an OnConnectivityChangeEvent on the default
		// center.
		new SystemEventReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(1, network.size());
		// The default center outlives this test, so its observers are removed to keep them out of
		// other tests.
		EventCenter.getDefaultCenter().removeAllObservers();
	}

	@Test
	public void collectionsAndSectionTable() {
		List<Integer> numbers = Arrays.asList(1, 2, 3, 4);
		// filter and transform add their results to the collection passed in.
		assertEquals(Arrays.asList(2, 4), new ArrayList<>(Collect.filter(numbers, new ArrayList<Integer>(), n -> n % 2 == 0)));
		assertEquals(Arrays.asList("1", "2", "3", "4"), new ArrayList<>(Collect.transform(numbers, new ArrayList<String>(), String::valueOf)));
		assertEquals(Integer.valueOf(3), Collect.find(numbers, n -> n > 2));
		assertTrue(Collect.all(numbers, n -> n > 0));
		// Puts the front array, the list and the back array into one list: 0, then 1 to 4, then 5.
		assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), new ArrayList<>(Lists.flankedList(new Integer[] { 0 }, numbers, new Integer[] { 5 })));

		SectionTable<String, String> table = new SectionTable<>();
		// Rows are grouped by their first letter: "a" holds apple and avocado, "b" holds banana.
		table.addRows(s -> s.substring(0, 1), "apple", "avocado", "banana");
		assertEquals(1, table.indexOfSection("b"));
		// avocado is the second row of its section, so its row index is 1.
		assertEquals(1, table.indexPathOfRow("avocado").getRow());
		assertEquals(1, table.indexOfRowInSection("a", "avocado"));
		assertTrue(table.containsRowInSection("b", "banana"));
		// Removing a section returns its rows in order.
		assertEquals(Arrays.asList("apple", "avocado"), table.removeSection("a"));
	}

	@Test
	public void selfCheckMainsPrintHashesAndReachedObservers() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures what the mains print; the finally block restores System.out even if a main
		// throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			Tests.main(new String[0]);
			com.brimelia.util.mvc.Test.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String text = printed.toString("UTF-8");
		// The hash line must appear exactly as Tests.main prints it.
		assertTrue(text, text.contains("password:aaaaaa, passwordMD5:0bf64e7667b0384bd94f8cf72709db17, passwordMD5bis:7c3d596ed03ab9116c547b0eb678b247"));
		// each post, then the observers it reached: A (event1, object1), B (object1), C (event1), D (all)
		StringBuilder reached = new StringBuilder();
		// Reads only from the first post onward, so earlier output is ignored.
		for (String line : text.substring(text.indexOf("post1")).split("\n"))
			reached.append(line.startsWith("post") ? "|" : line.substring(0, line.indexOf(',')));
		// The first post reached A, B, C and D; the second C and D; the third B and D; the last
		// only D.
		assertEquals("|ABCD|CD|BD|D", reached.toString());
	}
}
