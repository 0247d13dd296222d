/*
 * Shows a list of items one at a time in a ViewFlipper that holds at most three inflated copies of
 * the viewId layout, and recycles those copies as the user moves. A horizontal fling starts a
 * slide animation with showNext or showPrevious. The fling is caught by one GestureDetector, which
 * is fed from each page's ScrollView and from the activity itself. When the slide-in animation
 * ends, setView moves idxItem by one and refills the page on the far side of the new one. viewId
 * must be set before onCreate runs, and items must be filled before setView(0) is called; content,
 * sharing and favourites come from the hook methods at the end.
 */
package com.brimelia.mcm;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import java.util.ArrayList;

public class FlipperActivity extends Activity {

	
	
	/**
	 * The three recycled pages, indexed like the flipper's children; setView maps item positions
	 * onto them in a cycle of three.
	 */
	public View flipper_views[];
	public ViewFlipper vf;
	/**
	 * Item models, filled by a subclass; idxItem is the position in this list of the page being
	 * shown.
	 */
	public ArrayList<Object> items;
	public int idxItem=0;
	public int viewId;
	public Button buttonShared;
	public Animation slideLeftIn;
	public Animation slideLeftOut;
	public Animation slideRightIn;
	public Animation slideRightOut;

	/**
	 * True from the start of a slide-in animation until setView runs at its end; onFling ignores
	 * gestures meanwhile.
	 */
	private boolean sliding = false;
	private GestureDetector mGestureDetector;

	/**
	 * Only onFling acts; every callback returns false.
	 */
	private GestureDetector.OnGestureListener mScrollHandler=new GestureDetector.OnGestureListener()  {
		public boolean onDown(MotionEvent arg0) {
			return false;
		}

		// A horizontal fling faster than 500 px/s moves one item. Rightwards goes to the previous
		// item and leftwards to the next, never past either end. While a slide animation is
		// running (sliding), flings are ignored, so idxItem cannot fall behind the flipper.
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {


			try{
				if(!sliding){
					if (velocityX > 500) {
						if(idxItem>0){
							vf.setInAnimation(slideRightIn);
							vf.setOutAnimation(slideRightOut);
							vf.showPrevious();
						}

					}else if (velocityX < -500) {
						// items.size()-1 is the last position, so with a single item neither
						// branch moves.
						if(idxItem<items.size()-1){
							vf.setInAnimation(slideLeftIn);
							vf.setOutAnimation(slideLeftOut);
							vf.showNext();
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return false;
		}

		public void onLongPress(MotionEvent arg0) {
		}

		public boolean onScroll(MotionEvent arg0, MotionEvent arg1,
				float arg2, float arg3) {
			return false;
		}

		public void onShowPress(MotionEvent arg0) {
		}

		public boolean onSingleTapUp(MotionEvent arg0) {
			return false;
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = LayoutInflater.from(this);

		TabView.initTabView(this,R.layout.tab_flipper);  

		buttonShared=(Button)findViewById(R.id.button_share);

		buttonShared.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				shareContent();
			}
		});

		vf = (ViewFlipper)findViewById(R.id.flipper);

		// load the animation
		slideLeftIn = AnimationUtils.loadAnimation(this,R.anim.slide_left_in);
		slideLeftOut = AnimationUtils.loadAnimation(this,R.anim.slide_left_out);
		slideRightIn = AnimationUtils.loadAnimation(this,R.anim.slide_right_in);
		slideRightOut = AnimationUtils.loadAnimation(this,R.anim.slide_right_out);
		// Three pages suffice: the shown one plus one on each side. Each is inflated with vf as
		// parent for layout parameters but not attached, because setView attaches them.
		flipper_views = new View[3];
		flipper_views[0] = inflater.inflate(viewId, vf, false);
		flipper_views[1] = inflater.inflate(viewId, vf, false);
		flipper_views[2] = inflater.inflate(viewId, vf, false);
		mGestureDetector = new GestureDetector(mScrollHandler);

		for(int i =0;i<3;i++){
			// Each page layout must contain a ScrollView with id scroll; forwarding its touches
			// lets a fling over scrolling content still change pages, and the detector's result
			// becomes the touch result.
			ScrollView sv =((ScrollView)flipper_views[i].findViewById(R.id.scroll));
			sv.setVerticalScrollBarEnabled(false);

			sv.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return mGestureDetector.onTouchEvent(event);
				}
			});
		}


		// idxItem only changes when a slide-in animation ends. Starting either animation sets
		// sliding, and setView clears it.
		slideLeftIn.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				// A leftward slide brings in the next item, hence +1.
				setView(1);
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationStart(Animation animation) {
				sliding=true;
			}});


		slideRightIn.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				// A rightward slide brings in the previous item, hence -1.
				setView(-1);

			}
			public void onAnimationRepeat(Animation animation) {

			}
			public void onAnimationStart(Animation animation) {
				sliding=true;
			}});


		// Empty until a subclass fills it; setView must not run before then, since it always reads
		// items.get(idxItem).
		items = new ArrayList<Object>();

	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// Flings outside the ScrollViews reach the detector here; the event is still passed on to
		// default handling.
		mGestureDetector.onTouchEvent(me);
		return super.onTouchEvent(me);
	}


	/**
	 * direction is 0 for the first display and +1 or -1 after a finished slide.
	 */
	public void setView(int direction){

		int nbView=3;
		sliding=false;
		// After showNext or showPrevious this is already the new page's index; on the first call
		// it is read before any page is attached.
		int idxToRecycle  = vf.getDisplayedChild();

		// First call: attaches one page per item up to three, e.g. two items attach pages 0 and 1,
		// then setContent fills from idxItem.
		if(vf.getChildCount()==0){ // Initialisation
			if(items.size()<3){
				nbView=items.size();
			}
			for(int v = 0;v<nbView;v++){
				vf.addView(flipper_views[v]);
			}
			setContent(idxItem,idxToRecycle);

		}else{
			// Moving forward refills the page after the shown one (2 wraps to 0) with idxItem+1;
			// moving back refills the one before (0 wraps to 2) with idxItem-1. Example: shown
			// page 2, idxItem goes from 3 to 4, so page 0 receives item 5. At the first or last
			// position nothing is refilled, as there is no neighbour on that side.
			idxItem=idxItem+direction;

			if(idxItem>0 && idxItem<items.size()-1){
				if(direction==1){			
					if(idxToRecycle==2)idxToRecycle=0;
					else idxToRecycle++;
					setNextContent(idxItem+1,idxToRecycle);
				}else {
					if(idxToRecycle==0)idxToRecycle=2;
					else idxToRecycle--;
					setNextContent(idxItem-1,idxToRecycle);
				}
			}
		}

		// Runs on every call, so idxItem must be a valid position; the favourite button is
		// re-bound each time so clicks act on the item now shown.
		final Object item = items.get(idxItem);
		final Button buttonFavorite = (Button)findViewById(R.id.button_favori);

		isFavoriteItem(buttonFavorite,item);

		buttonFavorite.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				manageFavorite(buttonFavorite,item);
			}
		});


	}


	/**
	 * Hooks overridden by subclasses; here they do nothing.
	 */
	public void setContent(final int currentProduct,final int currentView){


	}

	public void setNextContent(final int nextProduct,final int nextView){

	}

	public void shareContent(){

	}

	public void isFavoriteItem(Button b,Object obj){

	}

	public void manageFavorite(Button b,Object obj){

	}
}
