/*
 * Shows the quizzes of one category as a list and opens a quiz when a row is tapped. onCreate
 * builds the layout, attaches the adapter and click listener, then calls getCategory, which
 * fetches a JSON array on a worker thread and posts it to MCM.mHandler for updateResultsInUi. That
 * method fills both quizItems and the adapter, and getView and the click listener then read
 * quizItems by adapter position. Rows work only if both stay in the same order.
 */
package com.brimelia.mcm.quiz;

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

import com.brimelia.mcm.Constant;
import com.brimelia.mcm.MCM;
import com.brimelia.mcm.R;
import com.brimelia.mcm.TabView;
import com.brimelia.util.data.Datas;
import com.brimelia.util.data.loader.JSONArrayLoader;
import com.brimelia.util.image.LoaderView;

import org.json.JSONArray;
import org.json.JSONException;

public class QuizCategoryActivity extends Activity {
	
	public static final String		CATEGORY_ID			= "category";
	
	private ListAdapter listAdapter;
	
	/**
	 * Stays null until the first successful load. Before that the adapter is empty, so neither
	 * getView nor the click listener reads it.
	 */
	private QuizItem[] quizItems = null;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TabView.initTabView(this, R.layout.idea_category);

		final ListView categoryList = (ListView) findViewById( R.id.idea_category_list );
		
		listAdapter = new ListAdapter( this );
		categoryList.setAdapter( listAdapter );
		categoryList.setOnItemClickListener( new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick( final AdapterView<?> parent, 
					final View view, 
					final int position, 
					final long id ) {
				final Intent i = new Intent(QuizCategoryActivity.this, QuestionActivity.class);
				// The quiz id is taken from quizItems at the tapped position, which matches the
				// adapter row because failed elements are compacted out when loading.
				i.putExtra(QuestionActivity.QUIZ_ID, quizItems[position].getId());
				
				QuizCategoryActivity.this.startActivity( i );
				
			}
		});
		
		// When the extra is missing the id defaults to 0, and it is boxed to Long for getCategory.
		getCategory( getIntent().getLongExtra( CATEGORY_ID, 0 ) );
	}
	
	@Override
    protected void onResume() {
		super.onResume();

		TabView.sendStat(Constant.STAT_EVENTS.get(Constant.STAT_QUIZ));
	}
	
	private void getCategory( final Long categoryId ) {
		
		// Shown before the request starts; updateResultsInUi hides it on both the success and the
		// failure path.
		TabView.mProgressBar.setVisibility( View.VISIBLE );
		
		new Thread() {
    		public void run() {
    	        try {
    	        	final JSONArray json = Datas.loadFromUrl("http://cat.quizservice.example/test/get_tests" +
    	    				"?category_id=" + String.valueOf( categoryId ) +
    	    				"&company_id=1" +
    	    				"&format=json", new JSONArrayLoader());
    	    		
    	    		// Posting through the handler moves the adapter and view updates off the
    	    		// worker thread.
    	    		MCM.mHandler.post( new Runnable() {
    	    			public void run() {
    	    				updateResultsInUi( json );
    	    			}
    	    		});
    	    		
    	        } catch ( final Exception e ) {
    	        	e.printStackTrace();
    	        	// On any failure null is posted, so the progress bar is still hidden and the
    	        	// list keeps whatever it showed before.
    	        	MCM.mHandler.post( new Runnable() {
    	    			public void run() {
    	    				updateResultsInUi( null );
    	    			}
    	    		});
    	        }
    	    }
    	}.start();
	}
	
	private void updateResultsInUi( final JSONArray json ) {
		TabView.mProgressBar.setVisibility( View.INVISIBLE );
		
		if(json != null) {
			// Sized to the full JSON length. An element that fails to parse is not added to the
			// adapter, and the next one takes its slot here.
			quizItems = new QuizItem[json.length()];
			
			// Turning off per-add notifications means the single notifyDataSetChanged below
			// redraws the list once for the whole batch.
			listAdapter.setNotifyOnChange(false);
			int added = 0;
			for(int i = 0; i < json.length(); i++) {
				
				try {
					// added only advances when both the lookup and the construction succeed. For
					// three elements where index 1 is not an object, slots 0 and 1 hold elements 0
					// and 2, slot 2 stays null, and the adapter gets two rows.
					quizItems[added] = new QuizItem( json.getJSONObject( i ) );
					listAdapter.add( quizItems[added++] );
				} catch ( final JSONException e ) {
					e.printStackTrace();
				}
			}
			
			listAdapter.notifyDataSetChanged();
		}
	}
	
	public class ListAdapter extends ArrayAdapter<QuizItem> {

		private LayoutInflater mInflater;
		
		public ListAdapter(final Context c) {
			// Passes 0 as the layout because getView inflates R.layout.list itself.
			super(c, 0);
			
			/* Cache Inflater for performance */
	        this.mInflater = LayoutInflater.from(c);
		}

		public View getView( final int position, View convertView, final ViewGroup parentView ) {
			ViewHolder holder;	
			
			if(convertView == null) {
				convertView = mInflater.inflate(R.layout.list, parentView, false);
				
				// The shared list layout holds a category view and a product view. This shows the
				// first and hides the second, only at inflation time, and recycled rows keep that
				// state.
				final TextView tv = (TextView) convertView.findViewById(R.id.view_idea_category);
				tv.setVisibility( View.VISIBLE );
				convertView.findViewById(R.id.view_product).setVisibility( View.GONE );
				
				holder = new ViewHolder();
				holder.title = tv;
				holder.logo = (LoaderView) convertView.findViewById(R.id.list_logo);
				
				// The tag lets recycled rows reuse the holder instead of calling findViewById
				// again.
				convertView.setTag( holder );				
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
		
	        // Reads quizItems rather than getItem, relying on both holding the parsed quizzes at
	        // the same indexes.
	        final QuizItem qi = quizItems[position];
	        
	        if(qi != null) {	        	
				holder.title.setText(qi.getName());
				holder.logo.setImage(qi.getImageUrl());					
			}
			
			return convertView;
		}
	}
	
	class ViewHolder {
		TextView title;
		LoaderView logo;
	}
}
