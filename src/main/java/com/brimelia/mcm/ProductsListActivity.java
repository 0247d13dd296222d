/*
 * Lists the products of one category, sorted by date at first and then by date or price as chosen
 * in the options menu. getCategory fetches the list on a worker thread and hands it to
 * updateResultsInUi on the UI thread, which rebuilds both the productItems array and the adapter
 * from it. The adapter's getView and the item click listener both index productItems by list
 * position, so the array and the adapter must stay aligned. A click opens ProductsActivity on the
 * tapped product and its category.
 */
package com.brimelia.mcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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

public class ProductsListActivity extends Activity
{
	/**
	 * Intent extra holding the category to list; it defaults to 0 when absent.
	 */
	static public final String CATEGORY_ID="category";
	/**
	 * The menu ids double as the sort choice passed to getCategory.
	 */
	static public final int MENU_SORT_DATE=10;
	static public final int MENU_SORT_PRICE=11;
	
	private ListAdapter listAdapter;
	/**
	 * Backs the adapter position for position; slots past the parsed entries may be null.
	 */
	private ProductItem[] productItems;
	private long categoryId;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TabView.initTabView(this,R.layout.idea_category);
		
		ListView categoryList = (ListView) findViewById(R.id.idea_category_list);		
		listAdapter = new ListAdapter(this);
		categoryList.setAdapter(listAdapter);
		categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			
				Intent intent=new Intent(ProductsListActivity.this,ProductsActivity.class);
				// The category sent is the product's own, read from its JSON, not categoryId.
				intent.putExtra(ProductsActivity.PRODUCT_ID, productItems[position].getId());
				intent.putExtra(ProductsActivity.PRODUCT_CATEGORY_ID, productItems[position].getCategory());
				startActivity(intent);
			}
		});
		categoryId=getIntent().getLongExtra(CATEGORY_ID,0);
		getCategory(categoryId,MENU_SORT_DATE);
	}	
	@Override
	protected void onResume() {
		super.onResume();
		// Sends the objects statistic each time the screen comes to the front, not only on
		// creation.
		TabView.sendStat(Constant.STAT_EVENTS.get(Constant.STAT_OBJ));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// on affiche les differentes options de menu
		menu.add(0, MENU_SORT_DATE, 0, "Trier par date")
				.setIcon(R.drawable.menu_selector_date);
		menu.add(0, MENU_SORT_PRICE, 1, "Trier par prix")
				.setIcon(R.drawable.menu_selector_price);
		
		return true;
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Returns false for any other item so normal menu handling continues.
		boolean b=true;
		switch (item.getItemId())
		{
			case MENU_SORT_DATE:
				getCategory(categoryId,MENU_SORT_DATE);
				break;
			case MENU_SORT_PRICE:
				getCategory(categoryId,MENU_SORT_PRICE);
				break;
			default:
				b=false;
		}
		return b;
	}
	
	private void getCategory(final Long categoryId,final int sort) {
		TabView.mProgressBar.setVisibility(View.VISIBLE);
		new Thread() {

			@Override
			public void run() {
				try {
					// Any sort value other than MENU_SORT_DATE asks for price order.
					final JSONArray json = Datas
							.loadFromUrl(
									"http://api.example/catalogue/get_products"
											+ "?category_id=" + categoryId
											+ "&order_by="+(sort==MENU_SORT_DATE?"date":"price")+"&company_id=1&format=json",
									new JSONArrayLoader());
					// Posted even when json is null. updateResultsInUi then hides the progress
					// bar and leaves the list untouched.
					MCM.mHandler.post(new Runnable() {

						@Override
						public void run() {
							updateResultsInUi(json);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					MCM.mHandler.post(new Runnable() {

						@Override
						public void run() {
							updateResultsInUi(null);
						}
					});
				}
			}
		}.start();
	}

	private void updateResultsInUi(JSONArray json) {
		TabView.mProgressBar.setVisibility(View.INVISIBLE);
		if (json != null) {
			// The array is sized for every entry; skipped entries leave null slots at its end,
			// past the adapter's count.
			productItems = new ProductItem[json.length()];
			// Notifications are paused during the refill so the list redraws once;
			// notifyDataSetChanged at the end also sets the flag back to true.
			listAdapter.setNotifyOnChange(false);
			listAdapter.clear();
			// An entry that fails to parse is skipped, and the next one takes its slot, so
			// productItems keeps the adapter's positions.
			int added = 0;
			for (int item = 0; item < json.length(); item++) {
				try {
					productItems[added] = new ProductItem(json.getJSONObject(item));
					listAdapter.add(productItems[added++]);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			listAdapter.notifyDataSetChanged();
		}
	}



	public class ListAdapter extends ArrayAdapter<ProductItem> {
		private LayoutInflater mInflater;

		public ListAdapter(Context c) {
			super(c, 0);
			mInflater = LayoutInflater.from(c);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				// The row layout is shared with category lists: the category part is hidden and
				// the product part shown once, at inflation.
				convertView = mInflater.inflate(R.layout.list, parent,false);
				TextView tv=(TextView)convertView.findViewById(R.id.list_product_title);
				tv.setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.view_idea_category).setVisibility(View.GONE);
				convertView.findViewById(R.id.view_product).setVisibility(View.VISIBLE);
				holder = new ViewHolder();
				holder.title = tv;
				holder.brand = (TextView)convertView.findViewById(R.id.list_product_brand);
				holder.price = (TextView)convertView.findViewById(R.id.list_product_price);
				holder.logo = (LoaderView) convertView.findViewById(R.id.list_logo);
				// The holder kept in the tag spares the view lookups when a row is recycled.
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ProductItem pi = productItems[position];
			// A null slot is skipped, leaving whatever text the recycled row already held.
			if (pi!= null) {
				holder.title.setText(pi.getName());
				holder.brand.setText(pi.getCompany());
				holder.price.setText(pi.getPriceLabel());
				holder.logo.setImage(pi.getImageUrl());
			}

			
			return convertView;
		}
	}
	
	class ViewHolder {
		TextView title;
		TextView brand;
		TextView price;
		LoaderView logo;
	}

}
