/*
 * A RelativeLayout that slides a main application panel sideways to reveal a menu panel beneath
 * it, with a tint overlay on top. Open or closed is never stored; it is read from the main panel's
 * left margin, which is written by FlyAnimation frames, by finger drags in onTouchEvent and by the
 * snap on release. switchMenu runs one animation at a time, guarded by mAnimInProgress, and
 * reports the end through a one-shot FlyListener and then the OpenCloseListener. setViews must run
 * before switchMenu, isOpen or any touch handling, because it resolves the child views and layout
 * params those use.
 */
package com.brimelia.util.verticalmenu;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.brimelia.util.R;

public class VerticalMenuView extends RelativeLayout {
    public static final String LOG_TAG = VerticalMenuView.class.getSimpleName();
    /**
     * Static, so it is shared by every instance, and it is only read in the constructor. A new
     * size therefore affects views built afterwards, not the current mMenuSize. The initial 100 is
     * used as pixels.
     */
    public static int mDefaultMenuSize = 100;
    // This is the staring layout cap in DP.
    private static final int MENU_START_MARGIN = 0;
    /**
     * These touch states are only computed locally inside ACTION_MOVE of onInterceptTouchEvent.
     */
    private static final int TOUCH_STATE_VERTICAL_SCROLLING = -1;
    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_HORIZONTAL_SCROLLING = 1;
    // width of the left edge zone in which a touch can grab the panel
    private static final int LIMIT_NB_PIXEL = 24;

    private LinearLayout mMenuView, mMainView;
    private View mTintView;
    /**
     * Pixels the main panel shifts right when open; also the release threshold used in
     * onTouchEvent.
     */
    private float mMenuSize;

    // Animation-specific variables.
    private FlyAnimation mOpenAnim, mCloseAnim;
    private Animation mAlphaAnim;
    /**
     * Set just after an animation starts and cleared in its end callback; while true, switchMenu
     * ignores calls.
     */
    private boolean mAnimInProgress = false;
    /**
     * Set from outside just before switchMenu(null). The next ACTION_UP that reaches onTouchEvent
     * clears it and toggles the menu again instead of snapping the panel.
     */
    public boolean mFromButton = false;

    private int mAnimDuration;
    private boolean mFade;
    /**
     * Cached in setViews from mMainView. FlyAnimation fetches the params from the same view, so
     * animation frames and drags write the same margins.
     */
    private RelativeLayout.LayoutParams mMainLayoutParams;
    /**
     * X is reset whenever a move passes the slop, so the next move is measured from there; Y keeps
     * the ACTION_DOWN value.
     */
    private float mLastMotionX, mLastMotionY;
    /**
     * Decided on ACTION_DOWN: true if the menu is open or the touch began inside the left edge
     * zone.
     */
    private boolean mPanelCanBeMoved = false;
	private int mTouchSlop;

    public VerticalMenuView(Context context) {
        this(context, null);
    }

    public VerticalMenuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is true, so the inflated panels become children of this view and
        // findViewById in setViews can reach them.
        inflater.inflate(R.layout.menu_app_view, this, true);

        mMenuSize = mDefaultMenuSize;

        mAnimDuration = 600;
        mFade = true;
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mTouchSlop = configuration.getScaledTouchSlop();
    }

    //Sets the default menu size in PX
    public void setDefaultMenuSize(int size) {
        // Converts dp to px into the static default, e.g. 200 dp at density 1.5 gives (int)(300.5)
        // = 300 px.
        this.mDefaultMenuSize = getPixelDensity(size);
    }

    public void setMenuSize(int size) {
        // Example: 120 dp at density 2.0 gives (int)(240.5) = 240 px, which becomes the open
        // margin.
        this.mMenuSize = getPixelDensity(size);
    }

    private OpenCloseListener mOpenCloseListener;

    /**
     * Attaches the {@link OpenCloseListener} to the menu.
     * @param Listener
     */
    public void setOpenCloseListener(OpenCloseListener Listener) {
        mOpenCloseListener = Listener;
    }

    /**
     * When layoutApp is -1, neither the application layout nor the list is added; the three views
     * and the params are still resolved.
     */
    public void setViews(int layoutApp, ListView lv) {
        mMainView = (LinearLayout) findViewById(R.id.appView);
        mMenuView = (LinearLayout) findViewById(R.id.menuView);
        mTintView = findViewById(R.id.tintView);

        mMainLayoutParams = (RelativeLayout.LayoutParams) mMainView.getLayoutParams();

        // Prepares ths tint view.
        mTintView.setVisibility(View.GONE);

        //Add application specific view in view container
        if (layoutApp != -1) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            inflater.inflate(layoutApp, mMainView);
            mMenuView.addView(lv);
        }
    }

    /**
     * Returns the menu size, so add padding to whatever you want to fill that
     * much empty space across the screen.
     * @return
     */
    public int getMenuSize() {
        // Truncates any fraction of the stored float size.
        return (int) mMenuSize;
    }

    /**
     * Checks if the menu drawer is open.
     * @return true if menu drawer is open, false otherwise.
     */
    public boolean isOpen() {
        // A positive left margin means open, so a panel released and snapped to margin 0 counts as
        // closed.
        return mMainLayoutParams.leftMargin > 0;
    }

    public boolean isAnimInProgress() {
        return mAnimInProgress;
    }

    /**
     * Changes how long the menu animation takes to complete.
     * @param duration of animation, in milliseconds.
     */
    public void setAnimationDuration(int duration) {
        mAnimDuration = duration;
    }

    /**
     * Changes whether or not the menu fades when opening/closing, default is
     * true (will fade).
     * @param fade whether or not to fade the menu.
     */
    public void setFadeOnMenuToggle(boolean fade) {
        mFade = fade;
    }

    /**
     * Changes whether or not to include the drop shadow
     */
    public void setIncludeDropshadow(boolean include) {
        if (include) {
            this.findViewById(R.id.dropshadow).setVisibility(View.VISIBLE);
        } else {
            this.findViewById(R.id.dropshadow).setVisibility(View.GONE);
        }
    }

    /**
     * A call made while an animation runs does nothing, and its flyListener is never called.
     */
    public void switchMenu(final FlyListener flyListener) {
        if (mAnimInProgress == false) {
            if (!isOpen()) {
                // Start opening the menu.
                mTintView.setVisibility(View.VISIBLE);
                // MENU_START_MARGIN is 0, so startX is 0 at any density.
                int startX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MENU_START_MARGIN, this.getResources().getDisplayMetrics());
                int endX = 0;
                // The main panel goes from 0 to mMenuSize. The menu panel's start and end are both
                // 0, so it stays in place.
                mOpenAnim = new FlyAnimation(startX, mMenuSize, startX, endX, mAnimDuration);
                mOpenAnim.setFillAfter(true);
                mOpenAnim.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation Animation) {
                    }

                    public void onAnimationRepeat(Animation Animation) {
                    }

                    // The flag is cleared before the callbacks, so a listener may call switchMenu
                    // again. flyListener runs before onPanelOpen.
                    public void onAnimationEnd(Animation Animation) {
                        mAnimInProgress = false;
                        if (flyListener != null) {
                            flyListener.onAnimationEnd();
                        }
                        if (mOpenCloseListener != null) {
                            mOpenCloseListener.onPanelOpen();
                        }
                    }
                });

                if (mFade) {
                    // When opening, the tint fades from 0.8 to fully transparent but stays
                    // VISIBLE. fillAfter holds the final alpha.
                    mAlphaAnim = new AlphaAnimation(0.8f, 0f);
                    mAlphaAnim.setDuration(mAnimDuration);
                    mAlphaAnim.setFillAfter(true);
                    mTintView.startAnimation(mAlphaAnim);
                } else {
                    mTintView.setVisibility(View.GONE);
                }
                mMainView.startAnimation(mOpenAnim);
                mAnimInProgress = true;
            } else {
                // Start closing the menu.
                int prevEndX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MENU_START_MARGIN, this.getResources().getDisplayMetrics());
                int endX = 0;
                // The main panel goes back from mMenuSize to 0.
                mCloseAnim = new FlyAnimation(mMenuSize, prevEndX, endX, endX, mAnimDuration);
                mCloseAnim.setFillAfter(true);
                mCloseAnim.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation Animation) {
                    }

                    public void onAnimationRepeat(Animation Animation) {
                    }

                    public void onAnimationEnd(Animation Animation) {
                        mTintView.setVisibility(View.GONE);
                        mAnimInProgress = false;
                        if (flyListener != null) {
                            flyListener.onAnimationEnd();
                        }
                        if (mOpenCloseListener != null) {
                            mOpenCloseListener.onPanelClose();
                        }
                    }
                });

                if (mFade) {
                    // When closing, the tint darkens from 0 to 0.8 over 750 ms, whatever
                    // setAnimationDuration set. The end callback then hides it.
                    mAlphaAnim = new AlphaAnimation(0f, 0.8f);
                    mAlphaAnim.setDuration(750);
                    mAlphaAnim.setFillAfter(true);
                    mTintView.startAnimation(mAlphaAnim);
                } else {
                    mTintView.setVisibility(View.GONE);
                }
                mMainView.startAnimation(mCloseAnim);
                mAnimInProgress = true;
            }
        }
    }

    /**
     * Internal method to convert dp's to px's across different devices.
     * @param dp dimension to convert
     * @return int result of converted dp
     */
    private int getPixelDensity(int dp) {
        // Scales by the default display's density and rounds half up, e.g. 24 dp at density 2.0
        // gives (int)(48.5) = 48 px.
        Display d = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics m = new DisplayMetrics();
        d.getMetrics(m);
        return (int) (dp * m.density + 0.5f);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        boolean intercept = true;

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                mLastMotionY = ev.getY();
                mLastMotionX = ev.getX();
                // The gesture may move the panel if the menu is open, or if the touch starts
                // within the edge zone (48 px at density 2.0).
                intercept = (isOpen()==true ? true : (ev.getX()<getPixelDensity(LIMIT_NB_PIXEL) ) ? true : false); 
                mPanelCanBeMoved = intercept;

                break;
            }

            case MotionEvent.ACTION_MOVE:
                /**
                 * Locally do absolute value. mLastMotionY is set to the y value
                 * of the down event.
                 */
                int xDiff;

                int touchState = TOUCH_STATE_REST;

                // If both axes pass the slop, the later vertical check wins, so only mostly
                // horizontal moves count as horizontal.
                xDiff = (int) Math.abs(ev.getX() - mLastMotionX);
				if (xDiff > mTouchSlop) {
                    touchState = TOUCH_STATE_HORIZONTAL_SCROLLING;
                    mLastMotionX = ev.getX();
                }
                int yDiff = (int) Math.abs(ev.getY() - mLastMotionY);
                if (yDiff > mTouchSlop) {
                    touchState = TOUCH_STATE_VERTICAL_SCROLLING;
                }

                // if menu open and panel touch start outside the menu
                if (isOpen() && ev.getX() > mMenuSize) {
                    return intercept;
                }
                if (touchState == TOUCH_STATE_HORIZONTAL_SCROLLING && mPanelCanBeMoved == true) {
                    // The tint is shown as opaque black when a drag starts; onTouchEvent then
                    // lowers its alpha as the panel moves.
                    mTintView.setVisibility(View.VISIBLE);
                    mTintView.setBackgroundColor(Color.BLACK);
                    mTintView.requestLayout();

                    return intercept;
                } else {
                    break;
                }
        }
        return false;
    }

	@Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();

        final float x = event.getX();
        int alpha = 0;
        switch (action) {
            case MotionEvent.ACTION_UP:
                if (mFromButton) {
                    mFromButton = false;
                    this.switchMenu(null);
                } else {
                    // Snaps on release. Open needs a margin strictly above mMenuSize: with
                    // mMenuSize 300, a release at 320 is clamped to 300 and open, while a release
                    // at 250 closes. Either branch notifies the listener, even if the state did
                    // not change.
                    if (mMainLayoutParams.leftMargin > mMenuSize) {
                        mMainLayoutParams.leftMargin = (int) mMenuSize;
                        mMainLayoutParams.rightMargin = -mMainLayoutParams.leftMargin;
                        mMainView.requestLayout();

                        if (mOpenCloseListener != null) {
                            mOpenCloseListener.onPanelOpen();
                        }

                    } else {
                        mMainLayoutParams.leftMargin = 0;
                        mMainLayoutParams.rightMargin = 0;
                        mMainView.requestLayout();
                        mTintView.setVisibility(View.GONE);

                        if (mOpenCloseListener != null) {
                            mOpenCloseListener.onPanelClose();
                        }
                    }
                }

                break;
            case MotionEvent.ACTION_MOVE:
                if (mPanelCanBeMoved == true) {
                    // The panel's left edge follows the finger's x directly. The right margin
                    // mirrors it so the horizontal margins cancel out.
                    mMainLayoutParams.leftMargin = (int) x;
                    mMainLayoutParams.rightMargin = -mMainLayoutParams.leftMargin;
                    mMainView.requestLayout();
                    // The tint alpha falls as the panel moves: a margin of 55 gives alpha 200, and
                    // from 255 px on the tint is fully clear.
                    if (mMainLayoutParams.leftMargin > 255) {
                        alpha = 0;
                    } else {
                        alpha = 255 - mMainLayoutParams.leftMargin;
                    }

                    mTintView.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
                }
                break;
            default:
                break;

        }
        return true;
    }

    // Animation for fly menu
    private class FlyAnimation extends Animation {
        // Main view
        private float mainStartX;
        private float mainEndX;
        private RelativeLayout.LayoutParams mainLayoutParams;
        // Menu view
        private float menuStartX;
        private float menuEndX;
        private RelativeLayout.LayoutParams menuLayoutParams;

        public FlyAnimation(float mainStartX, float mainEndX, float menuStartX, float menuEndX, int duration) {
            setDuration(duration);
            this.mainEndX = mainEndX;
            this.mainStartX = mainStartX;

            // The layout params are captured when the animation is built, so mMainView and
            // mMenuView must already be set by setViews.
            this.mainLayoutParams = (RelativeLayout.LayoutParams) mMainView.getLayoutParams();

            this.menuStartX = menuStartX;
            this.menuEndX = menuEndX;

            this.menuLayoutParams = (RelativeLayout.LayoutParams) mMenuView.getLayoutParams();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            if (interpolatedTime <= 1.0f) {
                mainLayoutParams.leftMargin = (int) (mainStartX + (mainEndX - mainStartX) * (Math.pow(interpolatedTime - 1.0f, 5) + 1.0));
                menuLayoutParams.leftMargin = (int) (menuStartX + (menuEndX - menuStartX) * (Math.pow(interpolatedTime - 1.0f, 5) + 1.0));

                mainLayoutParams.rightMargin = -mainLayoutParams.leftMargin;

                mMainView.requestLayout();
                mMenuView.requestLayout();
            }
        }

    }
    /**
     * A listener that can be added to the menu drawer. To attach it to your
     * implementation, use {@link com.brimelia.util.verticalmenu.VerticalMenuView#setOpenCloseListener(OpenCloseListener)}
     *
     */
    public interface OpenCloseListener {
        /**
         * Called when the menu is opened.
         */
        public void onPanelOpen();

        /**
         * Called when the menu is fully closed.
         */
        public void onPanelClose();
    }

    /**
     * Called once when the animation started by switchMenu ends, before the OpenCloseListener
     * callback.
     */
    public interface FlyListener {
        public void onAnimationEnd();
    }
}
