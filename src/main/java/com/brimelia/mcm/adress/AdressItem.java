/*
 * Item reads the id and name, and every other field comes from optString, which gives "" for a
 * missing key. writeObject and readObject write Item's fields and then every string in one fixed
 * order. getRoundGap formats the stored distance for display.
 */
package com.brimelia.mcm.adress;

import com.brimelia.mcm.Item;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONObject;

/**
 * A shop's address, with its distance (gap, in km) from the position it was searched around.
 */
public class AdressItem extends Item implements Serializable {
	/**
	 * Streams written with another value are refused with InvalidClassException.
	 */
	private static final long serialVersionUID = 3L;

	private String mAdr = "";
	private String mPostCode = "";
	private String mCity = "";
	private String mPhone = "";
	private String mImageUrl = "";
	private String mLat = "";
	private String mLon = "";
	private String mDescription = "";
	private String mUrl = "";
	private String mGap = "";

	public AdressItem(JSONObject jsonMessage) {
		super(jsonMessage);
		mAdr = jsonMessage.optString("adr");
		mPostCode = jsonMessage.optString("post_code");
		mCity = jsonMessage.optString("city");
		mPhone = jsonMessage.optString("phone");
		mImageUrl = jsonMessage.optString("photo");
		mLat = jsonMessage.optString("lat");
		mLon = jsonMessage.optString("lon");
		mDescription = jsonMessage.optString("description");
		mUrl = jsonMessage.optString("url");
		mGap = jsonMessage.optString("gap");
	}

	/**
	 * Writes no default fields, so this order is the whole format and readObject must match it.
	 * Item is not Serializable, so its fields go here and its no-arg constructor is called when
	 * reading. writeUTF throws on a string over 65535 encoded bytes.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeLong(mId);
		out.writeUTF(mName);
		out.writeUTF(mAdr);
		out.writeUTF(mPostCode);
		out.writeUTF(mCity);
		out.writeUTF(mPhone);
		out.writeUTF(mImageUrl);
		out.writeUTF(mLat);
		out.writeUTF(mLon);
		out.writeUTF(mDescription);
		out.writeUTF(mUrl);
		out.writeUTF(mGap);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		mId = in.readLong();
		mName = in.readUTF();
		mAdr = in.readUTF();
		mPostCode = in.readUTF();
		mCity = in.readUTF();
		mPhone = in.readUTF();
		mImageUrl = in.readUTF();
		mLat = in.readUTF();
		mLon = in.readUTF();
		mDescription = in.readUTF();
		mUrl = in.readUTF();
		mGap = in.readUTF();
	}

	public String getAdr() {
		return mAdr;
	}

	public String getPostCode() {
		return mPostCode;
	}

	public String getCity() {
		return mCity;
	}

	public String getPhone() {
		return mPhone;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public String getLat() {
		return mLat;
	}

	public String getLon() {
		return mLon;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getGap() {
		return mGap;
	}

	/**
	 * The distance to one decimal, or "" when it is unknown.
	 */
	public String getRoundGap() {
		try {
			// For example, "3.456" becomes 34.56, rounds to 35 and gives "3.5"; "2" gives "2.0";
			// "" or "n/a" throws and gives "".
			return String.valueOf(Math.round(Double.parseDouble(mGap) * 10) / 10.0);
		} catch (NumberFormatException e) {
			return "";
		}
	}
}
