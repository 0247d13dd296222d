/*
 * Fills CatalogueView's hooks for ideas: it parses IdeaItem, opens CategoryActivity or
 * GalleryActivity tagged with TAB_IDEA, and sends the ideas hit when the tab opens.
 */
package com.brimelia.mcm;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ideas tab: idea categories, opened in CategoryActivity, and a gallery of ideas.
 */
public class IdeaView extends CatalogueView<IdeaItem> {

	/**
	 * Set after super returns, so updateAdapter always reaches the newest IdeaView.
	 */
	private static IdeaView instance;

	public IdeaView(Context ctx) {
		super(ctx, "idea");
		instance = this;
	}

	/**
	 * Fills the gallery of the last IdeaView made.
	 */
	public static void updateAdapter(JSONArray jsonIdeas) {
		instance.updateGallery(jsonIdeas);
	}

	public void onOpenView() {
		// Passes the readable name, and sendStat looks its key up again.
		TabView.sendStat(Constant.STAT_EVENTS.get(Constant.STAT_IDEA));
	}

	protected IdeaItem newItem(JSONObject json) {
		return new IdeaItem(json);
	}

	protected String getImageUrl(IdeaItem item) {
		return item.getImageUrl();
	}

	protected void openCategory(Context ctx, CategoryItem category) {
		Intent intent = new Intent(ctx, CategoryActivity.class);
		intent.putExtra(CategoryActivity.FROM_ACT, TabView.TAB_IDEA);
		intent.putExtra(CategoryActivity.CATEGORY_ID, category.getId());
		ctx.startActivity(intent);
	}

	protected void openItem(Context ctx, IdeaItem item) {
		Intent intent = new Intent(ctx, GalleryActivity.class);
		intent.putExtra(GalleryActivity.FROM_ACT, TabView.TAB_IDEA);
		intent.putExtra(GalleryActivity.GALERY_CATEGORY_ID, item.getCategory());
		intent.putExtra(GalleryActivity.GALERY_CURRENT_ID, item.getId());
		ctx.startActivity(intent);
	}
}
