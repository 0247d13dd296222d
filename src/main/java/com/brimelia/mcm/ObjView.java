/*
 * Fills CatalogueView's hooks for products: it parses ProductItem, opens ProductsListActivity for
 * a category or ProductsActivity for a product, and sends the objects hit when the tab opens.
 */
package com.brimelia.mcm;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Objects tab: product categories, opened in ProductsListActivity, and a gallery of products.
 */
public class ObjView extends CatalogueView<ProductItem> {

	/**
	 * Set after super returns, so updateAdapter always reaches the newest ObjView.
	 */
	private static ObjView instance;

	public ObjView(Context ctx) {
		super(ctx, "product");
		instance = this;
	}

	/**
	 * Fills the gallery of the last ObjView made.
	 */
	public static void updateAdapter(JSONArray jsonProducts) {
		instance.updateGallery(jsonProducts);
	}

	public void onOpenView() {
		// Passes the readable name, and sendStat looks its key up again.
		TabView.sendStat(Constant.STAT_EVENTS.get(Constant.STAT_OBJ));
	}

	protected ProductItem newItem(JSONObject json) {
		return new ProductItem(json);
	}

	protected String getImageUrl(ProductItem item) {
		return item.getImageUrl();
	}

	protected void openCategory(Context ctx, CategoryItem category) {
		Intent intent = new Intent(ctx, ProductsListActivity.class);
		intent.putExtra(ProductsListActivity.CATEGORY_ID, category.getId());
		ctx.startActivity(intent);
	}

	protected void openItem(Context ctx, ProductItem item) {
		Intent intent = new Intent(ctx, ProductsActivity.class);
		intent.putExtra(ProductsActivity.PRODUCT_ID, item.getId());
		intent.putExtra(ProductsActivity.PRODUCT_CATEGORY_ID, item.getCategory());
		ctx.startActivity(intent);
	}
}
