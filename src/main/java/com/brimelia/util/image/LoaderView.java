package com.brimelia.util.image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.brimelia.util.R;
import com.brimelia.util.Tools;
import com.brimelia.util.UtilsAccessor;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Caricamento immagine asincrono
 */
@SuppressLint("HandlerLeak")
public class LoaderView extends FrameLayout {
	/**
	 * LOG TAG caricamento urls
	 */
	private static final String LOG_TAG = LoaderView.class.getSimpleName();

    /**
     * No image found
     */
    private static final SparseArray<Bitmap> BITMAP_NOT_FOUND = new SparseArray<Bitmap>();

    /**
     * MemoryCache
     */
    private static LoaderCache mLoaderCache = null;

    /**
     * ImageView
     */
    private ImageView mImage;

    /**
     * ProgressBar
     */
    private ProgressBar mSpinner;
    
    /**
     * Url da cui si sta scaricando
     */
    private String mDownloadingUrl = null;

    /**
     * Bitmap di immagine non trovata
     */
    private Bitmap mBitmapNotFound = null;

    /**
     * Impostare visibility gone in caso di immagine non trovata
     */
    private boolean mBitmapGone = false;

    /**
     * Impostare visibility invisible in caso di immagine non trovata
     */
    private boolean mBitmapInvisible = false;

    /**
     * Bitmap di immagine in caricamento
     */
    private Bitmap mBitmapLoading = null;

    /**
     * Dimensioni spinner di caricamento
     */
    private int mSpinnerSize = 0;

    /**
     * Layout per progress bar personalizzata
     */
    private int mProgressBarStyle = R.layout.progressbar;
    
    /**
	 * Listener per gestire l'impostazione immagine
	 */
	private ImageListener mImageListener = null;
    
    /**
     * Costruttore
     * @param context the Context
     */
    public LoaderView(Context context) {
        super(context);

        // isInEditMode is overridden to return false, so this check always passes and full
        // initialisation always runs.
        if (!isInEditMode()) {
            instantiate(context, null, null, null, null, null);
        }
    }

    /**
     * Costruttore
     * @param context the Context
     * @param progressBarStyle layout della progress bar
     */
    public LoaderView(Context context, int progressBarStyle) {
        super(context);

        if (!isInEditMode()) {
        	mProgressBarStyle = progressBarStyle;
            instantiate(context, null, null, null, null, null);
        }
    }

    /**
     * Costruttore, necessario per android
     * @param context the Context
     * @param attrs the AttributeSet
     */
    public LoaderView(Context context, AttributeSet attrs) {
        // Attributes are read with a null namespace, so they must be written without a prefix.
        // attrs must not be null.
        super(context, attrs);

        // spinnerSize
        mSpinnerSize = attrs.getAttributeIntValue(null, "spinnerSize", 0);

        // progressBarStyle
        String progressBarStyle = attrs.getAttributeValue(null, "progressBarStyle");
        // Only "large", in any case, selects the large layout. Other values keep the default.
        mProgressBarStyle = R.layout.progressbar;
        if (progressBarStyle != null && progressBarStyle.equalsIgnoreCase("large")) {
        	mProgressBarStyle = R.layout.progressbar_large; 
        }

        // create view
        instantiate(context, attrs.getAttributeValue(null,"image"),
                attrs.getAttributeValue(null, "imageLoading"),
                attrs.getAttributeValue(null, "imageNotFound"),
                attrs.getAttributeValue(null, "scaleType"),
                attrs.getAttributeValue(null, "gravity")
        );
    }

    /**
     * Costruttore
     * @param context the Context
     * @param image url image
     * @param imageLoading identifier resource image loading
     * @param imageNotFound identifier resource image not found
     * @param scaleType scaleType
     * @param gravity gravity
     */
    public LoaderView(Context context, String image, String imageLoading, String imageNotFound, String scaleType, String gravity) {
        super(context);
        instantiate(context, image, imageLoading, imageNotFound, scaleType, gravity);
    }

    /**
     * Pulire cache immagine in memoria
     */
    public static void clearCacheImage() {
    	if (null != mLoaderCache) {
    		// clear
    		mLoaderCache.clearAll();
			// Setting the cache to null makes the next getLoaderCache or getImageLoader call build
			// a new LoaderCache.
			mLoaderCache = null;
    	}
    	for (int i = 0; i < LoaderView.BITMAP_NOT_FOUND.size(); i++) {
    		Bitmap bmp = BITMAP_NOT_FOUND.get(i);
    		if (bmp != null) {
    			bmp.recycle();
    		}
		}
    	// The shared not-found bitmaps are recycled above. Views created afterwards decode them
    	// again.
    	BITMAP_NOT_FOUND.clear();
    }
    
    /**
     * Creare LoaderCache
     */
    public static LoaderCache getLoaderCache(Context context) {
        // One LoaderCache is shared by all LoaderViews and created on first use.
        if (LoaderView.mLoaderCache != null) {
            return LoaderView.mLoaderCache;
        } else {
        	LoaderView.mLoaderCache = new LoaderCache(context);
            // return
            return LoaderView.mLoaderCache;
        }
    }

    /**
     * {@link ImageLoader}
     */
    public static ImageLoader getImageLoader(Context context) {
    	// Creates the shared cache if needed, the same way getLoaderCache does, and returns its
    	// ImageLoader.
    	if(mLoaderCache == null){
    		mLoaderCache = new LoaderCache(context);
    	}
    	return mLoaderCache.getLoaderImage();
    }
    
    /**
     * Inizializzazione componenti
     * @param context the Context
     * @param image url image
     * @param imageLoading identifier resource image loading
     * @param imageNotFound identifier resource image not found
     * @param scaleType scaleType
     * @param gravity gravity
     */
    private synchronized void instantiate(
            Context context, 
            String image, 
            String imageLoading, 
            String imageNotFound, 
            String scaleType, 
            String gravity
        ) {
        // load cache
        LoaderView.mLoaderCache = LoaderView.getLoaderCache(context);
        // bitmap loading
        if (imageLoading != null) {
            // getIdentifier returns 0 for an unknown drawable name. In that case no loading bitmap
            // is set.
            int id = context.getResources().getIdentifier(imageLoading, "drawable", context.getPackageName());
            if (id != 0) {
                mBitmapLoading = BitmapFactory.decodeResource(context.getResources(), id);
            }
        }
        // bitmap not found
        if (imageNotFound != null) {
        	// "gone" and "invisible" are matched case-sensitively, unlike the scaleType and
        	// gravity names. Any other value is looked up as a drawable name.
        	if (imageNotFound.equals("gone")) {
        		mBitmapGone = true;
        	} else if (imageNotFound.equals("invisible")) {
        		mBitmapInvisible = true;
        	} else {
        		int id = context.getResources().getIdentifier(imageNotFound, "drawable", context.getPackageName());
                if (id != 0) {
                	// Not-found bitmaps are decoded once per drawable id and shared by all
                	// LoaderViews through this static map.
                	final Bitmap bitmap = LoaderView.BITMAP_NOT_FOUND.get(id);
                	if (bitmap != null) {
                		mBitmapNotFound = bitmap;
                	} else {
                		try {
							mBitmapNotFound = BitmapFactory.decodeResource(context.getResources(), id);
							BITMAP_NOT_FOUND.put(id, mBitmapNotFound);
						} catch (Exception e) {
							Log.e(LOG_TAG, "decode BitmapNotFound", e);
						}
                	}
                }
        	}
        }
        // setting image
        mImage = new ImageView(context);
        // Without a gravity the image fills the whole frame. With one, it wraps its content and is
        // placed by that gravity.
        if (gravity == null) {
            mImage.setLayoutParams(new LayoutParams(
                    LayoutParams.FILL_PARENT,
                    LayoutParams.FILL_PARENT));
        } else {
            // CENTER is also used for any unrecognised name.
            int gravityInt = Gravity.CENTER;
            if (gravity.equalsIgnoreCase("bottom")) {
            	gravityInt = Gravity.BOTTOM;
            } else if (gravity.equalsIgnoreCase("left")) {
            	gravityInt = Gravity.LEFT;
            } else if (gravity.equalsIgnoreCase("center_horizontal")) {
            	gravityInt = Gravity.CENTER_HORIZONTAL;
            } else if (gravity.equalsIgnoreCase("center_vertical")) {
            	gravityInt = Gravity.CENTER_VERTICAL;
            } else if (gravity.equalsIgnoreCase("right")) {
            	gravityInt = Gravity.RIGHT;
            } else if (gravity.equalsIgnoreCase("top")) {
            	gravityInt = Gravity.TOP;
            } else if (gravity.equalsIgnoreCase("fill_horizontal")) {
            	gravityInt = Gravity.FILL_HORIZONTAL;
            } else if (gravity.equalsIgnoreCase("fill_vertical")) {
            	gravityInt = Gravity.FILL_VERTICAL;
            } else if (gravity.equalsIgnoreCase("fill")) {
            	gravityInt = Gravity.FILL;
            } else if (gravity.equalsIgnoreCase("clip_horizontal")) {
            	gravityInt = Gravity.CLIP_HORIZONTAL;
            } else if (gravity.equalsIgnoreCase("clip_vertical")) {
            	gravityInt = Gravity.CLIP_VERTICAL;
            }
            mImage.setLayoutParams(new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, gravityInt));
        }
        // FIT_CENTER is the default. The custom modes below keep it and only add tags.
        mImage.setAdjustViewBounds(true);
        mImage.setScaleType(ScaleType.FIT_CENTER);
        // set scale type
        if (scaleType != null) {
            if (scaleType.equalsIgnoreCase("center")) {
                mImage.setScaleType(ScaleType.CENTER);
            } else if (scaleType.equalsIgnoreCase("centerCrop")) {
                mImage.setScaleType(ScaleType.CENTER_CROP);
            } else if (scaleType.equalsIgnoreCase("centerInside")) {
                mImage.setScaleType(ScaleType.CENTER_INSIDE);
            } else if (scaleType.equalsIgnoreCase("fitCenter")) {
                mImage.setScaleType(ScaleType.FIT_CENTER);
            } else if (scaleType.equalsIgnoreCase("fitEnd")) {
                mImage.setScaleType(ScaleType.FIT_END);
            } else if (scaleType.equalsIgnoreCase("fitStart")) {
                mImage.setScaleType(ScaleType.FIT_START);
            } else if (scaleType.equalsIgnoreCase("fitXY")) {
                mImage.setScaleType(ScaleType.FIT_XY);
            } else if (scaleType.equalsIgnoreCase("matrix")) {
                mImage.setScaleType(ScaleType.MATRIX);
            } else if (scaleType.equalsIgnoreCase("cropStart")) {
                // cropStart set from XML always starts at row 0.
                mImage.setTag(R.string.image_scaletype_custom, "cropStart");
                // default
                mImage.setTag(R.string.image_cropstart, String.valueOf(0));
            } else if (scaleType.equalsIgnoreCase("aspectFit")) {
                mImage.setTag(R.string.image_scaletype_custom, "aspectFit");
            }
        }
        
        // setting spinner
        mSpinner = (ProgressBar)View.inflate(context, mProgressBarStyle, null);
        mSpinner.setLayoutParams(new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // mSpinnerSize comes only from the XML attribute or setSpinnerSize. It is used for both
        // width and height. At 0 or less, the spinner wraps its content.
        if (mSpinnerSize > 0) {
            mSpinner.setLayoutParams(new LayoutParams(
                    mSpinnerSize,
                    mSpinnerSize, Gravity.CENTER));
        } else {
            mSpinner.setLayoutParams(new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        mSpinner.setIndeterminate(true);
        mSpinner.setVisibility(View.INVISIBLE);
        // add view
        this.addView(mImage);
        this.addView(mSpinner);   
    }

    @Override
    public boolean isInEditMode() {
        // always perform the full initialization
        return false;
    }
    
    /**
     * Impostare size spinner
     * @param spinnerSize int
     */
    public void setSpinnerSize(int spinnerSize) {
        // Must be called after construction, since it replaces the layout params of the existing
        // spinner.
        mSpinnerSize = spinnerSize;        
        mSpinner.setLayoutParams(new LayoutParams(
                mSpinnerSize,
                mSpinnerSize, Gravity.CENTER));
    }
    
    /**
	 * Impostare immagine in caricamento
	 * @param res Bitmap image
	 */
	public void setImageLoading(Bitmap res) {
		mBitmapLoading = res;
	}
    
    /**
     * Impostare immagine not found da resource
     * @param context the Context
     * @param res drawable id
     */
    public void setImageNotFound(Context context, int res) {
        // This bitmap is decoded for this view only and is not stored in the shared not-found map.
        mBitmapNotFound = BitmapFactory.decodeResource(context.getResources(), res);
    }
    
    /**
     * Get image
     * @return ImageView
     */
    public ImageView getImage() {
        return mImage;
    }
    
    /**
     * Get image not found
     * @return Bitmap
     */
    public Bitmap getImageNotFound() {
        return mBitmapNotFound;
    }
    
    
    /**
     * Check url
     * @param image String
     * @return boolean true se l'url va scaricato
     */
    private boolean checkUrl(final String image) {
    	// if current url
    	if (image == null || image.trim().length() == 0) {
			// image null
			displayImage(null);
			return false;
		} else if (mDownloadingUrl != null && image.equals(mDownloadingUrl)) {
			// if equal downloading url
			return false;
		} else if (image.startsWith("android.resource://")) {
			// drawable -> android.resource://package-name/drawable-id
			int id = -1;
			try {
				// The last path segment must be a numeric resource id. Any other form throws
				// NumberFormatException, leaves id at -1 and ends in the not-found handling.
				id = Integer.parseInt(image.substring(image.lastIndexOf("/")+1));
				mImage.setImageResource(id);
				mDownloadingUrl = null;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} finally {
				if (id == -1) {
					// image null
					displayImage(null);
					return false;
				}
			}
			// no url request
			return false;
		} else if (image.startsWith("content://")) {
			// content image
			int id = -1;
			try {
				id = Integer.parseInt(image.substring(image.lastIndexOf("/")+1));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			// A content URI whose last segment is not numeric is treated as a missing image and is
			// never opened.
			if (id == -1) {
				// image null
				displayImage(null);
				return false;
			}
			// uri
			final Uri uri = Uri.parse(image);
			try {
				try {
					// contact image
					final Bitmap bmp = UtilsAccessor.getUtilsAccessor().openContactPhotoInputStream(getContext(), uri);
					// load image
					mDownloadingUrl = image;
					displayImage(bmp);
				} catch(final OutOfMemoryError oome) {
					// If memory runs out while decoding the contact photo, nothing is displayed
					// and checkUrl still returns false.
					System.gc(); 
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, e.getMessage());
				e.printStackTrace();
			}
			// no url request
			return false;
		}
		// url request
		return true;
    }

    /**
     * Visualizzare immagine
     * @param bitmap img
     */
	public synchronized void displayImage(Bitmap bitmap) {
		// Results are accepted only while a download is marked as running. Once mDownloadingUrl is
		// null, any bitmap passed here is dropped and the not-found handling below applies
		// instead.
		if (mDownloadingUrl == null) {
            bitmap = null;
        }
        mSpinner.setVisibility(View.INVISIBLE);
        // Clearing the running URL lets checkUrl accept the same URL again in a later setImage
        // call.
        mDownloadingUrl = null;
        // se immagine = null
        if (bitmap == null) {
            // visibility
            if (mBitmapGone) {
                // For a missing image the order of precedence is gone, then invisible, then the
                // not-found bitmap. With none of them set, the ImageView keeps what it already
                // shows.
                LoaderView.this.setVisibility(View.GONE);
            } else if (mBitmapInvisible) {
                LoaderView.this.setVisibility(View.INVISIBLE);
            } else if (mBitmapNotFound != null) {
                mImage.setImageBitmap(mBitmapNotFound);
            }
        } else {
        	// image custom listener
        	if (mImageListener != null) {
        		mImageListener.onImageDisplay(mImage, bitmap);
        	} else {
        		// scale type
        		Object scaleCustom = mImage.getTag(R.string.image_scaletype_custom);
        		if (scaleCustom != null) {
        			if (scaleCustom.equals("cropStart")) {
        				// check size
        				if (mImage.getWidth() > 0 && mImage.getHeight() > 0) {
        					// When the bitmap is at least as large as the view in both directions,
        					// no scaling is done. A slice the height of the view is cut from the
        					// top, keeping the full bitmap width.
        					if ((bitmap.getWidth() >= mImage.getWidth()) &&
        							(bitmap.getHeight() >= mImage.getHeight())) {
        						Bitmap croppedImage = Bitmap.createBitmap(bitmap, 0, 0,
        					            bitmap.getWidth(), mImage.getHeight());
        						mImage.setImageBitmap(croppedImage);
        					} else {
        						float width = mImage.getWidth(),
	                            	height = mImage.getHeight(),
	                            	sourceWidth = bitmap.getWidth(),
	                            	sourceHeight = bitmap.getHeight();

        						Bitmap resizedBitmap = Bitmap.createBitmap((int)width, (int)height, Config.ARGB_8888);
        						Canvas canvas = new Canvas(resizedBitmap);
        						
        						float scaleX = width / sourceWidth;
        						float scaleY = height / sourceHeight;
        						// The larger factor makes the image cover the whole view. Example:
        						// view 200x100, bitmap 100x100 gives scaleX 2 and scaleY 1, so
        						// scaleMax is 2. The image is drawn at 200x200 and the part below
        						// row 100 falls outside the canvas.
        						float scaleMax = Math.max(scaleX, scaleY);
        						
        						Matrix m = new Matrix();
        						m.preScale(scaleMax, scaleMax);
        						
        						Paint paint = new Paint();

        						canvas.drawColor(Color.TRANSPARENT);
        						paint.setFilterBitmap(true);
        						
        						// The start offset is stored as a String tag and parsed back here.
        						// Any value set under this tag must parse as an int.
        						int cropStart = Integer.parseInt(mImage.getTag(R.string.image_cropstart).toString());
        						if (cropStart > 0) {
        							// Rows above cropStart are skipped. Example: source height 300
        							// and cropStart 100 keep rows 100 to 299, so h is 200. A
        							// cropStart of 400 gives h = -100, so the whole bitmap is used
        							// instead.
        							int totalHeight = (int)(sourceHeight - cropStart);
        							int sp = cropStart, h = totalHeight;
        							if (h < 0) {
        								sp = 0;
        								h = (int)sourceHeight;
        							}
        							Bitmap croppedImage = Bitmap.createBitmap(bitmap, 0, sp,
        						            (int)sourceWidth, h);
        							canvas.drawBitmap(croppedImage, m, paint);
        						} else {
        							canvas.drawBitmap(bitmap, m, paint);
        						}
        						// Only resizedBitmap is displayed. The source bitmap stays in the
        						// image loader's cache, so it is not recycled.
        						mImage.setImageBitmap(resizedBitmap);
        					}
						} else {
							// Before layout the view size is 0. Custom modes are then skipped and
							// the bitmap is shown unchanged.
							mImage.setImageBitmap(bitmap);
						}
        			} else if (scaleCustom.equals("aspectFit")) {
        				// check size
        				if (mImage.getWidth() > 0 && mImage.getHeight() > 0) {
        					// Only a bitmap larger than the view in both directions is handed over
        					// unchanged, leaving the fit to the ImageView's own scale type.
        					if ((bitmap.getWidth() > mImage.getWidth()) && (bitmap.getHeight() > mImage.getHeight())) {
        						mImage.setImageBitmap(bitmap);
        					} else {
        						float width = mImage.getWidth(),
        						      height = mImage.getHeight(),
        						      sourceWidth = bitmap.getWidth(),
        						      sourceHeight = bitmap.getHeight();

        						Bitmap resizedBitmap = Bitmap.createBitmap((int)width, (int)height, Config.RGB_565);
        						Canvas canvas = new Canvas(resizedBitmap);
        						
        						float scaleX = width / sourceWidth;
        						float scaleY = height / sourceHeight;
        						// The smaller factor keeps the whole image inside the view.
        						// Example: view 200x100, bitmap 100x100 gives scaleMin 1, so the
        						// image is drawn at 100x100.
        						float scaleMin = Math.min(scaleX, scaleY);

        						// The offsets centre the scaled image. In the example above,
        						// xTranslation is (200 - 100) / 2 = 50 and yTranslation is 0.
        						float xTranslation = (width - sourceWidth * scaleMin) / 2.0f;
        						float yTranslation = (height - sourceHeight * scaleMin) / 2.0f;

        						Matrix m = new Matrix();
        						m.postTranslate(xTranslation, yTranslation);
        						// Although it is added after postTranslate, preScale is applied to
        						// points first. The offsets are therefore in view pixels, not
        						// source pixels.
        						m.preScale(scaleMin, scaleMin);
        						
        						Paint paint = new Paint();
        						paint.setFilterBitmap(true);
        						
        						canvas.drawColor(Color.TRANSPARENT);
        						canvas.drawBitmap(bitmap, m, paint);
        						mImage.setImageBitmap(resizedBitmap);
        					}
						} else {
							mImage.setImageBitmap(bitmap);
						}
        			}
        		} else {
        			mImage.setImageBitmap(bitmap);
        		}
        	}
        }
	}
    
	/**
	 * Impostare immagine
	 * @param context the Context
	 * @param id drawable id
	 */
	public void setImage(final Context context, final int id) {
		final String url = Tools.getUrlToDrawableRes(context, id);
		this.setImage(url);
	}
	
	/**
     * Impostare l'url proxy en la url de la imagen
     */
    public synchronized void setImageProxy(final String image, final String url) {
    	// check url
    	if (!checkUrl(image)) {
    		return;
    	}
    	// visibility: a view hidden as gone is never measured
    	setVisibility(View.VISIBLE);
    	// check size
    	mImage.postInvalidate();
        // width
        int width = mImage.getMeasuredWidth();
        int height = mImage.getMeasuredHeight();
        // check size
        if (width == 0 && height == 0) {
            // Before layout both measured sizes are 0. The call then repeats every 300 ms for as
            // long as both stay 0, and the size is checked again each time.
            mImage.postDelayed(new Runnable() {
				@Override
				public void run() {
					setImageProxy(image, url);
				}
			}, 300);
        } else {
                try {
                    // The proxy address is built as url + "?url=" + the UTF-8 encoded image URL,
                    // plus size limits. Example: width 320 and height 0 append only
                    // "&maxWidth=320". This assumes url carries no query string of its own.
                    StringBuffer str = new StringBuffer(url);
                    str.append("?url=");
                    str.append(URLEncoder.encode(image, "utf-8"));
                    if (width > 0) {
                    	str.append("&maxWidth=");
                        str.append(width);
                    }
                    if (height > 0) {
                    	str.append("&maxHeight=");
                        str.append(height);
                    }
                    this.setImage(str.toString());
                } catch (UnsupportedEncodingException e) {
                    // If encoding fails, the original image URL is loaded directly, without the
                    // proxy.
                    e.printStackTrace();
                    this.setImage(image);
                }
        }
    }
    
    /**
     * Impostare l'url proxy en la url de la imagen
     */
    public synchronized void setImageProxyWidth(final String image, final String url) {
    	// check url
    	if (!checkUrl(image)) {
    		return;
    	}
    	// visibility: a view hidden as gone is never measured
    	setVisibility(View.VISIBLE);
    	// check size
    	mImage.postInvalidate();
        // width
        int width = mImage.getMeasuredWidth();
        // check size
        if (width == 0) {
            // Only the width matters here. The call is retried every 300 ms while the measured
            // width is 0.
            mImage.postDelayed(new Runnable() {
				@Override
				public void run() {
					setImageProxyWidth(image, url);
				}
			}, 300);
        } else {
                try {
                    StringBuffer str = new StringBuffer(url);
                    str.append("?url=");
                    str.append(URLEncoder.encode(image, "utf-8"));
                    if (width > 0) {
                    	str.append("&maxWidth=");
                        str.append(width);
                    }
                    this.setImage(str.toString());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    this.setImage(image);
                }
        }
    }
    
    /**
     * Impostare l'url proxy en la url de la imagen
     */
    public synchronized void setImageProxyHeight(final String image, final String url) {
    	// check url
    	if (!checkUrl(image)) {
    		return;
    	}
    	// visibility: a view hidden as gone is never measured
    	setVisibility(View.VISIBLE);
    	// check size
    	mImage.postInvalidate();
        // height
        int height = mImage.getMeasuredHeight();
        // check size
        if (height == 0) {
            // Only the height matters here. The call is retried every 300 ms while the measured
            // height is 0.
            mImage.postDelayed(new Runnable() {
				@Override
				public void run() {
					setImageProxyHeight(image, url);
				}
			}, 300);
        } else {
                try {
                    StringBuffer str = new StringBuffer(url);
                    str.append("?url=");
                    str.append(URLEncoder.encode(image, "utf-8"));
                    if (height > 0) {
                    	str.append("&maxHeight=");
                        str.append(height);
                    }
                    this.setImage(str.toString());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    this.setImage(image);
                }
        }
    }
	
	/**
     * Impostare l'url in cui parte dall'alto della imagen alla larghezza indicata con
     * l'altezza uguale alla scala
     * @param image
     */
    public void setImageCropStart(final String image) {
    	setImageCropStart(image, 0);
    }
	
	/**
	 * Impostare immagine in modalita cropStart
	 * @param image url image
	 * @param start positioning crop new image
	 */
	public void setImageCropStart(final String image, final int start) {
		// The custom mode is stored as tags on the ImageView and read in displayImage when loading
		// ends. setImage never clears these tags, so later loads on this view use the same mode.
		mImage.setTag(R.string.image_scaletype_custom, "cropStart");
        mImage.setTag(R.string.image_cropstart, String.valueOf(start));
        setImage(image, true);
	}
	
	/**
     * Impostare immagine in modalita aspectFit
     * @param image
     */
    public void setImageAspectFit(final String image) {
    	// Like cropStart, this mode stays on the ImageView for every later load on this view.
    	mImage.setTag(R.string.image_scaletype_custom, "aspectFit");
        setImage(image, true);
	}
	
	/**
	 * Impostare immagine resource
	 * @param id drawable id
	 */
	public void setImageResource(final int id) {
		final String url = Tools.getUrlToDrawableRes(getContext(), id);
		this.setImage(url);
	}
    
    /**
     * Impostare immagine
     * @param image the String
     */
    public void setImage(final String image) {
    	this.setImage(image, true);
    }
    
    /**
     * Impostare immagine
     * @param image the String
     * @param cache non utilizzato
     */
    public void setImage(final String image, boolean cache) {		
		// checkUrl handles empty, resource and content URIs itself and rejects a URL that is
		// already downloading. Only plain URLs go on to the ImageLoader.
		if (checkUrl(image)) {
			// save url
			mDownloadingUrl = image;
            // visibility
            setVisibility(View.VISIBLE);
            mSpinner.setVisibility(View.INVISIBLE);
	        // Clears the previous picture so it does not stay visible while the new one loads.
	        mImage.setImageDrawable(null);
	        // display image
	        getLoaderCache(getContext()).getLoaderImage().displayImage(image, mImage, new SimpleImageLoadingListener(){
		        @Override
	            public void onLoadingStarted(String imageUri, View view) {
		            if (mBitmapLoading != null) {
		            	mImage.setImageBitmap(mBitmapLoading);
		            }
		            mSpinner.setVisibility(View.VISIBLE);
	            }
	            @Override
	            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	            	mSpinner.setVisibility(View.GONE);
	            	// A failed load goes through the same null handling as a missing image: gone,
	            	// invisible or the not-found bitmap.
	            	LoaderView.this.displayImage(null);
	            }
	            @Override
	            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	            	mSpinner.setVisibility(View.GONE);
	            	LoaderView.this.displayImage(loadedImage);
	            }
		    });
		}
    }

    /**
     * Setting a Listener per la gestione dell'immagine
     * @param imgListener the ImageListener
     */
    public void setImageListener(ImageListener imgListener) {
        mImageListener = imgListener;
    }

    /**
     * Impostare tipo di scaleType
     * @param type ScaleType
     */
    public void setScaleType(ScaleType type) {
        mImage.setScaleType(type);
    }
    
    /**
     * Url che si sta scaricando
     * @return String
     */
    public String getDownloadingUrl() {
    	return mDownloadingUrl;
    }

    /**
     * ImageListener, interface per connettere un item dell'immagine 
     * @see LoaderView#setImageListener(ImageListener)
     */
    public interface ImageListener {
        
        /**
         * Regolare l'immagine e l'immagine scaricata
         * @param image the ImageView
         * @param bitmap the Bitmap scaricata
         */
        void onImageDisplay(ImageView image, Bitmap bitmap);
        
    }
    
    /**
     * LoadUrlsListener, interface per connettere un item caricamento urls
     */
    public interface LoadUrlsListener {
        /**
         * Completamento caricamento urls, da implementare un item per cambiare update vista grafica
         */
    	void onLoadEnd();
	}
}
