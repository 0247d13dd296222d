/*
 * Shows one company's details: name, phone, description, call and web buttons, a logo and a
 * tappable list of its addresses. onCreate takes the company id from the Intent, and getCompany
 * fetches the JSON on a worker thread. updateResultsInUi then moves to the UI thread to fill the
 * views. Logos load through GetBitmapTask, which builds a resize request to the image proxy and
 * reads the bitmap through LoaderView's shared cache. Tapping an address opens ShopActivity with
 * that AdressItem.
 */
package com.brimelia.mcm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimelia.mcm.adress.AdressItem;
import com.brimelia.util.UITools;
import com.brimelia.util.data.Datas;
import com.brimelia.util.data.loader.JSONObjectLoader;
import com.brimelia.util.image.LoaderCache;
import com.brimelia.util.image.LoaderView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyActivity extends Activity {
	public static final String COMPANY_ID = "company";
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	TabView.initTabView(this, R.layout.company);
        Intent intent = getIntent();
        // A missing extra gives id 0, which is still requested.
        long companyId = intent.getLongExtra(COMPANY_ID,0);
        getCompany(companyId);
    }
    
	/**
	 * The finally block calls updateResultsInUi even after an exception, passing null, so the
	 * progress bar is always hidden again.
	 */
	private void getCompany(final long companyId) {
		TabView.mProgressBar.setVisibility(View.VISIBLE);
		    // Fire off a thread to do some work that we shouldn't do directly in the UI thread
		    Thread t = new Thread() {
		        public void run() {
		        	JSONObject json=null;
					try {
						json = Datas.loadFromUrl("http://catalog.example/catalogue/get_company/"+companyId+"?company_id=1&format=json", new JSONObjectLoader());
						
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
			            updateResultsInUi(json);
					}
		        }
		    };
		    t.start();
	}
		    
	private void updateResultsInUi(final JSONObject json) {
		// This is called from the worker thread, so all view work is posted to the UI thread here.
		runOnUiThread(new Runnable() {
			public void run() {
				TabView.mProgressBar.setVisibility(View.INVISIBLE);
				if (json!=null) {
					View sv=findViewById(R.id.shop_content);
					// The content block is revealed only when JSON arrived. On failure just the
					// progress bar changes.
					sv.setVisibility(View.VISIBLE);
					
					final LinearLayout ll=(LinearLayout) findViewById(R.id.shop_adresses);

					try {
				        TextView tv = (TextView)findViewById(R.id.shop_title);
				        tv.setText(json.getString("name"));
				        
				        tv = (TextView)findViewById(R.id.shop_phone);
				        tv.setText(json.getString("phone"));
				        
				        tv = (TextView)findViewById(R.id.shop_description);
				        String description=json.getString("description");
				        tv.setText(description);

				        String str=json.getString("phone");
				        Button but=(Button)findViewById(R.id.button_phone);
				        // An empty phone hides the call button instead of wiring a tel: intent.
				        if (str==null || str.equals("")) {
				        	but.setVisibility(View.INVISIBLE);
				        } else {
				        	final String strPhone=str;
				        	but.setOnClickListener(new View.OnClickListener() {
					            public void onClick(View view) {
					                // Perform action on click
						    		String number = "tel:" + strPhone.trim();
						    		Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
						    		startActivity(callIntent);
					            }
					        });
				        }
				        
				        str=json.getString("url");
				        but=(Button)findViewById(R.id.button_web);
				        if (str==null || str.equals("")) {
				        	but.setVisibility(View.INVISIBLE);
				        } else {
				        	if (!str.startsWith("http://") && !str.startsWith("https://")) {
				        		str="http://"+str;
				        	}
				        	final String strWeb=str;
				        	but.setOnClickListener(new View.OnClickListener() {
					            public void onClick(View view) {
					                // Perform action on click
					            	startActivity(new Intent(Intent.ACTION_VIEW, 
					            	 Uri.parse(strWeb)));
					            }
					        });
				        }

				        String imgUrl;
				        // Only the first entry of medias supplies the logo, and an empty array
				        // leaves the logo untouched.
				        final JSONArray jsonArray = json.getJSONArray("medias");
						if (jsonArray.length()>0) {
							imgUrl=jsonArray.getJSONObject(0).getString("url");
					
							if (imgUrl!=null) {
								new GetBitmapTask((ImageView) findViewById(R.id.shop_logo)).execute(imgUrl);
							}
							
						}
						final JSONArray jsonArrayAdress = json.getJSONArray("addresses");
				        // With no addresses the whole address container is hidden.
				        if (jsonArrayAdress.length()==0) {
				        	ll.setVisibility(View.GONE);
				        } else {
				        	LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
				        	
				        	ImageView iv;
							LinearLayout adress;
							TextView tvItem;
							AdressItem adressItem;
							
							// An empty ImageView with 2 px bottom padding serves as a spacer. One
							// goes before the first row and one after each row, so 3 addresses
							// give 3 rows and 4 spacers.
							iv=new ImageView(getApplicationContext());
				        	iv.setLayoutParams(new LinearLayout.LayoutParams(
						      ViewGroup.LayoutParams.WRAP_CONTENT,
						      ViewGroup.LayoutParams.WRAP_CONTENT));
					        iv.setPadding(0, 0, 0, 2);
					        ll.addView(iv);

					        for (int i = 0; i < jsonArrayAdress.length(); ++i) {
				        		adressItem=new AdressItem(jsonArrayAdress.getJSONObject(i));
				        		// A final copy is needed for the click listener, because
				        		// adressItem is reassigned on each pass.
				        		final AdressItem currentShop=adressItem;
				        		// Inflated with no parent, and the row is attached by ll.addView
				        		// below.
				        		adress = (LinearLayout)inflater.inflate(R.layout.tab_home_company_list, null);
			    	            adress.setOnClickListener(new View.OnClickListener() {
			    		        	public void onClick(View v) {
			    				    	Intent intent = new Intent(CompanyActivity.this, ShopActivity.class);
			    				    	intent.putExtra(ShopActivity.SHOP, currentShop);
			    				    	startActivity(intent);
			    		        	}
			    		        });

			    	            tvItem = (TextView)adress.findViewById(R.id.adress_company);
								tvItem.setText(adressItem.getName());
								
								tvItem = (TextView)adress.findViewById(R.id.adress_adr);
								tvItem.setText(adressItem.getAdr());
					        	
						        tvItem = (TextView)adress.findViewById(R.id.adress_phone);
						        tvItem.setText("Tél. "+adressItem.getPhone());
						        
						        // For the logo
						        if (adressItem.getImageUrl()!=null) {
						        	new GetBitmapTask((ImageView) adress.findViewById(R.id.adress_logo)).execute(adressItem.getImageUrl());
						        }
						        
				        		ll.addView(adress);

						        iv=new ImageView(getApplicationContext());
					        	iv.setLayoutParams(new LinearLayout.LayoutParams(
							      ViewGroup.LayoutParams.WRAP_CONTENT,
							      ViewGroup.LayoutParams.WRAP_CONTENT));
						        iv.setPadding(0, 0, 0, 2);
						        ll.addView(iv);
				        	}
				        	
				        }
					} catch (JSONException e) {
						// A JSONException stops filling at the failing key. Views already set
						// before it keep their values.
						e.printStackTrace();
					}

	            }
			}
				 		
	        });
		
	}

	// Private task for loading bitmap on a separate thread ----------------------------------------
	class GetBitmapTask extends AsyncTask<String, Void, Bitmap> {
	    /**
	     * View that onPostExecute fills, which may be the company logo or one address row's logo.
	     */
	    private ImageView mIv;

		/**
		 * Background task for loading bitmap.
		 */
	    public GetBitmapTask(ImageView iv) {
		    mIv = iv;
	    }
	    
		@Override
		protected Bitmap doInBackground(String... params) {
			/** size of the logo considering the size of the screen **/
			int density = UITools.getPixelDensity(getApplicationContext(), 128);

			String proxyImgUrl = null;
			try {
				// Unlike CategoryItem, this request also adds mode=portrait and encodes the source
				// URL with URLEncoder.
				proxyImgUrl = 
					Constant.URL_PROXY_IMG + "?" +
					"maxHeight=" + density +
					"&maxWidth=" + density +
					"&mode=portrait"+
					"&url=" + URLEncoder.encode(params[0], "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			Log.i("TEST", "getBitmap url: "+proxyImgUrl);
			// Goes through LoaderView's shared cache, so the bitmap is fetched by that cache's
			// logic, not by this task.
			LoaderCache loaderCache = LoaderView.getLoaderCache(getApplicationContext());
			return loaderCache.getBitmapFromUrl(proxyImgUrl);
		}
		
		/**
		 * Modify the view on the UI thread.
		 */
	    @Override
	    protected void onPostExecute(Bitmap result) {
	    	// If no bitmap comes back, the app-wide loading image is shown instead.
	    	mIv.setImageBitmap(result == null ? MCM.loadingBg : result);
	    }

	}
	// ---------------------------------------------------------------------------------------------
}
