/*
 * Holds one catalogue product built from a JSON object and lets it cross storage or process
 * boundaries through custom Java serialization. parseJson fills the base item's fields through
 * parseJsonItem and then this class's own fields, and the JSON constructor runs it after the base
 * constructor. writeObject and readObject move the id, the name and every product field as a fixed
 * sequence of primitives and modified-UTF strings, so the two must keep the same order.
 * getProxyImageUrl turns the stored image address into a resized request to an image service.
 */
package com.brimelia.mcm;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductItem extends Item implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Default square size asked of the image proxy by the no-argument getProxyImageUrl.
	 */
	static public final int IMAGE_WIDTH=128;
	static public final int IMAGE_HEIGHT=IMAGE_WIDTH;
	/**
	 * String fields start as empty strings so the writeUTF calls in writeObject get a value even
	 * when parseJson found no matching key.
	 */
	private String mDesigner = "";
	private String mPrice = "";
	private String mPriceLabel = "";
	private String mDescription = "";
	private String mImageUrl = "";
	private String mCompany = "";
	private String mUrl = "";
	private long mCategory;
	private int mCompanyId;

	public ProductItem() {
	}

	public ProductItem(JSONObject jsonMessage) {
		super(jsonMessage);
		parseJson(jsonMessage);
	}

	/**
	 * Writes the fields in a fixed order that readObject must mirror exactly, so a new field has
	 * to go at the same position in both. writeUTF throws when a string's encoded form is longer
	 * than 65535 bytes, which a long description could reach.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeLong(mId);
		out.writeUTF(mName);
		out.writeUTF(mDesigner);
		out.writeUTF(mPrice);
		out.writeUTF(mPriceLabel);
		out.writeLong(mCategory);
		out.writeUTF(mDescription);
		out.writeUTF(mImageUrl);
		out.writeUTF(mCompany);
		out.writeInt(mCompanyId);
		out.writeUTF(mUrl);
	}

	/**
	 * Reads the values back in the order writeObject wrote them; any mismatch would misread every
	 * later value or end in an IOException.
	 */
	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		mId = in.readLong();
		mName = in.readUTF();
		mDesigner = in.readUTF();
		mPrice = in.readUTF();
		mPriceLabel = in.readUTF();
		mCategory = in.readLong();
		mDescription = in.readUTF();
		mImageUrl = in.readUTF();
		mCompany = in.readUTF();
		mCompanyId = in.readInt();
		mUrl = in.readUTF();
	}

	public void parseJson(JSONObject jsonMessage) {
		parseJsonItem(jsonMessage);
		
		try {
			// Optional keys are guarded by has, so their fields keep their defaults when a key is
			// absent.
			if (jsonMessage.has("designer"))
				mDesigner = jsonMessage.getString("designer");
			if (jsonMessage.has("description")) {
				mDescription = jsonMessage.getString("description");
				// Turns '+' into a space and "&#36" into "$", then strips tags non-greedily. For
				// example, "<b>Sac</b>+rouge" becomes "Sac rouge".
				mDescription = mDescription.replace('+', ' ').replace("&#36","$");
				// (.|\n) lets a tag that spans several lines match; the line breaks and tabs left
				// after that are dropped.
				mDescription = mDescription.replaceAll("<(.|\n)*?>", "").replace("\n", "").replace("\t", "");
			}
			JSONArray jsonArray;
			if (jsonMessage.has("prices"))
				jsonArray = jsonMessage.getJSONArray("prices");
			else
				jsonArray = new JSONArray();
			// Only the first price is kept: its value goes to mPrice and its label, which the
			// screens display, goes to mPriceLabel.
			if (jsonArray.length() > 0) {
					mPrice = jsonArray.getJSONObject(0).getString("value");
					mPriceLabel = jsonArray.getJSONObject(0).getString("label");
			}
			// categories and medias are read without a has check; getJSONArray throws when either
			// key is missing, and the catch then leaves every field after that point at its
			// previous value.
			jsonArray = jsonMessage.getJSONArray("categories");
			if (jsonArray.length() > 0)
				mCategory = jsonArray.getLong(0);
			
			if (jsonMessage.has("company"))
				mCompany = jsonMessage.getJSONObject("company").getString(
						"name");
			if (jsonMessage.has("company"))
				mCompanyId = jsonMessage.getJSONObject("company").getInt("id");
			jsonArray = jsonMessage.getJSONArray("medias");
			// Only the first media entry's url becomes the product image.
			if (jsonArray.length() > 0) {
				mImageUrl = jsonArray.getJSONObject(0).getString("url");
			}
			if (jsonMessage.has("url"))
				mUrl = jsonMessage.getString("url");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	public String getDesigner() {
		return mDesigner;
	}

	public String getPrice() {
		return mPrice;
	}
	
	public String getPriceLabel() {
		return mPriceLabel;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public String getCompany() {
		return mCompany;
	}

	public String getUrl() {
		return mUrl;
	}
	
	public int getCompanyId() {
		return mCompanyId;
	}
	
	public long getCategory() {
		return mCategory;
	}
	public String getProxyImageUrl() {
		return getProxyImageUrl(IMAGE_WIDTH,IMAGE_HEIGHT);
	}

	/**
	 * Returns null when the image address is null or blank, or if UTF-8 encoding is unavailable.
	 * The address is URL-encoded as a query value, so a space becomes '+' and '/' becomes %2F;
	 * w=300 and h=300 give maxWidth=300&maxHeight=300.
	 */
	public String getProxyImageUrl(int w, int h) {
		String proxyUrl=null;
		if (mImageUrl != null && !mImageUrl.trim().equals("")) {
			try {
				proxyUrl="http://media.example/services/image/image.php?&maxWidth="+w+"&maxHeight="+h+"&url="+URLEncoder.encode(mImageUrl, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return proxyUrl;
	}

}
