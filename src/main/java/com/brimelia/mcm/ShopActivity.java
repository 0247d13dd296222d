/*
 * Shows the details of one address item passed in the launching intent: name, address, phone,
 * description and a logo, with buttons to get directions, call, share and toggle it as a favorite.
 * onCreate does all the wiring in one pass, showing each action button only when the item has the
 * data it needs. The inner GetBitmapTask fetches the logo off the main thread and falls back to
 * the shared MCM.loadingBg bitmap. Favorite state is read and changed through FavorisActivity, and
 * onCreate sends a detail statistic for the item.
 */
package com.brimelia.mcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimelia.mcm.adress.AdressItem;
import com.brimelia.util.UITools;
import com.brimelia.util.image.LoaderCache;
import com.brimelia.util.image.LoaderView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ShopActivity extends Activity {
	public static final String SHOP = "company";
	public static final String FROM_ADRESS = "fromadress";
	public static final String FROM_FAVORI = "fromfavori";

	/**
	 * The item on screen, read from the SHOP extra; every click handler and both favorite methods
	 * read it after onCreate.
	 */
	private AdressItem currentShop;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TabView.initTabView(this, R.layout.company_shop);

		Intent prodIntent = getIntent();
		// getSerializableExtra gives null without a SHOP extra, and the code below uses
		// currentShop unchecked, so callers must always supply it.
		currentShop = (AdressItem) prodIntent.getSerializableExtra(SHOP);

		// Coming from the address list refreshes the ad and removes the tab cursor; coming from
		// favorites only removes the cursor.
		if (prodIntent.hasExtra(FROM_ADRESS)) {
			TabView.refreshAd();
			TabView.removeCursor();

		} else if (prodIntent.hasExtra(FROM_FAVORI)) {
			TabView.removeCursor();
		}

		Button button = (Button) findViewById(R.id.button_map);
		// Directions need both coordinates; if either is null or empty the button is hidden but
		// keeps its layout space (INVISIBLE, not GONE).
		if (currentShop.getLat() != null && !currentShop.getLat().equals("") && currentShop.getLon() != null
				&& !currentShop.getLon().equals("")) {
			button.setVisibility(View.VISIBLE);
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Location positionGPS = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			String currentPosition = "";
			// Falls back to the network provider's last fix when GPS has none; with no fix at all
			// the start address stays empty.
			if (positionGPS == null) {
				positionGPS = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}

			if (positionGPS != null) {
				currentPosition = new StringBuilder(String.valueOf(positionGPS.getLatitude())).append(",")
						.append(positionGPS.getLongitude()).toString();
			}

			// Example: a fix at 48.85,2.35 and a shop at 43.3,5.4 give
			// saddr=48.85,2.35&daddr=43.3,5.4. The position is read once here, not when the button
			// is tapped.
			final String strMap = "http://maps.google.com/?saddr=" + currentPosition + "&daddr=" + currentShop.getLat()
					+ "," + currentShop.getLon();
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(strMap)));
				}
			});
		} else {
			button.setVisibility(View.INVISIBLE);
		}

		button = (Button) findViewById(R.id.button_phone);

		if (currentShop.getPhone() != null && !currentShop.getPhone().equals("")) {
			button.setVisibility(View.VISIBLE);

			// Spaces are stripped, so "01 23 45" becomes "tel:012345"; ACTION_CALL dials at once
			// and needs the CALL_PHONE permission.
			String phone = currentShop.getPhone().replaceAll(" ", "");
			final String phoneFinal = "tel:" + phone;
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneFinal));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			});
		} else {
			button.setVisibility(View.INVISIBLE);
		}

		TextView tv = (TextView) findViewById(R.id.shop_title);
		tv.setText(currentShop.getName());

		tv = (TextView) findViewById(R.id.shop_adr);
		tv.setText(currentShop.getAdr());

		tv = (TextView) findViewById(R.id.shop_code_city);
		// Joins post code and city with one space, e.g. "75001 Paris".
		tv.setText(new StringBuilder(String.valueOf(currentShop.getPostCode())).append(" ").append(currentShop.getCity())
				.toString());

		tv = (TextView) findViewById(R.id.shop_phone);
		// The phone line follows the phone button: hidden when the number is null or empty.
		if (currentShop.getPhone() == null || currentShop.getPhone().equals("")) {
			tv.setVisibility(View.INVISIBLE);
		} else {
			tv.setText("T\u00E9l. " + currentShop.getPhone());
		}
		// The task holds the logo ImageView and sets it when done; with no image URL the view
		// keeps its layout default.
		if (currentShop.getImageUrl() != null) {
			GetBitmapTask task = new GetBitmapTask((ImageView) findViewById(R.id.shop_logo));
			task.execute(currentShop.getImageUrl());
		}

		tv = (TextView) findViewById(R.id.shop_description);
		tv.setText(currentShop.getDescription());

		Button buttonShared = (Button) findViewById(R.id.button_share);
		// The share button may be missing from this layout, so it is wired only when found.
		if (buttonShared != null) {
			buttonShared.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					TabView.shareItem(ShopActivity.this, currentShop.getName(), currentShop.getDescription(),
							currentShop.getUrl(), currentShop.getImageUrl());
				}
			});
		}
		final Button buttonFavorite = (Button) findViewById(R.id.button_favori);
		// Sets the label from the current favorite state before the click handler can toggle it.
		isFavoriteItem(buttonFavorite);

		buttonFavorite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				manageFavorite(buttonFavorite);
			}
		});

		TabView.sendStatItem(Constant.STAT_ADRESS_DETAIL, currentShop);

	}

	/**
	 * Shows the remove text when the item is already a favorite, otherwise the add text.
	 */
	public void isFavoriteItem(Button b) {
		b.setText(FavorisActivity.isFavoriteAdress(currentShop) ? FavorisActivity.REMOVE_FROM_FAVORITE : FavorisActivity.ADD_TO_FAVORITE);
	}

	public void manageFavorite(Button v) {
		FavorisActivity.manageFavoriteButton(v, currentShop);
	}

	/**
	 * Fetches the shop logo on a background thread and sets it on the given view on the UI thread.
	 */
	class GetBitmapTask extends AsyncTask<String, Void, Bitmap> {

		private ImageView mIv;

		public GetBitmapTask(ImageView iv) {
			mIv = iv;
		}

		@Override
		protected Bitmap doInBackground(String... params) {

			// The size from getPixelDensity for 128 bounds both the height and the width asked of
			// the proxy.
			int square = UITools.getPixelDensity(getApplicationContext(), 128);
			String proxyImgUrl = null;
			try {
				// the image is fetched through a resizing proxy
				proxyImgUrl = "http://img.example/services/image/image.php?maxHeight=" + square + "&maxWidth="
						+ square + "&mode=portrait&url=" + URLEncoder.encode(params[0], "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			Log.i("TEST", "getBitmap url: " + proxyImgUrl);
			LoaderCache loaderCache = LoaderView.getLoaderCache(getApplicationContext());
			// The cache result may be null; onPostExecute handles that case.
			return loaderCache.getBitmapFromUrl(proxyImgUrl);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A null bitmap shows the shared placeholder that SplashScreen decodes at startup.
			mIv.setImageBitmap(result == null ? MCM.loadingBg : result);
		}

	}
}
