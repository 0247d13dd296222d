/*
 * Keeps the Property bindings that drive each view, so they can be paused, resumed or detached
 * together, either for one view or for every view created with a given Context. Each bind method
 * builds a Binding whose onUpdate copies the property's value into a widget, records it under its
 * view and runs it once, so the widget shows the current value at once. The notify methods work
 * the other way: they attach a widget listener that writes user changes back into a property.
 */
package com.brimelia.util.mvc;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.brimelia.util.collect.Function;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 
 * Implements a standard view model for MVC.
 */
public class ViewModel {
	/**
	 * Lists are kept in the order the bindings were added; view keys use the View's own equals and
	 * hashCode.
	 */
	private Map<View, List<Property.Binding<?>>> mBindings;
	/**
	 * The no-argument Handler constructor binds to the calling thread's Looper, so the
	 * constructors that create one must run on a thread that has a Looper.
	 */
	private Handler mHandler;

	public ViewModel() {
		this(new Handler(), EventCenter.getDefaultCenter());
	}
	
	public ViewModel(Handler handler) {
		this(handler, EventCenter.getDefaultCenter());
	}

	public ViewModel(EventCenter center) {
		this(new Handler(), center);
	}

	public ViewModel(Handler handler, EventCenter center) {
		mHandler = handler;
		mBindings = new HashMap<View, List<Property.Binding<?>>>();
	}

	public Handler getHandler() {
		return mHandler;
	}
	
	/**
	 * Deactivated bindings stay registered with their property and only skip widget updates;
	 * activating them again does not refresh the widget until the property next changes.
	 */
	public void deactivateAllBindings() {
		for (View view : mBindings.keySet()) {
			deactivateBindings(view);
		}
	}
	
	public void activateAllBindings() {
		for (View view : mBindings.keySet()) {
			activateBindings(view);
		}
	}
	
	public void removeAllBindings() {
		// Over a copy, since removeBindings removes each view from mBindings.
		for (View view : new ArrayList<View>(mBindings.keySet())) {
			removeBindings(view);
		}
	}

	/**
	 * Contexts are compared by identity, so only views created with this exact Context instance
	 * match.
	 */
	public void deactivateBindings(Context context) {
		for (View view : mBindings.keySet()) {
			if (view.getContext() == context) {
				deactivateBindings(view);
			}
		}
	}

	public void removeBindings(Context context) {
		for (View view : mBindings.keySet()) {
			if (view.getContext() == context) {
				removeBindings(view);
			}
		}
	}

	public void activateBindings(Context context) {
		for (View view : mBindings.keySet()) {
			if (view.getContext() == context) {
				activateBindings(view);
			}
		}
	}

	public void deactivateBindings(View view) {
		List<Property.Binding<?>> list = mBindings.get(view);
		if (list != null) {
			for (Property.Binding<?> binding : list) {
				binding.deactivate();
			}
		}
	}

	/**
	 * Each binding is detached from its property's watchers before the entry is dropped, so later
	 * activate or deactivate calls for this view do nothing.
	 */
	public void removeBindings(View view) {
		List<Property.Binding<?>> list = mBindings.get(view);
		if (list != null) {
			for (Property.Binding<?> binding : list) {
				binding.remove();
			}
			list.clear();
			mBindings.remove(view);
		}
	}

	public void activateBindings(View view) {
		List<Property.Binding<?>> list = mBindings.get(view);
		if (list != null) {
			for (Property.Binding<?> binding : list) {
				binding.activate();
			}
		}
	}

	/**
	 * A Binding already registers itself with its property when it is constructed; this only
	 * records it for grouped control. There is no duplicate check, so adding the same binding
	 * twice stores it twice.
	 */
	public void addBinding(View view, Property.Binding<?> binding) {
		List<Property.Binding<?>> list = mBindings.get(view);
		if (list == null) {
			list = new ArrayList<Property.Binding<?>>();
			mBindings.put(view, list);
		}
		list.add(binding);
	}

	/**
	 * The first update runs directly on the calling thread and ignores the active flag, even when
	 * later updates are posted through a handler.
	 */
	public void addBindingAndUpdate(View view, Property.Binding<?> binding) {
		addBinding(view, binding);
		binding.onUpdate();
	}

	public Property.Binding<Boolean> bindVisibility(final View view, Property<Boolean> boolProperty, final boolean goneOnFalse) {
		// Uses the ViewModel's handler rather than the view's, so updates are posted even when the
		// view is not yet attached to a window.
		Property.Binding<Boolean> binding = new Property.Binding<Boolean>(boolProperty, mHandler) {
			public void onUpdate() {
				boolean visible = getCurrentValue();
				if (visible) {
					view.setVisibility(View.VISIBLE);
				} else {
					view.setVisibility(goneOnFalse ? View.GONE : View.INVISIBLE);
				}
			}
		};
		addBindingAndUpdate(view, binding);
		return binding;
	}

	public Property.Binding<Integer> bindBackgroundColor(final View view, Property<Integer> intProperty) {
		// The view's handler is taken once, here; a view not yet attached has none, so updates
		// then run synchronously on whichever thread calls setValue.
		Property.Binding<Integer> binding = new Property.Binding<Integer>(intProperty, view) {
			public void onUpdate() {
				view.setBackgroundColor(getCurrentValue());
			}
		};
		addBindingAndUpdate(view, binding);
		return binding;
	}

	public <T> Property.Binding<T> bindTextView(final TextView view, Property<T> property) {
		Property.Binding<T> binding = new Property.Binding<T>(property, view) {
			public void onUpdate() {
				view.setText(getCurrentValue().toString());
			}
		};
		addBindingAndUpdate(view, binding);
		return binding;
	}

	public <T> Property.Binding<T> bindTextView(final TextView view, Property<T> property, final Function<T, ? extends CharSequence> valueToStringFunction) {
		Property.Binding<T> binding = new Property.Binding<T>(property, view) {
			@Override
			public void onUpdate() {
				// The function turns the value into the displayed text, for example a Calendar
				// into a formatted time.
				view.setText(valueToStringFunction.apply(getCurrentValue()));
			}
		};
		addBindingAndUpdate(view, binding);
		return binding;
	}

	public Property.Binding<Boolean> bindCheckable(final Checkable checkable, Property<Boolean> property) {
		// A Checkable that is not a View gets no binding: nothing is registered and null is
		// returned.
		Property.Binding<Boolean> binding = null;
		if (checkable instanceof View) {
			View view = (View) checkable;
			binding = new Property.Binding<Boolean>(property, view) {
				@Override
				public void onUpdate() {
					checkable.setChecked(getCurrentValue());
				}
			};
			addBindingAndUpdate(view, binding);
		}
		return binding;
	}

	public Property.Binding<Calendar> bindTimePicker(final TimePicker timePicker, Property<Calendar> property) {
		Property.Binding<Calendar> binding = new Property.Binding<Calendar>(property, timePicker) {
			public void onUpdate() {
				// Both fields come from the same Calendar; a value of 14:05 sets the hour to 14
				// and the minute to 5.
				timePicker.setCurrentHour(getCurrentValue().get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(getCurrentValue().get(Calendar.MINUTE));
			}
		};
		addBindingAndUpdate(timePicker, binding);
		return binding;
	}

	/**
	 * Tells the specified property whenever the view's text has been altered.
	 * 
	 * @param view to notify.
	 * @param property to notify.
	 * @return the TextWatcher that was attached to the view. The observer can be removed using "EditText.removeTextChangedListener(watcher)".
	 */
	public TextWatcher notifyTextChanged(final EditText view, final Property<CharSequence> property) {
		// setValue ignores values equal to the current one, so when a binding on the same property
		// writes that text back into the view, the listener's second call changes nothing.
		TextWatcher watcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (property != null) {
					property.setValue(view.getText().toString());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};

		view.addTextChangedListener(watcher);

		return watcher;
	}

	/**
	 * Tells the specified property whenever the check box's checked state has changed.
	 * 
	 * @param checkbox to notify.
	 * @param property to update.
	 */
	public CompoundButton.OnCheckedChangeListener notifyCheckedChange(CompoundButton checkbox, final Property<Boolean> property) {
		CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// If a bindCheckable on the same property calls setChecked(true) while the
				// property already holds true, this listener's setValue(true) sees an equal value
				// and stops there.
				property.setValue(isChecked);
			}
		};
		// A CompoundButton holds one such listener, so this replaces any listener set earlier.
		checkbox.setOnCheckedChangeListener(listener);
		return listener;
	}

	/**
	 * Tells the specified property whenever the time has been changed.
	 * 
	 * @param timePicker to listen to.
	 * @param property to update.
	 */
	public TimePicker.OnTimeChangedListener notifyTimeChanged(TimePicker timePicker, final Property<Calendar> property) {
		TimePicker.OnTimeChangedListener listener = new TimePicker.OnTimeChangedListener() {
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// The Calendar held by the property is changed in place. setValue would compare
				// that same instance to itself, find it equal and skip notifying, so update() is
				// called explicitly.
				property.getValue().set(Calendar.HOUR_OF_DAY, hourOfDay);
				property.getValue().set(Calendar.MINUTE, minute);
				property.update();
			}
		};
		// This replaces any time listener set earlier on the picker.
		timePicker.setOnTimeChangedListener(listener);
		return listener;
	}
}
