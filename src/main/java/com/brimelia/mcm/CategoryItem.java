/*
 * Holds one catalogue category parsed from JSON, adding a subtitle and an image URL to the id and
 * name kept by Item. Its custom serialization writes and reads exactly those four values, in the
 * same order. The image URL can be rewritten into a resize request to the image proxy.
 */
package com.brimelia.mcm;

import android.net.Uri;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryItem extends Item implements Serializable {
	public static final int IMAGE_WIDTH = 48;
	public static final int IMAGE_HEIGHT = 48;
	private static final long serialVersionUID = 4L;
	
	private String mSubtitle = "";
	private String mImageUrl = "";

	public CategoryItem(JSONObject jsonMessage) {
		  super(jsonMessage);
		  try {
			  // Missing keys leave the empty-string defaults. A JSONException is printed and keeps
			  // whatever was set before it.
			  if (jsonMessage.has("subtitle"))
				  mSubtitle = jsonMessage.getString("subtitle");
			  if (jsonMessage.has("photo"))
				  mImageUrl = jsonMessage.getString("photo");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Field order here must match readObject exactly, because the stream carries no names.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeLong(mId);
		out.writeUTF(mName);
		out.writeUTF(mSubtitle);
		out.writeUTF(mImageUrl);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		mId = in.readLong();
		mName = in.readUTF();
		mSubtitle = in.readUTF();
		mImageUrl = in.readUTF();
	}
	
	public String getSubtitle() {
		return mSubtitle;
	}

	public String getImageUrl() {
		return mImageUrl;
	}
    
	public String getProxyImageUrl() {
		return getProxyImageUrl(IMAGE_WIDTH, IMAGE_HEIGHT);
	}
	
	/**
	 * With the default 48x48 this gives URL_PROXY_IMG + "?&maxWidth=48&maxHeight=48&url=" followed
	 * by the URI-encoded image URL.
	 */
	public String getProxyImageUrl(int width, int height) {
		return (mImageUrl==null?null:(Constant.URL_PROXY_IMG + "?&maxWidth=" + width + "&maxHeight=" + height + "&url=" + Uri.encode(mImageUrl)));
	}
}
