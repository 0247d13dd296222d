/*
 * Keeps three favorite lists (ideas, products, addresses) in static fields shared by every screen,
 * and rewrites the matching file in MCM.dataDir after each add or remove. Other screens flip
 * membership through manageFavoriteButton and query it with the isFavorite methods, while the
 * getFavorite methods clear a list and reload it from its file. The activity shows the three lists
 * as the groups of an expandable list whose adapter reads the same static lists, so
 * manageFavoriteButton refreshes it once it exists.
 */
package com.brimelia.mcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brimelia.mcm.adress.AdressItem;
import com.brimelia.util.UITools;
import com.brimelia.util.image.LoaderView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

public class FavorisActivity extends Activity {

	/**
	 * File names under MCM.dataDir, one per list; serialize and deserialize must be given the same
	 * name for a list to round-trip.
	 */
	public static final String PATH_IDEA = "favoriteidea";
	public static final String PATH_OBJECT = "favoriteobj";
	public static final String PATH_ADRESS = "favoriteadr";
	/**
	 * manageFavoriteButton decides add or remove by comparing the button text with
	 * ADD_TO_FAVORITE, so any label set on a favorite button must equal one of these two strings
	 * exactly.
	 */
	public static final String ADD_TO_FAVORITE = "Ajoutez aux favoris";
	public static final String REMOVE_FROM_FAVORITE = "Retirez des favoris";

	/**
	 * Static, so the lists outlive the activity and are shared with the screens that call the add,
	 * remove and isFavorite methods; elements are typed as Item and cast back per group in
	 * getChildView.
	 */
	private static ArrayList<Item> favoritesIdea = new ArrayList<Item>();
	private static ArrayList<Item> favoritesObjects = new ArrayList<Item>();
	private static ArrayList<Item> favoritesAdress = new ArrayList<Item>();
	/**
	 * Null until the first onCreate, and replaced by each later onCreate.
	 */
	private static FavoritesListAdapter expandListAdapter;

	/**
	 * On create method.
	 * 
	 * @param Bundle savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The favoris_list lookup below relies on the layout handed to initTabView here.
		TabView.initTabView(this, R.layout.favoris);
		TabView.removeCursor();

		ExpandableListView favorisList = (ExpandableListView) findViewById(R.id.favoris_list);
		expandListAdapter = new FavoritesListAdapter(this);
		favorisList.setAdapter(expandListAdapter); 
	}

	/**
	 * Handle a context menu item selection
	 */
	public boolean onContextItemSelected(MenuItem item) {
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
		String title = ((TextView) info.targetView).getText().toString();

		// The packed position holds the row type, group and child in one long; child rows report
		// both positions, group rows only the group, and any other type returns false so the menu
		// item is left to other handlers.
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) { 
			int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
			Toast.makeText(this, title + ": Child " + childPos + " clicked in group " + groupPos, Toast.LENGTH_SHORT).show();
			return true;
		} else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) { 
			int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			Toast.makeText(this, title + ": Group " + groupPos + " clicked", Toast.LENGTH_SHORT).show();
			return true;
		} 
		return false; 
	}

	/**
	 * Manage button favorite
	 * 
	 * @param button
	 * @param objItem
	 */
	public static void manageFavoriteButton(Button button, Object objItem) {
		// The button's label is the only state read here. Example: a ProductItem with the label
		// "Ajoutez aux favoris" gets the label "Retirez des favoris", is appended to
		// favoritesObjects, and favoriteobj is rewritten; an object of any other type flips the
		// label but changes no list.
		if (button.getText().equals(ADD_TO_FAVORITE)) {
			button.setText(REMOVE_FROM_FAVORITE);
			if (objItem instanceof IdeaItem) addToFavoriteIdea((IdeaItem) objItem);
			else if(objItem instanceof ProductItem) addToFavoriteObject((ProductItem) objItem);
			else if(objItem instanceof AdressItem) addToFavoriteAdress((AdressItem) objItem);
		} else {
			button.setText(ADD_TO_FAVORITE);
			if (objItem instanceof IdeaItem) removeFromFavoriteIdea((IdeaItem) objItem);
			else if(objItem instanceof ProductItem) removeFromFavoriteObject((ProductItem) objItem);
			else if(objItem instanceof AdressItem) removeFromFavoriteAdress((AdressItem) objItem);
		}
		// Updates the group counts and rows of the favorites screen when it has been created.
		if (expandListAdapter != null) expandListAdapter.notifyDataSetChanged();
	}

	/**
	 * remove from favorite idea table
	 * 
	 * @param idea
	 */
	public static void removeFromFavoriteIdea(IdeaItem idea) {
		// Removes only the first entry with a matching id; the break right after remove stops the
		// for-each from advancing its iterator over a changed list, which would throw
		// ConcurrentModificationException. With no match the list is unchanged but the file is
		// still rewritten.
		for (Item fp: favoritesIdea) {
			if (fp.getId() == idea.getId()) {
				favoritesIdea.remove(fp);
				break;
			}
		}
		serialize(favoritesIdea, FavorisActivity.PATH_IDEA);
	}

	/**
	 * add to favorite idea table
	 * 
	 * @param idea
	 */
	public static void addToFavoriteIdea(IdeaItem idea) {
		// Appends without looking at ids, so adding the same id twice gives two entries and one
		// remove call takes out only the first.
		favoritesIdea.add(idea);
		serialize(favoritesIdea, FavorisActivity.PATH_IDEA);
	}

	/**
	 * get all the favorite idea
	 */
	public static void getFavoriteIdea() {
		// Clearing first makes the reload replace the list rather than append to it; if the file
		// is missing the list ends up empty.
		favoritesIdea.clear();
		deserialize(favoritesIdea, FavorisActivity.PATH_IDEA); 
	}

	/**
	 * Tell if the item in argument is in the favoriteIdea table
	 * 
	 * @param IdeaItem idea 
	 * @return True or False
	 */
	public static boolean isFavoriteIdea(IdeaItem idea) {
		// Linear scan matching on id, so a favorite loaded from disk matches a freshly built item
		// with the same id.
		for(Item fi: favoritesIdea) { 
			if(fi.getId() == idea.getId())
				return true;
		}
		return false;
	}

	/**
	 * remove from favorite object table
	 * 
	 * @param ProductItem obj
	 */
	public static void removeFromFavoriteObject(ProductItem obj) {
		// Same remove-then-break pattern as removeFromFavoriteIdea, on the product list and its
		// file.
		for (Item fp: favoritesObjects) {
			if (fp.getId() == obj.getId()) {
				favoritesObjects.remove(fp);
				break;
			}
		}
		serialize(favoritesObjects, FavorisActivity.PATH_OBJECT);
	}

	/**
	 * add to favorite object table
	 * 
	 * @param ProductItem obj
	 */
	public static void addToFavoriteObject(ProductItem obj) {
		favoritesObjects.add(obj);
		serialize(favoritesObjects, FavorisActivity.PATH_OBJECT);
	}

	/**
	 * get all the favorite object
	 */
	public static void getFavoriteObj() {
		// Same clear-then-reload as getFavoriteIdea, for products.
		favoritesObjects.clear();
		deserialize(favoritesObjects, FavorisActivity.PATH_OBJECT); 
	}

	/**
	 * tell if the item in argument is in the favoriteObj table
	 * 
	 * @param ProductItem obj
	 * @return True or False
	 */
	public static boolean isFavoriteObj(ProductItem obj) {
		for(Item fp: favoritesObjects) { 
			if(fp.getId() == obj.getId())
				return true;
		}
		return false;
	}

	/**
	 * remove from favorite address table
	 * 
	 * @param adress
	 */
	public static void removeFromFavoriteAdress(AdressItem adress) {
		// Same remove-then-break pattern, on the address list and its file.
		for (Item fp: favoritesAdress) {
			if (fp.getId() == adress.getId()) {
				favoritesAdress.remove(fp);
				break;
			}
		}
		serialize(favoritesAdress, FavorisActivity.PATH_ADRESS);
	}

	/**
	 * add to favorite address table
	 * 
	 * @param adress
	 */
	public static void addToFavoriteAdress(AdressItem adress) {
		favoritesAdress.add(adress);
		serialize(favoritesAdress, FavorisActivity.PATH_ADRESS);
	}

	/**
	 * get all the favorite address
	 */
	public static void getFavoriteAdress() {
		// Same clear-then-reload, for addresses.
		favoritesAdress.clear();
		deserialize(favoritesAdress, FavorisActivity.PATH_ADRESS); 
	}

	/**
	 * tell if the item in argument is in the favoriteAdress table
	 * 
	 * @param AdressItem adress
	 * @return True or False
	 */
	public static boolean isFavoriteAdress(AdressItem adress) {
		for(Item fa: favoritesAdress) { 
			if(fa.getId() == adress.getId())
				return true;
		}
		return false;
	}

	/**
	 * Serialize a list and save it to the file 'path' in the data directory
	 * 
	 * @param list of Item
	 * @param path
	 */
	public static void serialize(ArrayList<Item> list, String path) { 
		try { 
			// File layout is one int count followed by that many serialized objects; deserialize
			// reads them back in the same order.
			File favorisFile = new File(MCM.dataDir, path);
			if (favorisFile.exists()) favorisFile.delete(); 
			favorisFile.createNewFile();
			ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(favorisFile));
			// The count goes first so the reader knows how many readObject calls to make.
			os.writeInt(list.size());
			for (int i = 0; i < list.size(); i++) { 
				os.writeObject(list.get(i));
				os.flush();
			}
			os.close();
			return;
		} catch (FileNotFoundException e) { 
			// Errors are printed and swallowed, so the in-memory list keeps its change whatever
			// happened on disk.
			e.printStackTrace();
		} catch (IOException e) { 
			e.printStackTrace();
		} 
	}

	/**
	 * Deserialize the file 'path' in the data directory into the list
	 *   
	 * @param list of Item  
	 * @param path
	 */
	public static void deserialize(ArrayList<Item> list, String path) { 
		try { 
			File favorisFile = new File(MCM.dataDir, path);
			// A missing file adds nothing and raises nothing.
			if (favorisFile.exists()) {
				ObjectInputStream is = new ObjectInputStream(new FileInputStream(favorisFile));
				// Objects read before an exception stay in the list; the loop stops at the first
				// failure.
				int nbObj = is.readInt();  
				Item p;
				for (int i = 0; i < nbObj; i++) {
					p = (Item) is.readObject();
					list.add(p); 
				} 
				is.close();
			} 
		} catch (StreamCorruptedException e) { 
			e.printStackTrace();
		} catch (FileNotFoundException e) { 
			e.printStackTrace();
		} catch (IOException e) { 
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/******************* INNER CLASS ***********************/

	public class FavoritesListAdapter extends BaseExpandableListAdapter {
		private LayoutInflater mInflater;
		/**
		 * Group order is fixed: indexes 0, 1 and 2 match the switch cases in getChild,
		 * getChildrenCount and getChildView.
		 */
		private String[] groups = { "Idées Déco", "Objets Déco", "Adresses"};

		public FavoritesListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public Object getChild(int groupPosition, int childPosition) {
			Object child = null;
			// A group index outside 0 to 2 yields null; a child index past the list's size throws
			// from ArrayList.get.
			switch (groupPosition) {
			case 0: child = favoritesIdea.get(childPosition); break;
			case 1: child = favoritesObjects.get(childPosition); break;
			case 2: child = favoritesAdress.get(childPosition); break;
			}
			return child;
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public int getChildrenCount(int groupPosition) {
			int size = 0;
			// A group index outside 0 to 2 counts as empty.
			switch (groupPosition) {
			case 0: size = favoritesIdea.size(); break;
			case 1: size = favoritesObjects.size(); break;
			case 2: size = favoritesAdress.size(); break;
			}
			return size;
		}

		public TextView getGenericView() {
			// Layout parameters for the ExpandableListView
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, UITools.getPixelDensity(getApplicationContext(), 40));
			TextView textView = new TextView(FavorisActivity.this);
			textView.setLayoutParams(lp);
			// Center the text
			textView.setGravity(Gravity.CENTER);
			return textView;
		}

		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			LinearLayout ll; 

			// Reuses the recycled row when the list offers one, otherwise inflates R.layout.list.
			if (convertView == null) ll = (LinearLayout) mInflater.inflate(R.layout.list, parent, false);
			else ll = (LinearLayout) convertView; 

			TextView ideaCategory = (TextView) ll.findViewById(R.id.view_idea_category);
			// All three row variants are hidden first because a recycled row may last have been
			// shown for another group; each case then shows only its own part.
			ideaCategory.setVisibility(View.GONE);
			View vProducts = ll.findViewById(R.id.view_product);
			vProducts.setVisibility(View.GONE);
			View vAdress = ll.findViewById(R.id.view_adress);
			vAdress.setVisibility(View.GONE);

			TextView tv;
			LoaderView iv; 

			switch (groupPosition) {
			case 0: {
				ideaCategory.setVisibility(View.VISIBLE);
				// favoritesIdea holds what addToFavoriteIdea added and whatever deserialize read
				// from favoriteidea, and is cast back to IdeaItem here.
				final IdeaItem ii = (IdeaItem) FavorisActivity.favoritesIdea.get(childPosition); 
				if (ii != null) {
					ideaCategory.setText(ii.getName());
					iv = (LoaderView) ll.findViewById(R.id.list_logo);
					iv.setImage(ii.getImageUrl());
					// The click listener is set again on each bind so a reused row opens the item
					// it now shows; FROM_FAVORI tells the gallery it was opened from this screen.
					ll.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							Intent intent = new Intent(FavorisActivity.this, GalleryActivity.class);
							intent.putExtra(GalleryActivity.GALERY_CATEGORY_ID, ii.getCategory());
							intent.putExtra(GalleryActivity.GALERY_CURRENT_ID, ii.getId());
							intent.putExtra(GalleryActivity.FROM_FAVORI, true);
							FavorisActivity.this.startActivity(intent);
						}
					});
				}
				break; 
			}
			case 1: {
				vProducts.setVisibility(View.VISIBLE);
				// Same binding as the idea case, filling title, brand and price and opening
				// ProductsActivity on click.
				final ProductItem pi = (ProductItem) FavorisActivity.favoritesObjects.get(childPosition);  
				if (pi != null) {
					tv = (TextView) ll.findViewById(R.id.list_product_title);
					tv.setText(pi.getName());
					iv = (LoaderView) ll.findViewById(R.id.list_logo);
					iv.setImage(pi.getImageUrl());
					tv = (TextView) ll.findViewById(R.id.list_product_brand);
					tv.setText(pi.getCompany());
					tv = (TextView) ll.findViewById(R.id.list_product_price);
					tv.setText(pi.getPriceLabel()); 
					ll.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							Intent intent = new Intent(FavorisActivity.this, ProductsActivity.class);
							intent.putExtra(ProductsActivity.PRODUCT_CATEGORY_ID, pi.getCategory());
							intent.putExtra(ProductsActivity.PRODUCT_ID, pi.getId());
							intent.putExtra(ProductsActivity.FROM_FAVORI, true);
							FavorisActivity.this.startActivity(intent);
						}
					});
				}
				break;
			}
			case 2: {
				vAdress.setVisibility(View.VISIBLE);
				// Same binding for addresses; the whole AdressItem is put into the intent rather
				// than only its id.
				final AdressItem ai = (AdressItem) FavorisActivity.favoritesAdress.get(childPosition);  
				if (ai != null) { 
					tv = (TextView) ll.findViewById(R.id.list_adress_title);
					tv.setText(ai.getName());
					iv = (LoaderView) ll.findViewById(R.id.list_logo);
					iv.setImage(ai.getImageUrl());
					tv = (TextView) ll.findViewById(R.id.list_adress_adr);
					tv.setText(ai.getAdr());
					tv = (TextView) ll.findViewById(R.id.list_adress_phone);
					tv.setText(ai.getPhone());
					tv = (TextView) ll.findViewById(R.id.list_adress_gap);
					tv.setText(ai.getGap());
					ll.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							Intent intent = new Intent(FavorisActivity.this, ShopActivity.class);
							intent.putExtra(ShopActivity.SHOP, ai); 
							intent.putExtra(ShopActivity.FROM_FAVORI, true);
							FavorisActivity.this.startActivity(intent);
						}
					});
				}
				break;  
			}
			}
			return ll;
		}

		public Object getGroup(int groupPosition) {
			return groups[groupPosition];
		}

		public int getGroupCount() {
			return groups.length;
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// A new header view is built on each call and convertView is not used; the label adds
			// the child count, e.g. "Adresses (2)" when two addresses are saved.
			TextView textView = getGenericView();
			textView.setText(groups[groupPosition]+" ("+getChildrenCount(groupPosition)+")"); 
			return textView;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		public boolean hasStableIds() {
			return true;
		}
	}
}
