/*
 * Holds one quiz question built from JSON: an optional label and solution plus an array of
 * AnswerItem parsed from the "answers" array. mAnswers starts as an empty array, so getAnswers
 * never returns null.
 */
package com.brimelia.mcm.quiz;

import com.brimelia.mcm.Item;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionItem extends Item
{
	private String mLabel, mSolution;
	private AnswerItem[] mAnswers = new AnswerItem[0];
	
	public QuestionItem(JSONObject jsonMessage)
	{
		super(jsonMessage);
		try
		{
			if(jsonMessage.has("label"))
				mLabel = jsonMessage.getString("label");
			if(jsonMessage.has("solution"))
				mSolution = jsonMessage.getString("solution");
			if(jsonMessage.has("answers"))
			{
				JSONArray jsonArray = jsonMessage.getJSONArray("answers");
				// An absent or empty answers array leaves mAnswers empty, so getNbAnswers gives 0.
				if(jsonArray.length() > 0)
				{
					mAnswers = new AnswerItem[jsonArray.length()];
					for(int answer=0; answer<mAnswers.length; answer++)
					{
						try
						{
							// An element that fails to parse leaves a null at its index, so the
							// array keeps its full length.
							mAnswers[answer] = new AnswerItem(jsonArray.getJSONObject(answer));
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public String getLabel()
	{
		return mLabel;
	}
	
	public String getSolution()
	{
		return mSolution;
	}
	
	public AnswerItem[] getAnswers()
	{
		return mAnswers;
	}

	public int getNbAnswers()
	{
		return mAnswers.length;
	}
}
