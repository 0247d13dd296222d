package com.brimelia.mcm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimelia.util.UITools;
import com.brimelia.util.data.Datas;
import com.brimelia.util.data.loader.JSONArrayLoader;
import com.brimelia.util.image.LoaderCache;
import com.brimelia.util.image.LoaderView;

import org.json.JSONArray;
import org.json.JSONException;

public class GalleryActivity extends FlipperActivity{


	/**
	 * Intent extra keys read in onCreate.
	 */
	public static final String GALERY_CATEGORY_ID = "category";
	public static final String GALERY_CURRENT_ID = "current_product";
	public static final String FROM_ACT = "fromAct";
	public static final String FROM_FAVORI = "fromfavori";
	
	/**
	 * Tab the gallery was opened from; it chooses which statistic fillView sends.
	 */
	private int fromAct = TabView.TAB_IDEA;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Set before super.onCreate, which inflates viewId into the three pages.
		this.viewId=R.layout.tab_galery;
		Intent prodIntent = getIntent();
		// Missing extras default to TAB_IDEA here and to 0 for both ids below; for FROM_FAVORI
		// only its presence matters, not its value.
		fromAct = prodIntent.getIntExtra(FROM_ACT,TabView.TAB_IDEA);

		if(prodIntent.hasExtra(FROM_FAVORI)) TabView.currentTab=TabView.TAB_IDEA; 

		super.onCreate(savedInstanceState);
		getGalery(prodIntent.getLongExtra(GALERY_CATEGORY_ID, 0),prodIntent.getLongExtra(GALERY_CURRENT_ID, 0));

	}

	/**
	 * currentId arrives boxed from a long and is unboxed again when passed to updateResultsInUi.
	 */
	private void getGalery(final long categoryId, final Long currentId){

		//Show loader
		TabView.mProgressBar.setVisibility(View.VISIBLE);

		// Fire off a thread to do some work that we shouldn't do directly in the UI thread
		Thread t = new Thread() {
			public void run() {
				try{
					final JSONArray json = Datas.loadFromUrl("http://catalog.example/catalogue/get_category_children?id="+categoryId+"&company_id=1&format=json", new JSONArrayLoader());
					// The result goes to the UI thread through MCM.mHandler; on any failure null
					// is posted, which only hides the progress bar.
					MCM.mHandler.post(new Runnable() {
						public void run() {
							updateResultsInUi(json,currentId);
						}
					});
				}catch(Exception e){
					e.printStackTrace();
					MCM.mHandler.post(new Runnable() {
						public void run() {
							updateResultsInUi(null,currentId);
						}
					});
				}
			}};
			t.start();

	}

	/**
	 * Must run on the UI thread; a null array leaves items empty, and setView is not called.
	 */
	private void updateResultsInUi(JSONArray json, long currentId) {
		TabView.mProgressBar.setVisibility(View.INVISIBLE);

		if(json!=null){
			int startId=0;
			// Entries that fail to parse are skipped, so startId counts items actually added: if
			// the second of four entries fails and the fourth matches currentId, startId is 2. The
			// last match wins; with no match the gallery starts at 0.
			for(int p=0;p<json.length();p++){
				try {
					IdeaItem  gItem= new IdeaItem(json.getJSONObject(p));

					if(gItem.getId()==currentId){
						startId=items.size();
					}

					items.add(gItem);

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			idxItem=startId;
			setView(0);
		}
	}


	/**
	 * Positions outside items are ignored, which lets setContent ask for the item after the last
	 * one without a check.
	 */
	public void fillView(int currentProduct,final int currentView,boolean sendStat){

		if (currentProduct >= 0 && currentProduct < items.size()){

			Button button_scroll_left = (Button) flipper_views[currentView].findViewById(R.id.button_gallery_left);
			Button button_scroll_right = (Button) flipper_views[currentView].findViewById(R.id.button_gallery_right);

			// The arrows hide on the first and last item and start the same animations as a fling,
			// so idxItem is updated by the animation listeners, not here.
			button_scroll_left.setVisibility((currentProduct == 0)?View.INVISIBLE:View.VISIBLE);
			button_scroll_left.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					vf.setInAnimation(slideRightIn);
					vf.setOutAnimation(slideRightOut);
					vf.showPrevious();
				}
			});
			button_scroll_right.setVisibility((currentProduct == items.size()-1)?View.INVISIBLE:View.VISIBLE);
			button_scroll_right.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					vf.setInAnimation(slideLeftIn);
					vf.setOutAnimation(slideLeftOut);
					vf.showNext();
				}
			});

			final IdeaItem ii = (IdeaItem)items.get(currentProduct);

			TextView tv = (TextView) flipper_views[currentView].findViewById(R.id.gallery_title);
			tv.setText(ii.getName());

			final ImageView iv = (ImageView) flipper_views[currentView].findViewById(R.id.gallery_logo);
			// Sizes come from the IdeaItem constants through UITools.getPixelDensity; the task
			// clears the image and shows the progress bar before loading.
			GetImageTask imageTask=new GetImageTask(ii,iv);
			imageTask.execute(UITools.getPixelDensity(getApplicationContext(),IdeaItem.IMAGE_WIDTH_GALLERY),UITools.getPixelDensity(getApplicationContext(),IdeaItem.IMAGE_HEIGHT_GALLERY));

			// Tapping the thumbnail loads the large image into an overlay on the same page;
			// tapping the overlay only hides it.
			iv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					final ImageView ivBig= (ImageView) flipper_views[currentView].findViewById(R.id.gallery_big_image);
					ivBig.setVisibility(View.VISIBLE);
					GetImageTask imageTaskBig=new GetImageTask(ii,ivBig);
					imageTaskBig.execute(UITools.getPixelDensity(getApplicationContext(),IdeaItem.IMAGE_WIDTH_BIG),UITools.getPixelDensity(getApplicationContext(),IdeaItem.IMAGE_HEIGHT_BIG));

					ivBig.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							ivBig.setVisibility(View.INVISIBLE);
						}
					});

				}
			});


			TextView tv2 = (TextView) flipper_views[currentView].findViewById(R.id.gallery_copyright);
			if(ii.getCopyright()!=null && !ii.getCopyright().equals("")){
				tv2.setText("©"+ii.getCopyright());
				tv2.setVisibility(View.VISIBLE);}
			else{
				tv2.setVisibility(View.INVISIBLE);
			}
			TextView tv3 = (TextView) flipper_views[currentView].findViewById(R.id.gallery_description);
			tv3.setText(ii.getDescription());
			
			// Sends the idea-detail statistic when opened from TAB_IDEA, and the decoration-detail
			// one otherwise.
			if(sendStat){
				TabView.sendStatItem(fromAct == TabView.TAB_IDEA?Constant.STAT_IDEA_DETAIL:Constant.STAT_DECO_DETAIL, ii);
			}

		}

	}


	/**
	 * Loads one bitmap for one ImageView off the UI thread, through the LoaderCache of the view's
	 * context.
	 */
	public class GetImageTask extends AsyncTask<Integer, Void, Bitmap> {
		ImageView iv;
		IdeaItem ii;

		public GetImageTask(IdeaItem ii,ImageView iv){
			this.iv = iv; this.ii = ii;
		}

		protected void onPreExecute() {
			TabView.mProgressBar.setVisibility(View.VISIBLE);
			iv.setImageDrawable(null);
		}

		public Bitmap getBitmap() {
			return getBitmap(ii.getImageUrl());
		}

		public Bitmap getBitmap(String url) {
			LoaderCache loaderCache = LoaderView.getLoaderCache(iv.getContext());
			return loaderCache.getBitmapFromUrl(url);
		}

		protected Bitmap doInBackground(Integer... sizes) {

			Bitmap bitmap =null;
			// Both branches fetch ii.getImageUrl(); the sizes only select the branch and are not
			// passed to the cache.
			if(sizes.length >1 && sizes[0] !=null && sizes[1] !=null){
				
				bitmap = getBitmap(ii.getImageUrl());

			}else{ 
				bitmap = getBitmap();

			}
			return bitmap;
		}

		/**
		 * A failed load shows MCM.loadingBg instead. The progress bar is shared, so the first task
		 * to finish hides it even while others run.
		 */
		protected void onPostExecute(Bitmap img) {
			if (img != null) {
				iv.setImageBitmap(img);
			}else{
				iv.setImageBitmap(MCM.loadingBg);
			}
			TabView.mProgressBar.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void shareContent(){
		// Shares the item at idxItem, the one currently shown.
		IdeaItem ii = (IdeaItem)items.get(idxItem);
		TabView.shareItem(this,ii.getName(),ii.getDescription(), ii.getUrl(),ii.getImageUrl());
	}

	@Override
	public void setContent(final int currentProduct,final int currentView){

		// First fill: the current item's page sends a statistic, and the following item on the
		// next page does not.
		TabView.refreshAd();
		fillView(currentProduct ,currentView,true);
		fillView(currentProduct +1,currentView+1,false);

	}

	@Override
	public void setNextContent(final int nextProduct,final int nextView){

		// Fills the page that setView recycled; a statistic is sent for it even though it is not
		// yet on screen.
		TabView.refreshAd();
		fillView(nextProduct,nextView,true);

	}

	@Override
	public void isFavoriteItem(Button b,Object obj){
		// The label reflects whether FavorisActivity already holds this idea.
		b.setText(FavorisActivity.isFavoriteIdea((IdeaItem)obj)?FavorisActivity.REMOVE_FROM_FAVORITE:FavorisActivity.ADD_TO_FAVORITE); 
	}

	@Override
	public void manageFavorite(Button b,Object obj){
		FavorisActivity.manageFavoriteButton(b, (IdeaItem)obj);
	}
}
