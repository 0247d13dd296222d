/*
 * Builds one quiz from a JSON object. The base Item reads the object first; then optional string
 * fields are read only when their keys exist. The question and answer arrays are parsed element by
 * element, and the largest answer count over the parsed questions is kept. getProxyImageUrl wraps
 * the image address in a resizing proxy URL, defaulting to 80 by 80.
 */
package com.brimelia.mcm.quiz;

import android.net.Uri;

import com.brimelia.mcm.Item;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizItem extends Item {

	public static final int	IMAGE_WIDTH			= 80;
	public static final int	IMAGE_HEIGHT		= 80;
	
	private String mDescription;
	private String mUrl;
	private String mImageUrl;
	private String mFamily;
	private QuestionItem[] mQuestions;
	private AnswerItem[] mAnswers;
	/**
	 * Stays 0 when there are no questions or none parse.
	 */
	private int mMaxAnswers = 0;
	
	public QuizItem( final JSONObject jsonMessage ) {
		super( jsonMessage );

		// If a present key has the wrong type, the exception skips every field after it, while the
		// fields already read are kept.
		try {
			
			if(jsonMessage.has( "description" )) {
				mDescription = jsonMessage.getString( "description" );
			}
			
			if(jsonMessage.has( "url" )) {
				mUrl = jsonMessage.getString( "url" );
			}
			
			if(jsonMessage.has( "img" )) {
				mImageUrl = jsonMessage.getString( "img" );
			}
			
			if(jsonMessage.has( "family" )) {
				mFamily = jsonMessage.getString( "family" );
			}
			
			if(jsonMessage.has( "questions" )) {
				JSONArray jsonArray = jsonMessage.getJSONArray( "questions" );
				// An empty array leaves mQuestions null, the same as a missing key.
				if(jsonArray.length() > 0) {
					
					mQuestions = new QuestionItem[jsonArray.length()];
					
					for(int i = 0; i < mQuestions.length; i++) {
						try {
							// A failed element leaves a null slot at its own index; unlike the
							// activity's list, nothing is compacted. With answer counts 2, 4 and 3
							// the maximum ends at 4.
							mQuestions[i] = new QuestionItem(jsonArray.getJSONObject( i ));
							if(mQuestions[i].getNbAnswers() > mMaxAnswers) {
								mMaxAnswers = mQuestions[i].getNbAnswers();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}	
				}
			}
			
			if(jsonMessage.has( "answers" )) {
				JSONArray jsonArray = jsonMessage.getJSONArray( "answers" );
				if(jsonArray.length() > 0) {
					
					mAnswers = new AnswerItem[jsonArray.length()];
					
					for(int i = 0; i < mAnswers.length; i++) {
						try {
							// As with questions, a failed element leaves a null slot.
							mAnswers[i] = new AnswerItem(jsonArray.getJSONObject( i ));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}	
				}
			}
			
		} catch ( final JSONException e ) {
			e.printStackTrace();
		}
	}
	
	public String getDescription() {
		return mDescription;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getFamily() {
		return mFamily;
	}
	
	public QuestionItem[] getQuestions() {
		return mQuestions;
	}
	
	public AnswerItem[] getAnswers() {
		return mAnswers;
	}

	public int getMaxAnswers() {
		return mMaxAnswers;
	}

	public String getImageUrl() {
		return mImageUrl;
	}
	
	public String getProxyImageUrl() {
		return getProxyImageUrl(IMAGE_WIDTH, IMAGE_HEIGHT);
	}
	
	/**
	 * Returns null when there is no image. With the defaults it gives
	 * "...maxWidth=80&maxHeight=80&url=" followed by mImageUrl, encoded so that its own '&' and
	 * '?' stay inside the url parameter.
	 */
	public String getProxyImageUrl(final int w, final int h) {
		if(mImageUrl == null)
			return null;
		
		return "http://www.imageproxy.example/services/image/image.php?&maxWidth="+w+"&maxHeight="+h+"&url=" + Uri.encode(mImageUrl);
	}
}
