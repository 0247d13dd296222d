/*
 * Provides the quiz tab: a list of quiz categories fetched when the view object is built, where a
 * click on a category opens QuizCategoryActivity for it. The constructor creates the shared static
 * adapter and starts updateTabQuiz, whose worker thread downloads the categories, posts their
 * parsing into categoryItems and the adapter on the UI thread, and reports success or failure to
 * the splash screen. getView inflates a fresh layout on each call and attaches that same adapter,
 * so the list shows whatever has been loaded so far.
 */
package com.brimelia.mcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brimelia.mcm.quiz.QuizCategoryActivity;
import com.brimelia.util.data.Datas;
import com.brimelia.util.data.loader.JSONArrayLoader;
import com.brimelia.util.image.LoaderView;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

public class QuizView implements TabContentView {
	/**
	 * Static, so every QuizView and click listener share the last loaded categories; building a
	 * new QuizView replaces the adapter.
	 */
	static public CategoryItem[] categoryItems;
	public static ListAdapter listAdapter;
	private View mView;

	public QuizView(Context ctx) {
		listAdapter = new ListAdapter(ctx);
		updateTabQuiz();
	}

	public void onOpenView() {
		TabView.sendStat(Constant.STAT_EVENTS.get(Constant.STAT_QUIZ));
	}

	public void onCloseView() {

	}

	public View getView(final Context ctx) {
		
		mView = (LinearLayout) LayoutInflater.from(ctx).inflate(
				R.layout.tab_quiz, null, false);
		ListView categoryList = (ListView) mView
				.findViewById(R.id.quiz_list);
		categoryList.setAdapter(listAdapter);
		categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			
				Intent intent=new Intent(ctx,QuizCategoryActivity.class);
				// position indexes categoryItems because entries were added to the array and the
				// adapter in the same order.
				intent.putExtra(QuizCategoryActivity.CATEGORY_ID, categoryItems[position].getId());
				ctx.startActivity(intent);
			}
		});
		
		return mView;
	}
	
	private void updateTabQuiz() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final JSONArray json = Datas
							.loadFromUrl(
									"http://api.example/test/get_categories?company_id=1&format=json",
									new JSONArrayLoader());
					// The splash is told false when data arrived, and true when it is null or the
					// request throws IOException.
					if (json!=null) {
						// The list is filled on the UI thread, before the splash hears of it.
						MCM.mHandler.post(new Runnable() {
							@Override
							public void run() {
								// Sized for all entries; any skipped ones leave null slots past
								// the adapter's count.
								categoryItems = new CategoryItem[json.length()];
								// Notifications stay off during the adds; notifyDataSetChanged at
								// the end redraws once and turns them back on.
								listAdapter.setNotifyOnChange(false);
								// An entry that fails to parse is skipped, and the next one takes its
								// slot, so categoryItems keeps the adapter's positions.
								int added = 0;
								for (int item = 0; item < json.length(); item++) {
									try {
										categoryItems[added] = new CategoryItem(json.getJSONObject(item));
										listAdapter.add(categoryItems[added++]);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								listAdapter.notifyDataSetChanged();
							}
						});
						TabView.splashScreen.updateMsg(false);
						Log.d("TEST","Quiz done");
						
					}
					else
						TabView.splashScreen.updateMsg(true);
				} catch (IOException e) {
					TabView.splashScreen.updateMsg(true);
					e.printStackTrace();
				}
			}
		}).start();

	}

	public class ListAdapter extends ArrayAdapter<CategoryItem> {
		private LayoutInflater mInflater;

		public ListAdapter(Context c) {
			super(c, 0);
			mInflater = LayoutInflater.from(c);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				// View lookups happen once per inflated row and are reused through the tag.
				convertView = mInflater.inflate(R.layout.list_quiz, parent,false);
				holder = new ViewHolder();
				holder.title = (TextView)convertView.findViewById(R.id.list_quiz_category);
				holder.last = (TextView)convertView.findViewById(R.id.list_quizz_last);
				holder.logo = (LoaderView) convertView.findViewById(R.id.list_quiz_logo);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			CategoryItem ci = categoryItems[position];
			// A null slot is skipped, leaving the recycled row's previous content.
			if (ci!= null) {
				holder.title.setText(ci.getName());
				holder.last.setText(ci.getSubtitle());
				holder.logo.setImage(ci.getImageUrl());
			}

			return convertView;
		}
	}
	
	class ViewHolder {
		TextView title;
		TextView last;
		LoaderView logo;
	}
}
