/*
 * Home tab showing a grid of nine product images picked at random from the current catalogue,
 * redrawn by a repeating alarm while the tab is open. The constructor starts a background download
 * of the catalogue and keeps its products. It hands the ideas, products and useful_ideas arrays to
 * IdeaView, ObjView and DecoView on the UI thread, then reports success or failure to
 * TabView.splashScreen. getView builds the grid and the broadcast PendingIntent for
 * UpdateReceiver. onOpenView animates the grid in and then starts the alarm, and onCloseView
 * cancels it.
 */
package com.brimelia.mcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brimelia.util.UITools;
import com.brimelia.util.data.Datas;
import com.brimelia.util.data.loader.JSONObjectLoader;
import com.brimelia.util.image.LoaderView;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeView implements TabContentView {

	/**
	 * Alarm period in seconds, multiplied by 1000 for AlarmManager: 10000 ms.
	 */
	public static final int NB_SECOND_TO_REFRESH=10;

	private View mView;
	private GridView tabHomeView;
	private GridAdapter gridAdapter;

	/**
	 * Written by the download thread and read on the UI thread; null until the download succeeds.
	 */
	public JSONArray products;
	/**
	 * The nine grid cells; the adapter holds these same objects, so parsing new JSON into them and
	 * notifying the adapter changes the images.
	 */
	private ProductItem[] productItems = new ProductItem[9]; 

	private Context ctx;

	private PendingIntent updatePI;

	public HomeView(Context ctx) {
		this.ctx=ctx;
		updateTabHome();
	}

	public void onOpenView() {
		TabView.sendStat(Constant.STAT_EVENTS.get(Constant.STAT_HOME));
		// Fades in over 100 ms while sliding down over 500 ms from one own height above; the set
		// shares one interpolator.
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(100);
		set.addAnimation(animation);


		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 
				0.0f,Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(500);

		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {               
			}
			public void onAnimationRepeat(Animation animation) {                
			}
			public void onAnimationEnd(Animation animation) {
				// The refresh loop starts only after the entrance animation has ended.
				startLoopUpdateGrid();
			}
		});


		set.addAnimation(animation);
		tabHomeView.startAnimation(set);
	}


	public void onCloseView() {
		// updatePI is created in getView, so getView must run before the view is opened or closed.
		stopLoopUpdateGrid();
	}

	public View getView(Context ctx) {
		mView = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.tab_home, null);      

		tabHomeView=(GridView) mView.findViewById(R.id.view_home);

		tabHomeView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(ctx,ProductsActivity.class);
				// position indexes productItems directly, matching the order in which the items
				// were added to the adapter.
				intent.putExtra(ProductsActivity.PRODUCT_ID, productItems[position].getId());
				intent.putExtra(ProductsActivity.PRODUCT_CATEGORY_ID, productItems[position].getCategory());


				ctx.startActivity(intent);
			}
		});		

		gridAdapter = new GridAdapter(ctx);
		tabHomeView.setAdapter(gridAdapter);
		// Stops each add from refreshing the grid; a single notifyDataSetChanged follows.
		gridAdapter.setNotifyOnChange(false);

		for (int item = 0;item<9;item++){
			productItems[item] = new ProductItem();
			gridAdapter.add(productItems[item]);
		}
		// Needs products already loaded, since displayGridImages reads it without a null check.
		displayGridImages();

		gridAdapter.notifyDataSetChanged();

		//Create intent for loop
		UpdateReceiver.home = this;
		Intent intentReceiver = new Intent(ctx,UpdateReceiver.class);

		updatePI = PendingIntent.getBroadcast(ctx, 0,intentReceiver , 0);

		return mView;       

	} 
	
	@SuppressWarnings("deprecation")
	private void startLoopUpdateGrid(){
        // Without products no loop starts. RTC alarms do not wake the device, and the first one is
        // due at once.
        if(products!=null){
			AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
			am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(),
					NB_SECOND_TO_REFRESH*1000, updatePI);
		}
    }

    private void stopLoopUpdateGrid(){
		AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		am.cancel(updatePI);
	}

	private void updateTabHome() {

		// Fire off a thread to do some work that we shouldn't do directly in the UI thread
		new Thread(new Runnable() {
			public void run() {
				JSONObject json;

				try {
					json = Datas.loadFromUrl("http://catalog.example/catalogue/get_current?company_id=1&format=json", new JSONObjectLoader());
					if(json != null){
						try {
							// products is assigned first, so it stays set even when reading ideas
							// or useful_ideas throws; the splash then still receives false.
							products=json.getJSONArray("products");
							final JSONArray ideas = json.getJSONArray("ideas"), usefulIdeas = json.getJSONArray("useful_ideas");
							// The galleries are filled on the UI thread, before the splash hears of it.
							MCM.mHandler.post(new Runnable() {
								public void run() {
									IdeaView.updateAdapter(ideas);
									ObjView.updateAdapter(products);
									DecoView.updateAdapter(usefulIdeas);
								}
							});

						} catch (JSONException je) {
							je.printStackTrace();
						}

						TabView.splashScreen.updateMsg(false);

						Log.d("TEST", "Home done");				
					}else{
						// A null result or an IOException reports failure; updateMsg is called
						// from this background thread.
						TabView.splashScreen.updateMsg(true);
					}
				} catch (IOException e1) {
					TabView.splashScreen.updateMsg(true);
					e1.printStackTrace();
				}
			}}).start();

	}

	/**
	 * Picks nine distinct indices in 0..49: a value in [0,100) modulo 50, truncated, e.g. 73.6
	 * gives 23. A repeat is redrawn, so the outer loop advances only on a new value.
	 */
	public void displayGridImages(){
		//Get 9 different random value
		int randArray[]= new int[9];
		for(int item=0;item<randArray.length;){
			boolean valueOk=true;
			randArray[item]=(int)(Math.random()*100 % 50);

			for(int c=0;c<item;c++){
				if(randArray[c]==randArray[item]){
					valueOk=false;
					break;
				}
			}
			if(valueOk) item++;
		}

		// Loop for update grids with values

		for(int item=0;item<9;item++){
			try {
				// An index past the end of products throws a JSONException, which is printed, and
				// that cell keeps its previous content.
				productItems[item].parseJson(products.getJSONObject(randArray[item]));

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		gridAdapter.notifyDataSetChanged();

	} 

	public class GridAdapter extends ArrayAdapter<ProductItem>{


		private Context mContext;
		private int square = 0;

		public GridAdapter(Context c) {

			super(c, 0);
			mContext = c;
			// Cell side is the screen width minus 60 px, split three ways, e.g. 480 px gives 140.
			square = (UITools.getScreenWidth(c) - 60)/3;
			Log.i("MCM","square: " + square);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LoaderView imageView;

			// A recycled view is reused as a LoaderView; a new one gets its background, square
			// size and scaling once.
			if (convertView == null) {

				imageView = new LoaderView(mContext);       
				imageView.setBackgroundColor(Color.WHITE);
				imageView.setLayoutParams(new GridView.LayoutParams(square,square));
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}else{
				imageView = (LoaderView) convertView;
			}

			imageView.setImage(productItems[position].getImageUrl());

			return imageView;
		}




	}

}
