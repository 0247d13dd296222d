package com.brimelia.mcm.adress;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brimelia.mcm.Constant;
import com.brimelia.mcm.MCM;
import com.brimelia.mcm.R;
import com.brimelia.mcm.ShopActivity;
import com.brimelia.mcm.TabView;
import com.brimelia.util.data.Datas;
import com.brimelia.util.data.loader.JSONArrayLoader;
import com.brimelia.util.image.LoaderView;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists addresses either from a JSON array passed in the intent or fetched from the catalogue
 * service around the device's last known position.
 */
public class AdressListActivity extends Activity 
{
	
	public static final String CATEGORY_ID = "categoryId";
	public static final String INPUT = "input";
	public static final String JSON_ARRAY = "jsonarray";
	
	private ListAdapter listAdapter;
	private AdressItem[] adressItems;
	
	/* Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
				
		TabView.initTabView(this, R.layout.adress_list);
		TabView.refreshAd();
		TabView.removeCursor();
		
		ListView categoryList = (ListView) findViewById(R.id.adress_list);
        listAdapter = new ListAdapter(this);
        categoryList.setAdapter(listAdapter);
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{				
				Intent intent = new Intent(AdressListActivity.this, ShopActivity.class);
				// The click position indexes adressItems directly, so the array and the adapter
				// must stay in the same order.
				intent.putExtra(ShopActivity.SHOP, adressItems[position]);
				intent.putExtra(ShopActivity.FROM_ADRESS, true);
				startActivity(intent);
			}	        	
        });

		Intent prodIntent = getIntent();
		// A caller that already has results passes them as a JSON string under JSON_ARRAY.
		// Otherwise they are fetched using INPUT and CATEGORY_ID, with category 0 when that extra
		// is absent.
		if(prodIntent.hasExtra(JSON_ARRAY))
		{
			String jsonStr = prodIntent.getStringExtra(JSON_ARRAY);
			try 
			{
				updateResultsInUi(new JSONArray(jsonStr));
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
				// JSON that cannot be parsed closes the screen instead of showing an empty list.
				finish();
			}
		}
		else
		{
			getCategory(prodIntent.getStringExtra(INPUT), prodIntent.getLongExtra(CATEGORY_ID, 0));
		}
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		TabView.sendStat(Constant.STAT_EVENTS.get(Constant.STAT_ADRESS));
	}
	
	/**
	 * Loads the addresses around the current position, filtered by input when given.
	 * @param input
	 * @param categoryId
	 */
	private void getCategory(String input, long categoryId)
	{
		TabView.mProgressBar.setVisibility(View.VISIBLE);
		final JSONArrayLoader jal = new JSONArrayLoader();
		
		 //Get GPS position, falling back to the network position
        LocationManager lm = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
        // The last GPS fix is tried first and the network fix only when GPS has none. Either call
        // returns null if that provider has no fix.
        Location positionGPS = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if(positionGPS == null)
        	positionGPS = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        String position = null;
        if(positionGPS != null)
        	position = "lat="+positionGPS.getLatitude()+"&lon="+positionGPS.getLongitude();
        
        //Generate url
        StringBuffer url = new StringBuffer("http://cat.service.example/catalogue/");
        // Both branches leave the URL ending in "&" so the position can follow. For example:
        // get_addresses_by_position?format=json&lat=48.8&lon=2.3&category_id=5.
        if(input != null)
        {
        	url.append("get_addresses_by_input?format=json&");
        	url.append("input=");
        	url.append(Uri.encode(input));
        	url.append("&");
        }
        else
        {
        	url.append("get_addresses_by_position?format=json&");
        }
        // Without a position no request is made. The screen closes and a toast asks the user to
        // turn on GPS.
        if(position != null)
        {	
	        url.append(position);
	        url.append("&category_id=");
	        url.append(categoryId);
	        final String urlFinal = url.toString();
	        // The load runs off the UI thread. Results are posted back through MCM.mHandler
	        // because updateResultsInUi touches views.
	        new Thread()
			{
				public void run()
				{
					try {
						final JSONArray json = Datas.loadFromUrl(urlFinal, jal);
						MCM.mHandler.post(new Runnable()
						{
							public void run()
							{
								updateResultsInUi(json);
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						// On failure null is posted so the progress bar is still hidden.
						MCM.mHandler.post(new Runnable()
						{
							public void run()
							{
								updateResultsInUi(null);
							}
						});
					}
				}
			}.start();
        }
        else
        {
        	finish();
        	// The application context is used because this activity has just been asked to finish.
        	Toast.makeText(getApplicationContext(), "La position GPS n'a pas pu être trouvée.\nVeuillez vérifier que votre GPS est bien activé.", Toast.LENGTH_SHORT).show();
        }
	}
	
	private void updateResultsInUi(JSONArray json)
	{
		TabView.mProgressBar.setVisibility(View.INVISIBLE);
		// Null only hides the progress bar and leaves the list as it was.
		if(json != null)
		{
			adressItems = new AdressItem[json.length()];
			// Notifications are off during the bulk add so the list redraws once, at
			// notifyDataSetChanged.
			listAdapter.setNotifyOnChange(false);
			listAdapter.clear();
			int added = 0;
			for (int item=0;item<json.length();item++) 
			{
				try 
				{
					// An element that fails to parse is skipped, and the next one takes its slot
					// in adressItems.
					adressItems[added] = new AdressItem(json.getJSONObject(item));
					listAdapter.add(adressItems[added++]);
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
			listAdapter.notifyDataSetChanged();
		}
	}

	
	 /**
	  * Holds one row's child views and is stored as that row's tag.
	  */
	 class ViewHolder 
	 {
		TextView title;
		TextView adr;
		TextView phone;
		TextView gap;
		LoaderView logo;
	 }

	 public class ListAdapter extends ArrayAdapter<AdressItem> 
	 {      
		 private Context mContext;
	     private LayoutInflater mInflater;
	     
	     public ListAdapter(Context c)
	     {
	    	 // Resource id 0, because getView inflates its own row layout.
	    	 super(c, 0);
	         // Cache the LayoutInflate to avoid asking for a new one each time.
	         mInflater = LayoutInflater.from(c);
	         mContext = c;
	     }
	
	/**
	 * Make a view to hold each row.
	 *
	 * @see android.widget.ListAdapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// A ViewHolder keeps references to children views to avoid unneccessary calls
		// to findViewById() on each row.
		ViewHolder holder;
		
		// When convertView is not null, we can reuse it directly, there is no need
		// to reinflate it.  We only inflate a new View when the convertView supplied
		// by ListView is null.
		if (convertView == null) 
		{
			convertView = mInflater.inflate(R.layout.list, parent, false);
	
			// The shared list row layout holds several variants; only the address block is shown
			// here.
			TextView ideaCategoryView = (TextView)convertView.findViewById(R.id.view_idea_category);
			ideaCategoryView.setVisibility(View.GONE);
			View productsView = convertView.findViewById(R.id.view_product);
			productsView.setVisibility(View.GONE);
			View adressView = convertView.findViewById(R.id.view_adress);
			adressView.setVisibility(View.VISIBLE);
				
			// Creates a ViewHolder and store references to the children views
			// we want to bind data to.
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.list_adress_title);
			holder.adr = (TextView) convertView.findViewById(R.id.list_adress_adr);
			holder.phone = (TextView) convertView.findViewById(R.id.list_adress_phone);
			holder.gap = (TextView) convertView.findViewById(R.id.list_adress_gap);
			holder.logo = (LoaderView) convertView.findViewById(R.id.list_logo);
			
			convertView.setTag(holder);
		} 
		else 
		{
			// Get the ViewHolder back to get fast access to the TextViews
			// and the logo.
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Bind the data efficiently with the holder.
		AdressItem ai = adressItems[position];
		// A null slot leaves the row's views as they were.
		if (ai != null)
		{
			holder.title.setText(ai.getName());
			holder.adr.setText(ai.getAdr());
			holder.phone.setText(ai.getPhone());
			// The distance is shown as "(x km)".
			holder.gap.setText("(" + ai.getRoundGap() + " km)");
			holder.logo.setImage(ai.getImageUrl());
		}
		return convertView;
		}
	 }
	
}
