/*
 * Builds the two adapters, then starts loadCategories on a background thread, which fills the
 * category list through MCM.mHandler and reports once to TabView.splashScreen. Subclasses supply
 * item parsing, image URLs and what a tap opens, and their static updateAdapter passes JSON to
 * updateGallery. getView can run many times, and each call inflates a fresh layout bound to the
 * same two adapters, so loaded data survives tab switches.
 */
package com.brimelia.mcm;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brimelia.util.UITools;
import com.brimelia.util.data.Datas;
import com.brimelia.util.data.loader.JSONArrayLoader;
import com.brimelia.util.image.LoaderView;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tab laid out as DecoView's (tab_idea_deco): categories of one catalogue type in a list and a
 * gallery of items. The categories load at construction and count as one splash step; the
 * gallery is filled by updateGallery with what HomeView loads.
 */
public abstract class CatalogueView<T extends Item> implements TabContentView {

	protected final ArrayAdapter<CategoryItem> listAdapter;
	protected final ArrayAdapter<T> galeryAdapter;

	public CatalogueView(final Context ctx, final String type) {
		// Both adapters exist before loadCategories starts its thread, which posts adds to
		// listAdapter. Resource 0 is never inflated because getView is overridden.
		listAdapter = new ArrayAdapter<CategoryItem>(ctx, 0) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Only a null convertView needs a new row. The text is set on every call because a
				// recycled row still shows its old category.
				TextView textView = (TextView) convertView;
				if (textView == null) {
					textView = new TextView(ctx);
					// Rows are 40 dp tall: at density 1.5 that is (int)(40 * 1.5 + 0.5) = 60 px.
					textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, UITools.getPixelDensity(ctx, 40)));
					textView.setMaxLines(1);
					textView.setGravity(Gravity.CENTER_VERTICAL);
					textView.setBackgroundResource(R.drawable.list_shade);
					textView.setPadding(5, 0, 0, 0);
				}
				textView.setText(getItem(position).getName());
				return textView;
			}
		};
		galeryAdapter = new ArrayAdapter<T>(ctx, 0) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LoaderView imageView = (LoaderView) convertView;
				if (imageView == null) {
					imageView = new LoaderView(ctx);
					// Cells are 80 dp square, for example 160 px at density 2.
					imageView.setLayoutParams(new Gallery.LayoutParams(UITools.getPixelDensity(ctx, 80), UITools.getPixelDensity(ctx, 80)));
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
				// Set on every call, since a recycled cell still holds another item's picture.
				imageView.setImage(getImageUrl(getItem(position)));
				return imageView;
			}
		};
		// Runs before any subclass constructor body, so the load must not depend on subclass
		// fields.
		loadCategories(type);
	}

	protected abstract T newItem(JSONObject json);

	protected abstract String getImageUrl(T item);

	protected abstract void openCategory(Context ctx, CategoryItem category);

	protected abstract void openItem(Context ctx, T item);

	/**
	 * Replaces the gallery with at most 20 items of the array; entries that fail to parse are
	 * skipped.
	 */
	protected void updateGallery(JSONArray json) {
		// With notices off, clear and the adds don't redraw one by one; notifyDataSetChanged at
		// the end redraws once and turns notices back on.
		galeryAdapter.setNotifyOnChange(false);
		galeryAdapter.clear();
		// Stops at 20 even when the array is longer; an empty array leaves the gallery empty.
		for (int item = 0; item < json.length() && item < 20; item++) {
			try {
				galeryAdapter.add(newItem(json.getJSONObject(item)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		galeryAdapter.notifyDataSetChanged();
	}

	public void onCloseView() { }

	/**
	 * Each call builds a new view tree, and the listeners start activities from the ctx passed
	 * here.
	 */
	public View getView(final Context ctx) {
		View view = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.tab_idea_deco, null);

		ListView categoryList = (ListView) view.findViewById(R.id.idea_deco_list);
		categoryList.setAdapter(listAdapter);
		categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				openCategory(ctx, listAdapter.getItem(position));
			}
		});

		Gallery gallery = (Gallery) view.findViewById(R.id.idea_deco_galery);
		gallery.setAdapter(galeryAdapter);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				openItem(ctx, galeryAdapter.getItem(position));
			}
		});
		return view;
	}

	/**
	 * Loads the categories off the calling thread; the splash screen hears true when the load
	 * fails or answers null, and false once the categories are in.
	 */
	private void loadCategories(final String type) {
		// The thread reports to the splash exactly once: false on success, true on a null answer
		// or an IOException.
		new Thread(new Runnable() {
			public void run() {
				try {
					// type selects the catalogue, "idea" or "product" in the subclasses.
					final JSONArray json = Datas.loadFromUrl("http://catalog.example/catalogue/get_categories?type=" + type + "&company_id=1&format=json", new JSONArrayLoader());
					if (json != null) {
						// The list is filled on the UI thread, before the splash hears of it.
						MCM.mHandler.post(new Runnable() {
							public void run() {
								// Nothing is cleared first; the list is loaded once, from the
								// constructor.
								listAdapter.setNotifyOnChange(false);
								for (int item = 0; item < json.length(); item++) {
									try {
										// A malformed entry is printed and skipped, and the rest
										// still load.
										listAdapter.add(new CategoryItem(json.getJSONObject(item)));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								listAdapter.notifyDataSetChanged();
							}
						});
						TabView.splashScreen.updateMsg(false);
						Log.d("TEST", type + " done");
					} else {
						TabView.splashScreen.updateMsg(true);
					}
				} catch (IOException e) {
					TabView.splashScreen.updateMsg(true);
					e.printStackTrace();
				}
			}
		}).start();
	}
}
