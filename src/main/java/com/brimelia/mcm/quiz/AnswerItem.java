/*
 * Holds one quiz answer built from JSON: on top of what Item reads, it adds an optional family
 * string and min/max integers, where absent keys leave null or 0, and a JSON error is printed
 * without failing construction.
 */
package com.brimelia.mcm.quiz;

import com.brimelia.mcm.Item;

import org.json.JSONException;
import org.json.JSONObject;

public class AnswerItem extends Item
{
	private String mFamily;
	private int mMin, mMax;
	public AnswerItem(JSONObject jsonMessage)
	{
		super(jsonMessage);
		try
		{
			if(jsonMessage.has("family"))
				mFamily = jsonMessage.getString("family");
			if(jsonMessage.has("min"))
				mMin = jsonMessage.getInt("min");
			if(jsonMessage.has("max"))
				mMax = jsonMessage.getInt("max");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public String getFamily()
	{
		return mFamily;
	}
	
	public int getMin()
	{
		return mMin;
	}
	
	public int getMax()
	{
		return mMax;
	}
}
