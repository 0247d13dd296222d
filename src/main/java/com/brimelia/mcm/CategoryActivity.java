/*
 * Shows the child categories of one category as a list and opens SubCategoryActivity for the row
 * the user taps. onCreate reads the category id and the calling tab from the Intent, then
 * getCategory loads the children on a worker thread. The JSON result, or null on any failure, is
 * posted through MCM.mHandler to updateResultsInUi. That method fills categoryItems and the
 * adapter together. ListAdapter and the click listener both index categoryItems by list position,
 * so that array and the adapter must stay aligned.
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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brimelia.util.data.Datas;
import com.brimelia.util.data.loader.JSONArrayLoader;
import com.brimelia.util.image.LoaderView;

import org.json.JSONArray;
import org.json.JSONException;

public class CategoryActivity extends Activity {
	public static final String CATEGORY_ID = "category";
	public static final String FROM_ACT = "fromAct";
	/**
	 * Tab that opened this screen, taken from the Intent and defaulting to the idea tab. It is
	 * forwarded to the next screen and picks the statistics event in onResume.
	 */
	private int fromAct = TabView.TAB_IDEA;
	
	/**
	 * Replaced on each load. Only the first slots hold parsed items, and any slots left by skipped
	 * entries stay null at the end.
	 */
	private CategoryItem[] categoryItems;
	private ListAdapter listAdapter;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TabView.initTabView(this, R.layout.idea_category);
		
		
		final ListView categoryList = (ListView) findViewById(R.id.idea_category_list);
		
		listAdapter = new ListAdapter (this);
		categoryList.setAdapter(listAdapter);

		// The listener reads categoryItems at tap time, so it sees whatever the last load stored
		// there, not the state at registration.
		categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	      @Override
	      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(CategoryActivity.this, SubCategoryActivity.class);
				intent.putExtra(FROM_ACT, fromAct);
				intent.putExtra(SubCategoryActivity.CATEGORY_ID, categoryItems[position].getId());
				startActivity(intent);
	      }
	    });

		Intent prodIntent = getIntent();
		// This is read after the listener is set, which is fine because the listener reads the
		// field only when a row is clicked.
		fromAct = prodIntent.getIntExtra(FROM_ACT, TabView.TAB_IDEA);
		// A missing extra gives id 0. The long is boxed to match getCategory's Long parameter.
		getCategory(prodIntent.getLongExtra(CATEGORY_ID, 0));
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Any fromAct other than the idea tab is counted as the deco event.
		TabView.sendStat(Constant.STAT_EVENTS.get(fromAct==TabView.TAB_IDEA?Constant.STAT_IDEA:Constant.STAT_DECO));
	}


	/**
	 * Shows the shared progress bar and then fetches on a separate thread so the network call
	 * stays off the UI thread. The success path and the failure path both post updateResultsInUi,
	 * so the progress bar is hidden even when loading throws.
	 */
	private void getCategory(final Long categoryId) {
		TabView.mProgressBar.setVisibility(View.VISIBLE); 
	    // Fire off a thread to do some work that we shouldn't do directly in the UI thread
	    Thread t = new Thread() {
	        public void run() {
	        	try {
	        		final JSONArray json=
	        			Datas.loadFromUrl("http://catalog.example/catalogue/get_category_children?id="+String.valueOf(categoryId)+"&company_id=1&format=json", new JSONArrayLoader());
	        		MCM.mHandler.post(new Runnable() {
	    	            public void run() {
	    	            	updateResultsInUi(json);
	    	            }
	    	        });
	        	} catch (Exception e) {
	        		e.printStackTrace();
	        		MCM.mHandler.post(new Runnable() {
    	            	public void run() {
    	            		updateResultsInUi(null);
    	            	}
    	        	});
				}
	        }
	    };
	    t.start();
	}
		    
	/**
	 * A null result only hides the progress bar and leaves the list as it was.
	 */
	private void updateResultsInUi(JSONArray json) {
		TabView.mProgressBar.setVisibility(View.INVISIBLE);
		if (json!=null) {
				categoryItems = new CategoryItem[json.length()];
				// Turning off auto-notify stops the list refreshing on every add. A single
				// notifyDataSetChanged after the loop redraws it once.
				listAdapter.setNotifyOnChange(false);
				// An entry that fails to parse is skipped, and the next one takes its slot, so
				// categoryItems keeps the adapter's positions.
				int added = 0;
				for (int i = 0; i < json.length(); ++i) {
			    	try {
						categoryItems[added] = new CategoryItem(json.getJSONObject(i));
						listAdapter.add(categoryItems[added++]);
					} catch (JSONException e) {
						e.printStackTrace();
					}
			    }
				listAdapter.notifyDataSetChanged();
		}

	}
	
    /**
     * Built with resource id 0 because getView always inflates R.layout.list itself instead of
     * using ArrayAdapter's default row.
     */
    public class ListAdapter extends ArrayAdapter<CategoryItem> {
		private LayoutInflater mInflater;
		
		public ListAdapter(Context c) {
			super(c, 0); /* parent context */
			mInflater = LayoutInflater.from(c);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the view supplied by ListView is null.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list, parent, false);

			    // The shared list row holds both a category title and a product view, so each new
			    // row shows the first and hides the second.
			    final TextView tv = (TextView) convertView.findViewById(R.id.view_idea_category);
			    tv.setVisibility(View.VISIBLE);
			    convertView.findViewById(R.id.view_product).setVisibility(View.GONE);

                // Creates a ViewHolder and store references to the two children views we want to bind data to.
                holder = new ViewHolder();
                holder.title = tv;
                holder.logo = (LoaderView) convertView.findViewById(R.id.list_logo);
                
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextViews.
                holder = (ViewHolder) convertView.getTag();
            }
            // Reads categoryItems rather than getItem(position). The two match because parsed
            // items are packed from index 0 in the same order they are added.
            final CategoryItem ci=categoryItems[position];
            if (ci!=null) {
            	holder.title.setText(ci.getName());
            	holder.logo.setImage(ci.getImageUrl());
            }
            
            return convertView;
		}
    }
    
    class ViewHolder {
        TextView title;
        LoaderView logo;
    }

}
