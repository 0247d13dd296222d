/*
 * Runs a quiz. It fetches the quiz JSON on a background thread, posts the result back through
 * MCM.mHandler, then shows one question at a time in a ViewFlipper that alternates between two
 * reused pages. In a "qcm" quiz each answer counts toward a correct total; in any other quiz it
 * tallies its family name. After the last question, a result page is chosen by score range or by
 * the most chosen family. The slide-in animation's start callback drives setView, so every page
 * change goes through showNext with slideLeftIn set.
 */
package com.brimelia.mcm.quiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.brimelia.mcm.Constant;
import com.brimelia.mcm.MCM;
import com.brimelia.mcm.R;
import com.brimelia.mcm.TabView;
import com.brimelia.util.UITools;
import com.brimelia.util.data.Datas;
import com.brimelia.util.data.loader.JSONObjectLoader;
import com.brimelia.util.image.LoaderCache;
import com.brimelia.util.image.LoaderView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class QuestionActivity extends Activity
{
	public static final String QUIZ_ID = "quizid";

	private ViewFlipper vf;
	private QuestionItem[] questionItems;
	private QuizItem quizItem ;
	/**
	 * Counts of chosen answers per lower-cased family name, used only by non-qcm quizzes; it is
	 * created once the quiz has loaded.
	 */
	private HashMap<String, Integer> family;
	private LayoutInflater inflater;
	private Animation slideLeftIn, slideLeftOut;
	/**
	 * Index of the question being written into the incoming page; when it equals
	 * questionItems.length, that page becomes the result page.
	 */
	private int idxItem = 0;
	/**
	 * Correct answers so far in a qcm quiz, compared against each result's min/max range.
	 */
	private int qcmNbGoodItem = 0;
	/**
	 * Only two pages exist, and content is rewritten into whichever one the flipper is about to
	 * show, so the flipper cycles 0, 1, 0, 1.
	 */
	private ScrollView question_views[];
	private LinearLayout popupLL;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		inflater = LayoutInflater.from(this);

		TabView.initTabView(this, R.layout.quiz_question_flipper);
		popupLL = (LinearLayout) inflater.inflate(R.layout.quiz_popup, null, false);
				
		vf = (ViewFlipper) findViewById(R.id.question_flipper);

		slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		slideLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
		
		question_views = new ScrollView[2];
		question_views[0] = (ScrollView) inflater.inflate(R.layout.quiz_question, vf, false);
		question_views[1] = (ScrollView) inflater.inflate(R.layout.quiz_question, vf, false);
		
		question_views[0].setVerticalScrollBarEnabled(false);
		question_views[1].setVerticalScrollBarEnabled(false);

		// By the time the in-animation starts, showNext has already moved getDisplayedChild to the
		// incoming page, which is the page setView fills.
		slideLeftIn.setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationEnd(Animation arg0)
			{
			}

			public void onAnimationRepeat(Animation arg0)
			{
			}

			public void onAnimationStart(Animation arg0)
			{
				/*Fill the incoming view with the next question*/
				setView();
			}
		});


		// A missing extra sends quiz id 0.
		getQuiz(getIntent().getLongExtra(QUIZ_ID, 0));
	}
	
	
	/**
	 * Success and any exception both post back through MCM.mHandler, so updateResultsInUi touches
	 * views on the handler's thread; a failure arrives as null.
	 */
	private void getQuiz(final Long quizId)
	{
		TabView.mProgressBar.setVisibility(View.VISIBLE);
		final JSONObjectLoader jol = new JSONObjectLoader();

		new Thread()
		{
			public void run()
			{
				
				try
				{
					final JSONObject json = Datas.loadFromUrl("http://cat.service.example/test/get_test?id=" + String.valueOf(quizId) + "&format=json", jol);
					MCM.mHandler.post(new Runnable()
					{
						public void run()
						{
							updateResultsInUi(json);
						}
					});
				} 
				catch (Exception e)
				{
					e.printStackTrace();
					MCM.mHandler.post(new Runnable()
					{
						public void run()
						{
							updateResultsInUi(null);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Covers the current page's answers area with a message, then after timeDisplay milliseconds
	 * dismisses it and flips to the next page, which triggers setView through slideLeftIn. Only
	 * qcm answers use it: 1000 ms for a correct answer, 2000 ms for a wrong one.
	 */
	private void showPopup(String card, int timeDisplay)
	{	
		LinearLayout answersView = (LinearLayout) vf.getCurrentView().findViewById(R.id.question_answers);
		TextView qcmTv = (TextView) popupLL.findViewById(R.id.quiz_popup_text);
		qcmTv.setText(card);
		// The popup has the same size as the shown page's answers area and is shown below its
		// question title.
		final PopupWindow pw = new PopupWindow(popupLL, answersView.getWidth(), answersView.getHeight(), true);

		pw.showAsDropDown(vf.getCurrentView().findViewById(R.id.question_title));
		pw.setOutsideTouchable(false);
		pw.setAnimationStyle(android.R.style.Animation_Dialog);
		
		MCM.mHandler.postDelayed(new Runnable()
		{
			public void run()
			{
				pw.dismiss();					
				vf.setInAnimation(slideLeftIn);
				vf.setOutAnimation(slideLeftOut);
				vf.showNext();	
			}
		}, timeDisplay);
	}

	private void updateResultsInUi(JSONObject json)
	{
		TabView.mProgressBar.setVisibility(View.INVISIBLE);
		
		// A failed load shows a dialog whose OK button finishes the activity.
		if(json == null)
		{
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		    alertDialog.setTitle("Désolé"); 
		    alertDialog.setMessage("Ce quiz n'est pas disponible") ; 
		    alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
		    {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					QuestionActivity.this.finish();
				}
			}) ; 
		    alertDialog.show();
		}
		else
		{
			quizItem= new QuizItem(json);
			questionItems = quizItem.getQuestions();
			// getMaxAnswers only sets the map's initial capacity.
			family = new HashMap<String, Integer>(quizItem.getMaxAnswers());
			
			TabView.sendStatItem(Constant.STAT_QUIZ_DETAIL, quizItem);
			setView();
		}
	}
	
	/**
	 * The first call, when the flipper has no pages yet, adds up to two pages (fewer when there
	 * are under two questions) and fills page 0 with question 0. Each later call advances idxItem
	 * and fills the displayed page. With 3 questions, idxItem goes 1, 2, then 3, which equals the
	 * length and gives the result page; any call past that does nothing.
	 */
	private void setView()
	{
		if(vf.getChildCount() == 0)
		{
			int nbView = 2;
			if(questionItems.length < 2)
			{
				nbView = questionItems.length;
			}
			
			for(int v = 0; v < nbView; v++)
			{
				vf.addView(question_views[v]);
			}
			
			setContent(0, 0);
		}
		else
		{
			idxItem++;
			if(idxItem >= 0 && idxItem <= questionItems.length)
			{
				setContent(idxItem, vf.getDisplayedChild());
			}
		}
	}
	
	/**
	 * Rewrites one of the two reused pages. The answers area is cleared first because the page may
	 * still hold the content from two questions back.
	 */
	private void setContent(int indexQuestion, int indexView)
	{
		ImageView iv = (ImageView) question_views[indexView].findViewById(R.id.question_img);
        // Every page shows the quiz's own image, fetched asynchronously.
        new GetBitmapTask(iv).execute(quizItem.getImageUrl());
        
        LinearLayout answerLayout = (LinearLayout) question_views[indexView].findViewById(R.id.question_answers);
        answerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		answerLayout.removeAllViews();
		
		TextView tv = (TextView) question_views[indexView].findViewById(R.id.question_theme);
        tv.setText(quizItem.getName());
        
        TextView titleView = (TextView) question_views[indexView].findViewById(R.id.question_title);
        
        LinearLayout linearShareRetry = (LinearLayout) question_views[indexView].findViewById(R.id.question_share_retry);
        // Hidden for question pages and made visible again only on the result page.
        linearShareRetry.setVisibility(View.GONE);
        
		if(indexQuestion == questionItems.length)
		{
			titleView.setText("Résultat");
			
			linearShareRetry.setVisibility(View.VISIBLE);
			
			Button buttonShared = (Button) linearShareRetry.findViewById(R.id.button_quiz_share);
			if(buttonShared != null)
			{
				buttonShared.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						TabView.shareItem(QuestionActivity.this, quizItem.getName(), quizItem.getDescription(), quizItem.getUrl(), quizItem.getImageUrl());
					}
				});
			}
			
			Button buttonRetry = (Button) linearShareRetry .findViewById(R.id.button_quiz_retry);
			buttonRetry.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
			        QuestionActivity.this.finish();
				}
			});
			
			TextView labelView = (TextView) question_views[indexView].findViewById(R.id.question_label);
			labelView.setVisibility(View.INVISIBLE);
			
			AnswerItem[] answersQuiz = quizItem.getAnswers();
			// Stays 0, the first result, when no range or family matches.
			int index = 0;
			
			// Picks the first result whose inclusive min..max range holds the correct count; for
			// example, 3 correct with ranges [0-2] and [3-5] picks index 1.
			if (quizItem.getFamily().equals("qcm"))
			{
				for (int i = 0 ; i < answersQuiz.length; i++)
				{
					if (qcmNbGoodItem >= answersQuiz[i].getMin() && qcmNbGoodItem <= answersQuiz[i].getMax())
					{
						index = i;
						break;
					}
				}
			}
			else
			{
				// Non-qcm quizzes pick the first result whose lower-cased family equals the most
				// chosen family.
				String familyAnswer = getTopFamily();
				
				for (int i = 0 ; i < answersQuiz.length; i++)
				{
					if (answersQuiz[i].getFamily().toLowerCase().equals(familyAnswer))
					{
						index = i;
						break;
					}
				}
			}
				// The chosen result text goes into the answers area as a new TextView, while the
				// page title keeps "Résultat".
				titleView = new TextView(this);
				titleView.setText(Html.fromHtml(getDecodeText(answersQuiz[index].getName())));
				titleView.setTextColor(Color.BLACK);
				titleView.setPadding(10, 10, 10, 10);
				
				answerLayout.addView(titleView);
			
		}
		else
		{
			final QuestionItem qi = questionItems[indexQuestion];
			
			final AnswerItem[] answers = qi.getAnswers();
			// Numbering shown to the user starts at 1, so indexQuestion 0 of 5 reads "Question
			// 1/5".
			titleView.setText("Question " + (indexQuestion + 1) + "/" + questionItems.length);
			TextView labelView = (TextView) question_views[indexView].findViewById(R.id.question_label);
			labelView.setText(qi.getLabel());
			
			for(int answerIdx = 0; answerIdx < answers.length; answerIdx++)
			{
				final String fam = answers[answerIdx].getFamily();
				final int answerIdxFinal = answerIdx;
				
				TextView answerView = new TextView(this);
				
				answerView.setText(Html.fromHtml(getDecodeText(answers[answerIdx].getName())));
				answerView.setTextColor(Color.BLACK);
				answerView.setPadding(10, 10, 10, 10);
				
				// Tints the answer while it is pressed; returning false leaves the event
				// unconsumed so the click listener still fires.
				answerView.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						if (event.getAction() == MotionEvent.ACTION_DOWN)
						{
							v.setBackgroundColor(Color.rgb(122, 79, 125));
						}
						else if (event.getAction() == MotionEvent.ACTION_MOVE)
						{
							// Ne fait rien
						}
						else
						{
							v.setBackgroundColor(0);
						}
						return false;
					}
				});
				
				answerView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// In a qcm quiz, the answer whose family is "1" is the correct one, and
						// the popup advances the flipper after its delay.
						if (quizItem.getFamily().equals("qcm"))
						{
							if (answers[answerIdxFinal].getFamily().equals("1"))
							{
								qcmNbGoodItem++;							
								showPopup("Bonne réponse !", 1000);
							}
							else
							{
								// Stays empty if no answer in this question has family "1".
								String goodAnswer = "";
								for (int i=0 ; i < answers.length; i++)
								{
									if (answers[i].getFamily().equals("1"))
									{
										goodAnswer = answers[i].getName();
										break;
									}
								}
								
								showPopup("La bonne réponse était \"" + goodAnswer + "\"", 2000);
							}
						}
						else
						{
							// Non-qcm answers are tallied and the flipper advances right away,
							// with no popup.
							saveAnswer(fam);
							vf.setInAnimation(slideLeftIn);
							vf.setOutAnimation(slideLeftOut);
							vf.showNext();						
						}
				   }
				});
				answerLayout.addView(answerView);
				
				// Separators go only between answers, never after the last one.
				if(answerIdx < answers.length - 1)
				{
					ImageView separator = new ImageView(this);
					separator.setImageResource(R.drawable.quiz_separator);
					separator.setScaleType(ImageView.ScaleType.FIT_XY);
					
					answerLayout.addView(separator);
				}
			}
		}
	}

	/**
	 * Keys are lower-cased, so families that differ only in case are counted together; the result
	 * lookup lower-cases in the same way.
	 */
	private void saveAnswer(String fam)
	{
		Integer nbOccurs = family.get(fam.toLowerCase());
		if (nbOccurs == null)
			nbOccurs = 1;
		else
			nbOccurs += 1;
		
		family.put(fam.toLowerCase(), nbOccurs);		
	}
	
	/**
	 * Returns the family with the highest count. Because the comparison is strict, a tie keeps
	 * whichever key the HashMap yields first, and an empty map gives "". For example, {a=2, b=3}
	 * returns "b".
	 */
	private String getTopFamily()
	{
		String familyStr = "";
		int val = 0;
		Iterator<String> it = family.keySet().iterator();
		while (it.hasNext())
		{
			String familyName = it.next();
			
			if (val < family.get(familyName))
			{
				val = family.get(familyName);
				familyStr = familyName;
			}
		}
		
		return familyStr;
		
	}

	/**
	 * Replaces the markers 074 and 076 with angle brackets. It then strips a tags, turns img tags
	 * and closing p tags into line breaks, and drops opening p tags before Html.fromHtml renders
	 * the text.
	 */
	public String getDecodeText(String str)
	{
		return str.replace("074", "<").replace("076", ">").replaceAll("\\<\\/?a.*?\\>", "").replaceAll("\\<\\/?img.*?\\>", "<br/>").replaceAll("\\<p.*?\\>", "").replaceAll("\\<\\/p.*?\\>", "<br/>");
	}
	
	/**
	 * Loads the quiz image through the image proxy
     */
	class GetBitmapTask extends AsyncTask<String, Void, Bitmap> 
	{
		private ImageView mIv;
		
		public GetBitmapTask(ImageView iv)
		{
			mIv = iv;
		}
		
	    @Override
	    protected Bitmap doInBackground(String... params) 
	    {
	    	// The proxy is asked for an image bounded by a square whose side
	    	// UITools.getPixelDensity derives from 128.
	    	int square = UITools.getPixelDensity(getApplicationContext(), 128);
	    	String proxyImgUrl = null;
			try
			{
				proxyImgUrl = "http://www.service.example/services/image/image.php?maxHeight="+square+"&maxWidth="+square+"&mode=portrait&url=" + URLEncoder.encode(params[0], "UTF-8");
			} 
			catch (UnsupportedEncodingException e1)
			{
				e1.printStackTrace();
			}
			Log.i("TEST", "getBitmap url: "+proxyImgUrl);
	        LoaderCache loaderCache = LoaderView.getLoaderCache(getApplicationContext());
	        return loaderCache.getBitmapFromUrl(proxyImgUrl);
	    }

	    @Override
	    protected void onPostExecute(Bitmap result) 
	    {
	    	// A null bitmap falls back to MCM.loadingBg.
	    	mIv.setImageBitmap(result == null ? MCM.loadingBg: result);
	    }
	}
}
