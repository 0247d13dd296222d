/*
 * Model for one idea entry, built from a catalogue JSON object on top of Item, which supplies mId
 * and mName. The constructor copies the optional text fields, the first category id and the first
 * media URL. Serialization writes and reads every field by hand in one fixed order.
 * getProxyImageUrl wraps the image URL in a resize request to Constant.URL_PROXY_IMG.
 */
package com.brimelia.mcm;

import android.net.Uri;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdeaItem extends Item implements Serializable {

	/**
	 * Image sizes: the default for proxy URLs, plus the gallery and enlarged sizes that the
	 * gallery passes through UITools.getPixelDensity.
	 */
	public static final int IMAGE_HEIGHT=80;
	public static final int IMAGE_WIDTH=80;
	public static final int IMAGE_HEIGHT_GALLERY=180;
	public static final int IMAGE_WIDTH_GALLERY=180;
	public static final int IMAGE_HEIGHT_BIG=300;
	public static final int IMAGE_WIDTH_BIG=300;
	
	private static final long serialVersionUID = 2L;
	/**
	 * Text fields stay empty strings when the JSON lacks their key.
	 */
	private String mDescription = "";
	private String mUrl   = "";
	private String mAuthor    = "";
	private String mCopyright = "";
	private String mImageUrl  = "";    
	private long   mCategory  ;
	

	public IdeaItem(JSONObject jsonMessage){ 
		super(jsonMessage);
		JSONArray json; 

		try{

			if(jsonMessage.has("description"))mDescription = jsonMessage.getString("description");
			if(jsonMessage.has("url"))mUrl = jsonMessage.getString("url");
			if(jsonMessage.has("author"))mAuthor = jsonMessage.getString("author");
			if(jsonMessage.has("copyright"))mCopyright = jsonMessage.getString("copyright");
			
			// categories and medias are required: a missing one throws, the exception is printed,
			// and later fields keep their defaults, e.g. without categories mCategory stays 0 and
			// mImageUrl stays empty.
			json = jsonMessage.getJSONArray("categories");
			if(json.length()>0){
				mCategory = json.getLong(0);
			}
			
			json = jsonMessage.getJSONArray("medias");
			if(json.length()>0){
				mImageUrl = json.getJSONObject(0).getString("url");
			}
			

		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	/**
	 * readObject must read the same fields in this order; writeUTF rejects strings over 65535
	 * encoded bytes.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeLong(mId);
		out.writeUTF(mName);
		out.writeUTF(mDescription);
		out.writeUTF(mUrl);
		out.writeUTF(mAuthor);
		out.writeUTF(mCopyright);
		out.writeUTF(mImageUrl);
		out.writeLong(mCategory);
		
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		mId=in.readLong();
		mName=in.readUTF();
		mDescription = in.readUTF();
		mUrl=in.readUTF();
		mAuthor = in.readUTF();
		mCopyright=in.readUTF();
		mImageUrl = in.readUTF();
		mCategory = in.readLong();

	}


	public String getDescription() {
		return mDescription;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getAuthor() {
		return mAuthor;
	}

	public String getCopyright() {
		return mCopyright;
	}
	public String getImageUrl() {
		return mImageUrl;
	}
	
	public long getCategory() {
		return mCategory;
	}
	
	public String getProxyImageUrl(){
		return getProxyImageUrl(IMAGE_WIDTH,IMAGE_HEIGHT);
	}
	
	/**
	 * Returns null only if mImageUrl is null; otherwise the image URL is encoded with Uri.encode,
	 * e.g. 180 by 180 gives ?&maxWidth=180&maxHeight=180&url= followed by it.
	 */
	public String getProxyImageUrl(int width,int height){
		if (mImageUrl==null) 
			return null;
		else
			return Constant.URL_PROXY_IMG+"?&maxWidth="+width+"&maxHeight="+height+"&url="+Uri.encode(mImageUrl);
	}

}
