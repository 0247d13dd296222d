package com.brimelia.mcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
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

/**
 * Deco tab content: a category list and an idea gallery. The arrays and adapters are static, so
 * every instance shares them and each new instance replaces the adapters.
 */
public class DecoView implements TabContentView {

	public static CategoryItem[] categoryItems;
	private static IdeaItem[] ideaItems;
	public static ListAdapter listAdapter;
	private static GaleryAdapter galeryAdapter;
	private ImageView galleryBg;
	private View mView;

	/**
	 * Constructor.
	 * 
	 * @param ctx
	 */
	public DecoView(final Context ctx) {
		// Both adapters must exist before updateTabDeco starts, because its load adds to
		// listAdapter as soon as it answers.
		listAdapter = new ListAdapter(ctx); 
		galeryAdapter = new GaleryAdapter(ctx); 
		updateTabDeco();
	}

	/**
	 * Update gallery adapter data (at most 20 ideas)
	 * @param jsonIdeas
	 */
	public static void updateAdapter(JSONArray jsonIdeas) {
		// At most 20 ideas are kept. For example, 35 entries give 20 items and 7 entries give 7.
		int nbIdeas = 20;
		if (jsonIdeas.length() < 20)
			nbIdeas = jsonIdeas.length();
		ideaItems = new IdeaItem[nbIdeas];
		// Notification is turned off so the adds cause a single refresh at the end.
		// notifyDataSetChanged turns it back on.
		galeryAdapter.setNotifyOnChange(false);
		int added = 0;
		for (int item=0; item<nbIdeas; item++) {
			try {
				// An entry that fails to parse is logged and skipped. The next one takes its slot
				// in ideaItems, so the array keeps the adapter's positions.
				ideaItems[added] = new IdeaItem(jsonIdeas.getJSONObject(item));
				// Items are appended to whatever the adapter already holds; nothing is cleared
				// first.
				galeryAdapter.add(ideaItems[added++]);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		galeryAdapter.notifyDataSetChanged();
	}

	/**
	 * On open view event method. Send the stat corresponding to this view.
	 */
	public void onOpenView() {
		TabView.sendStat(Constant.STAT_EVENTS.get(Constant.STAT_DECO));
	}

	/**
	 * On close view event method.
	 */
	public void onCloseView() { }
	
	/**
	 * Inflate the deco tab and wire up its category list and idea gallery.
	 * 
	 * @param ctx
	 * @return View Returns the view populate with its buttons and datas.
	 */
	public View getView(final Context ctx) {
		mView = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.tab_idea_deco, null);

		ListView categoryList = (ListView) mView.findViewById(R.id.idea_deco_list);
		categoryList.setAdapter(listAdapter);
		categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(ctx, CategoryActivity.class);
				intent.putExtra(CategoryActivity.FROM_ACT, TabView.TAB_DECO);
				// The row position indexes categoryItems directly, so the array and the adapter
				// must hold the same items in the same order.
				intent.putExtra(CategoryActivity.CATEGORY_ID, categoryItems[position].getId());
				ctx.startActivity(intent);
			}
		});

		Gallery galleryIdea = (Gallery) mView.findViewById(R.id.idea_deco_galery);
		galleryIdea.setAdapter(galeryAdapter);
		galleryIdea.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(ctx, GalleryActivity.class);
				intent.putExtra(GalleryActivity.GALERY_CATEGORY_ID, ideaItems[position].getCategory());
				intent.putExtra(GalleryActivity.GALERY_CURRENT_ID, ideaItems[position].getId());
				ctx.startActivity(intent);
			}
		});
		// Fade in the gallery background on the left or right edge when the first or last item is selected
		galleryIdea.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				Animation animFade = null;
				galleryBg.setVisibility(View.INVISIBLE);
				if (position == 0) {
					galleryBg.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT));
					if (galleryBg.getVisibility() == View.INVISIBLE) {
						animFade = new AlphaAnimation(0.0f, 1.0f);
					}
				} else if (position == parent.getCount()-1) {
					galleryBg.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT));
					if (galleryBg.getVisibility() == View.INVISIBLE) {
						animFade = new AlphaAnimation(0.0f, 1.0f);
					}
				}
				if (animFade != null) {
					animFade.setDuration(300);
					animFade.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationEnd(Animation animation) {
							// The fade starts from INVISIBLE, so this toggle leaves the background
							// visible once the animation ends.
							galleryBg.setVisibility((galleryBg.getVisibility()==View.INVISIBLE)?View.VISIBLE:View.INVISIBLE);
						}
						public void onAnimationRepeat(Animation animation) { }
						public void onAnimationStart(Animation animation) { }
					});
					galleryBg.startAnimation(animFade);
				}
			}
			public void onNothingSelected(AdapterView<?> parent) { }
		});

		// Looked up after the listener is registered. That works because the listener only reads
		// galleryBg when a selection event fires later.
		galleryBg = (ImageView) mView.findViewById(R.id.tab_idea_deco_bg);

		return mView;
	}

	/**
	 * Update tab deco
	 * 
	 */
	private void updateTabDeco() {
		// The catalogue is loaded off the calling thread. The splash screen gets true when the
		// load fails or returns null, and false once the categories are in.
		new Thread(new Runnable() {
			public void run() {
				try {
					final JSONArray json = Datas.loadFromUrl("http://catalog.example/catalogue/get_categories?type=useful_idea&company_id=1&format=json", new JSONArrayLoader());
					if (json != null) {
						// The list is filled on the UI thread, before the splash hears of it.
						MCM.mHandler.post(new Runnable() {
							public void run() {
								// The array is sized from the response, and a bad entry is
								// skipped, as in updateAdapter.
								categoryItems = new CategoryItem[json.length()]; 
								listAdapter.setNotifyOnChange(false);
								int added = 0;
								for (int item=0; item<json.length(); item++) {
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
						TabView.splashScreen.updateMsg(false); // update splashScreen once the deco categories are loaded
						Log.d("TEST", "Deco done");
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

	/******************* INNER CLASS ***********************/

	public class ListAdapter extends ArrayAdapter<CategoryItem> {
		private Context mContext;    

		public ListAdapter(Context context) {
			super(context, 0);
			mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView;

			if (convertView == null) {
				textView = new TextView(mContext);
				// Each row is one line high, 40 density-scaled pixels, and fills the width.
				textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, UITools.getPixelDensity(mContext, 40)));
				textView.setMaxLines(1);
				textView.setGravity(Gravity.CENTER_VERTICAL);
				textView.setBackgroundResource(R.drawable.list_shade);
				textView.setPadding(5,0,0,0);
			} else {
				textView = (TextView) convertView;
			}
			textView.setText(categoryItems[position].getName());
			return textView;
		}
	}

	/**
	 * Gallery cells are 80x80 density-scaled images taken from ideaItems by position.
	 */
	public class GaleryAdapter extends ArrayAdapter<IdeaItem> {
		private Context mContext;

		public GaleryAdapter(Context context) {
			super(context, 0);
			mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LoaderView imageView;

			if (convertView == null) {
				imageView = new LoaderView(mContext);
				imageView.setLayoutParams(new Gallery.LayoutParams(UITools.getPixelDensity(mContext, 80), UITools.getPixelDensity(mContext, 80)));
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			} else {
				imageView = (LoaderView) convertView;
			}
			imageView.setImage(ideaItems[position].getImageUrl());

			return imageView;
		}
	}

}
