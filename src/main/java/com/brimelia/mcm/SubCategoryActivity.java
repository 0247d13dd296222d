/*
 * Lists the child categories of one idea category and opens the gallery for the one tapped.
 * onCreate wires the list, then getCategory fetches the children on a worker thread and posts the
 * JSON through MCM.mHandler to updateResultsInUi, which fills both the ideaItems array and the
 * adapter. Taps map list positions to ideaItems, so the two must stay aligned. With fewer than two
 * children the screen closes itself, and a single child opens its gallery directly.
 */
package com.brimelia.mcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brimelia.util.data.Datas;
import com.brimelia.util.data.loader.JSONArrayLoader;
import com.brimelia.util.image.LoaderView;

import org.json.JSONArray;
import org.json.JSONException;

public class SubCategoryActivity extends Activity {

	public static final String CATEGORY_ID = "subcategory";
	public static final String FROM_ACT = "fromAct";
	
	private ListAdapter listAdapter;
	private IdeaItem[] ideaItems;
	/**
	 * The tab that opened this screen, passed on to the gallery; TAB_IDEA when the extra is
	 * absent.
	 */
	private int fromAct = TabView.TAB_IDEA;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TabView.initTabView(this, R.layout.idea_subcategory);

		ListView categoryList = (ListView) findViewById(R.id.idea_subcategory_list);

		listAdapter = new ListAdapter(this);
		categoryList.setAdapter(listAdapter);

		categoryList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				startGallery(position);
			}
		});

		Intent prodIntent = getIntent();
		fromAct = prodIntent.getIntExtra(FROM_ACT, TabView.TAB_IDEA);

		// With no CATEGORY_ID extra the id defaults to 0.
		getCategory(prodIntent.getLongExtra(CATEGORY_ID, 0));

	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Sent on every resume, not only on first creation.
		TabView.sendStat(Constant.STAT_EVENTS.get(Constant.STAT_IDEA));
		
	}
	
	private void startGallery(int position) {
		Intent intent = new Intent(SubCategoryActivity.this, GalleryActivity.class);
		// position is the ListView row, valid because ideaItems is filled in adapter order.
		intent.putExtra(GalleryActivity.GALERY_CATEGORY_ID, ideaItems[position].getCategory());
		intent.putExtra(GalleryActivity.GALERY_CURRENT_ID, ideaItems[position].getId());
		intent.putExtra(FROM_ACT, fromAct);
		startActivity(intent);
	}

	private void getCategory(Long categoryId) {

		TabView.mProgressBar.setVisibility(View.VISIBLE);

		Thread thread = new Thread() {
			@Override
			public void run() {
				try {

					// Example: id 42 gives the query ?id=42&company_id=1&format=json.
					final JSONArray json = Datas.loadFromUrl("http://cat.example/catalogue/get_category_children?id="
							+ String.valueOf(categoryId) + "&company_id=1&format=json", new JSONArrayLoader());

					Runnable runner = new Runnable() {
						@Override
						public void run() {
							updateResultsInUi(json);
						}
					};
					// UI work goes through the main-thread handler; on any exception null is
					// posted, so the progress bar is still hidden.
					MCM.mHandler.post(runner);

				} catch (Exception e) {
					e.printStackTrace();

					Runnable runner = new Runnable() {
						@Override
						public void run() {
							updateResultsInUi(null);
						}
					};
					MCM.mHandler.post(runner);
				}

			}
		};

		thread.start();
	}

	private void updateResultsInUi(JSONArray json) {
		TabView.mProgressBar.setVisibility(View.INVISIBLE);

		if (json != null) {

			ideaItems = new IdeaItem[json.length()];
			// Only two or more children fill the list.
			if (json.length() > 1) {
				// Stops a redraw on each add; the single notifyDataSetChanged below refreshes
				// once.
				listAdapter.setNotifyOnChange(false);
				// An entry that fails to parse is skipped, and the next one takes its slot, so
				// ideaItems keeps the adapter's positions.
				int added = 0;

				for (int item = 0; item < json.length(); ++item) {
					try {
						ideaItems[added] = new IdeaItem(json.getJSONObject(item));
						listAdapter.add(ideaItems[added++]);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				listAdapter.notifyDataSetChanged();
			} else {
				// a single sub-category opens its gallery directly
				finish();
				// With an empty array, getJSONObject(0) throws JSONException, which is caught
				// here, so the activity just finishes.
				try {
					ideaItems[0] = new IdeaItem(json.getJSONObject(0));
					startGallery(0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
	}

	public class ListAdapter extends ArrayAdapter<IdeaItem> {

		private LayoutInflater mInflater;

		public ListAdapter(Context c) {
			// Resource id 0, because getView inflates R.layout.list itself.
			super(c, 0);
			mInflater = LayoutInflater.from(c);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// New rows show the category title and hide the product view; recycled rows reuse the
			// holder stored as their tag.
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.list, parent, false);

				TextView tv = (TextView) convertView.findViewById(R.id.view_idea_category);
				tv.setVisibility(View.VISIBLE);

				convertView.findViewById(R.id.view_product).setVisibility(View.GONE);

				holder = new ViewHolder();

				holder.title = tv;

				holder.logo = (LoaderView) convertView.findViewById(R.id.list_logo);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Reads ideaItems instead of getItem, relying on its positions matching the adapter's.
			IdeaItem ii= ideaItems[position];
			if (ii != null) {
				holder.title.setText(ii.getName());
				holder.logo.setImage(ii.getImageUrl());
			}

			return convertView;
		}
	}

	/**
	 * Caches a row's views so recycled rows skip findViewById.
	 */
	class ViewHolder {

		LoaderView logo;
		TextView title;

	}
}
