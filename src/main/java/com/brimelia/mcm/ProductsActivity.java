/*
 * Shows the products of one category as pages of a flipper, opening on the product whose id came
 * in the Intent. onCreate starts getProduct, whose worker thread fetches the category's list and
 * hands it back on the UI thread to updateResultsInUi; that fills the inherited items list, sets
 * idxItem to the starting product and calls setView. setContent and setNextContent, overridden
 * from the parent, fill pages through fillView, with GetImageTask loading each product picture in
 * the background. Sharing and favourite buttons act on the ProductItem passed in or at the current
 * position.
 */
package com.brimelia.mcm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimelia.util.data.Datas;
import com.brimelia.util.data.loader.JSONArrayLoader;
import com.brimelia.util.image.LoaderCache;
import com.brimelia.util.image.LoaderView;

import org.json.JSONArray;
import org.json.JSONException;

public class ProductsActivity extends FlipperActivity
{
	
	/**
	 * Intent extra keys: the product to open first, its category, and a flag whose mere presence
	 * switches the current tab.
	 */
	static public final String PRODUCT_ID="itemId";
	static public final String PRODUCT_CATEGORY_ID="catId";
	static public final String FROM_FAVORI="fromfavori";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// viewId and the tab choice are set before super.onCreate so they already hold while that
		// call runs.
		viewId=R.layout.product;
		
		Intent prodIntent=getIntent();
		if (prodIntent.hasExtra(FROM_FAVORI))
			TabView.currentTab = TabView.TAB_OBJ;
		
		super.onCreate(savedInstanceState);
		
		// Missing extras default to 0 for both the category and the product id.
		getProduct(prodIntent.getLongExtra(PRODUCT_CATEGORY_ID, 0),prodIntent.getLongExtra(PRODUCT_ID, 0));
	}

	/**
	 * Fetches the whole category, ordered by date, on a worker thread. Results reach the UI only
	 * through MCM.mHandler. A null result posts null, as a failure does.
	 */
	private void getProduct(final long catId,final long currentId) {
		TabView.mProgressBar.setVisibility(View.VISIBLE);
		new Thread() {
			
			@Override
			public void run() {
				try {
					final JSONArray json = Datas
							.loadFromUrl(
									"http://api.example/catalogue/get_products/?category_id="
											+ catId
											+ "&order_by=date&company_id=1&format=json",
									new JSONArrayLoader());
					// The null branch posts null like the failure branch, so updateResultsInUi
					// still runs and hides the progress bar.
					if (json!=null) {
						MCM.mHandler.post(new Runnable() {
	
							@Override
							public void run() {
								updateResultsInUi(json,currentId);
							}
						});
					} else {
						MCM.mHandler.post(new Runnable() {
							public void run() {
								updateResultsInUi(null,currentId);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					MCM.mHandler.post(new Runnable() {
	
						@Override
						public void run() {
							updateResultsInUi(null,currentId);
						}
					});
				}
			}
		}.start();
	}
	
	/**
	 * Appends every entry that parses to items and remembers the position of the one whose id
	 * equals currentId; when none matches, the start stays 0. For ids 5, 9 and 12 added to an
	 * empty list with currentId 9, startId becomes 1. A null json only hides the progress bar.
	 */
	private void updateResultsInUi(JSONArray json,long currentId) {
	
		TabView.mProgressBar.setVisibility(View.INVISIBLE);
		if (json != null) {
			int startId=0;
			for (int p = 0; p < json.length(); p++) {
				ProductItem pItem = new ProductItem();
				// parseJson handles its own JSON errors, so this catch only sees a failing
				// getJSONObject, and that entry is left out of items.
				try {
					pItem.parseJson(json.getJSONObject(p));
					// items.size() is read before the add, so it is the new item's own index even
					// if items already held entries.
					if (pItem.getId()==currentId)
						startId=items.size();
					items.add(pItem);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			idxItem=startId;
			setView(0);
		}
	}

	public void fillView(final int currentProduct,final int currentView, boolean sendStat) {
		
		// Out-of-range positions are ignored, which lets setContent ask for the page after the
		// last product without effect.
		if (currentProduct>=0 && currentProduct<items.size()) {
			Button button_scroll_left=(Button)flipper_views[currentView].findViewById(R.id.button_scroll_left);
			Button button_scroll_right=(Button)flipper_views[currentView].findViewById(R.id.button_scroll_right);
			// The left arrow is hidden on the first product and the right one on the last, so
			// these buttons cannot move the flipper past either end.
			button_scroll_left.setVisibility(currentProduct==0?View.INVISIBLE:View.VISIBLE);
			button_scroll_left.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					vf.setInAnimation(slideRightIn);
					vf.setOutAnimation(slideRightOut);
			        vf.showPrevious();
				}
			});
			button_scroll_right.setVisibility(currentProduct==items.size()-1?View.INVISIBLE:View.VISIBLE);
			button_scroll_right.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					vf.setInAnimation(slideLeftIn);
					vf.setOutAnimation(slideLeftOut);
					vf.showNext();
				}
			});
			final ProductItem pi = (ProductItem) items.get(currentProduct);
			TextView tv = (TextView) flipper_views[currentView].findViewById(R.id.product_title);
			tv.setText(pi.getName());
			
			
			ImageView iv = (ImageView) flipper_views[currentView].findViewById(R.id.product_logo);
			// Executed with no sizes, the task loads the original image address rather than a
			// proxied copy.
			new GetImageTask(pi, iv).execute();
			
			// Tapping the picture swaps the product panel for a larger 300 by 300 copy loaded
			// through the image proxy; tapping that copy swaps back.
			iv.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					final LinearLayout ll=(LinearLayout)flipper_views[currentView].findViewById(R.id.product_display_product);
					final ImageView ivBig=(ImageView)flipper_views[currentView].findViewById(R.id.product_display_big_image);
					ll.setVisibility(View.INVISIBLE);
					ivBig.setVisibility(View.VISIBLE);
					new GetImageTask(pi, ivBig).execute(300,300);
					ivBig.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							ll.setVisibility(View.VISIBLE);
							ivBig.setVisibility(View.INVISIBLE);
						}
					});
				}
			});
			
			
			
			TextView tv1 = (TextView) flipper_views[currentView].findViewById(R.id.product_shop);
			tv1.setText(pi.getCompany());
			
			TextView tv2 = (TextView) flipper_views[currentView].findViewById(R.id.product_price);
			tv2.setText(pi.getPriceLabel());
			
			// The designer label and its value are shown together or hidden together.
			if (pi.getDesigner()!=null && !pi.getDesigner().equals("")) {
				flipper_views[currentView].findViewById(R.id.product_designer_text).setVisibility(View.VISIBLE);
				TextView tv3 = (TextView) flipper_views[currentView].findViewById(R.id.product_designer);
				tv3.setVisibility(View.VISIBLE);
				tv3.setText(pi.getDesigner());
			}
			else {
				flipper_views[currentView].findViewById(R.id.product_designer_text).setVisibility(View.INVISIBLE);
				flipper_views[currentView].findViewById(R.id.product_designer).setVisibility(View.INVISIBLE);
			}
			TextView tv3 = (TextView) flipper_views[currentView].findViewById(R.id.product_description);
			tv3.setText(pi.getDescription());
	        Button buttonFind = (Button)flipper_views[currentView].findViewById(R.id.product_find);        
	        // The int company id is widened to long and sent as the COMPANY_ID extra.
	        final long companyId=pi.getCompanyId();
	        buttonFind.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {        	
	            	Intent intent=new Intent(ProductsActivity.this,
							CompanyActivity.class);
					intent.putExtra(CompanyActivity.COMPANY_ID, companyId);
					startActivity(intent);
	            }
	        });
	        
	        // Only the page being shown reports a detail statistic; the preloaded page passes
	        // false.
	        if (sendStat)
	        	TabView.sendStatItem(Constant.STAT_OBJ_DETAIL, pi);
		}
	}
	
	@Override
	public void shareContent()
	{
		// Shares whatever product sits at idxItem.
		final ProductItem pi = (ProductItem) items.get(idxItem);
		
		TabView.shareItem(this, pi.getName(), pi.getDescription(), pi.getUrl(), pi.getImageUrl());
	}

	@Override
	public void setContent(final int currentProduct,final int currentView)
	{
		// Fills the shown page with a statistic and prepares the following page without one.
		TabView.refreshAd();
		fillView(currentProduct, currentView, true);
		fillView(currentProduct+1, currentView+1, false);
	}

	@Override
	public void setNextContent(final int nextProduct,final int nextView)
	{
		TabView.refreshAd();
		fillView(nextProduct, nextView, true);
	}

	@Override
	public void isFavoriteItem(Button b, Object obj)
	{
		b.setText(FavorisActivity.isFavoriteObj((ProductItem) obj) ? FavorisActivity.REMOVE_FROM_FAVORITE
				: FavorisActivity.ADD_TO_FAVORITE);
	}

	@Override
	public void manageFavorite(Button b, Object obj)
	{
		FavorisActivity.manageFavoriteButton(b,(ProductItem)obj);
	}
	
	/**
	 * Loads one product picture off the UI thread into the given ImageView, showing the shared
	 * progress bar meanwhile and falling back to MCM.loadingBg when no bitmap comes back.
	 */
	public class GetImageTask extends AsyncTask<Integer, Void, Bitmap> {
		ImageView iv;
		ProductItem pi;

		public GetImageTask(ProductItem pi, ImageView iv) {
			this.iv = iv;
			this.pi = pi;
		}

		/**
		 * The view is cleared first so the previous picture is not shown while the new one loads.
		 */
		protected void onPreExecute() {
			TabView.mProgressBar.setVisibility(View.VISIBLE);
			iv.setImageDrawable(null);
		}

		public Bitmap getBitmap() {
			return getBitmap(pi.getImageUrl());
		}

		/**
		 * Bitmaps come from the LoaderCache tied to the view's context.
		 */
		public Bitmap getBitmap(String url) {

			LoaderCache loaderCache = LoaderView.getLoaderCache(iv.getContext());

			return loaderCache.getBitmapFromUrl(url);
		}

		@Override
		protected Bitmap doInBackground(Integer... sizes) {
			// width and height given: load a resized copy through the image proxy
			if (sizes.length > 1 && sizes[0] != null && sizes[1] != null) {
				return getBitmap(pi.getProxyImageUrl(sizes[0], sizes[1]));
			} else {
				return getBitmap();
			}

		}

		protected void onPostExecute(Bitmap img) {	
				if (img != null)
					iv.setImageBitmap(img);
				else
					iv.setImageBitmap(MCM.loadingBg);
				TabView.mProgressBar.setVisibility(View.INVISIBLE);
			}
	}
}
