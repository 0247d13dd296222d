/*
 * Shows the splash screen while the app's tabs are built, tries to load an interstitial ad, then
 * starts the MCM activity. Loads report each finished step through updateMsg, and the handler
 * closes the splash on the first error. Once the ad request settles, a Timer polls every 25 s
 * after a loaded ad or every 2 s after a failed one: it launches when five steps are done, or
 * gives up with a network-error toast after ten idle ticks. launchApp, onPause and onResume share
 * the ad flags, so leaving for an opened ad holds back the launch until the user returns.
 */
package com.brimelia.mcm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.smartadserver.android.library.SASInterstitialView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;
import com.brimelia.util.Tools;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreen extends Activity {

	/**
	 * Finished steps, 0 to 5; 5 means ready to launch, and the handler forces it to 5 on error so
	 * updateMsg stops counting.
	 */
	int progressStatus = 0;
	/**
	 * Timer ticks spent waiting for progress; the tick after it reaches 10 quits.
	 */
	int relaunch = 0;
	boolean errorOccurs = false;
	/**
	 * Set when the user has left for the ad; launchApp does nothing while it is set, until
	 * onResume clears it.
	 */
	boolean m_AdClicked = false;
	/**
	 * True while a loaded ad is showing; onPause turns it into m_AdClicked.
	 */
	boolean m_AdInProgress = false;
	private LocationManager mLocationManager;
	private LocationListener mLocationListener;
	public Location m_location;

	public static SASInterstitialView mAdInterstitialView;
	Timer t = new Timer();
	

	int time = 4;
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isFinishing()) {
						// the user left the splash (back) before the launch: no launch, no toast
						t.cancel();
					} else if (progressStatus >= 5 && !errorOccurs){
						launchApp();
					} else if (errorOccurs) {
						// the error handler has closed the splash with its toast
						t.cancel();
					} else {
						// Ten waiting ticks are allowed: at the 2 s rate the ticks at 0 to 18 s
						// count up to 10 and the tick at 20 s quits; at the 25 s rate that takes
						// 250 s.
						if (relaunch != 10) {
							relaunch +=1;
							Log.d("TEST","Relauch : " + relaunch);
						} else if (relaunch == 10) {
							Log.d("TEST", "TIME TO Quit");
							t.cancel();
							Toast.makeText(getApplicationContext(),
									"Une erreur r\u00E9seau est survenu. Veuillez r\u00E9essayer ult\u00E9rieurement !", Toast.LENGTH_SHORT)
									.show();
							finish();
						}
					}
				}
			});
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Tools.noTitle(this);
		setContentView(R.layout.splash_screen);
		
		//launch ad
		mAdInterstitialView = (SASInterstitialView) findViewById(R.id.intersticiel_ad);  
		if( mAdInterstitialView != null){
			
			mLocationListener = new LocationListener() {
				public void onLocationChanged(Location location) {
					m_location= location ;
					mAdInterstitialView.setLocation(location);
				}

				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				public void onProviderEnabled(String provider) {
				}

				public void onProviderDisabled(String provider) {
				}
			};
			mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			
			mAdInterstitialView.addStateChangeListener(new SASAdView.OnStateChangeListener() {
				@Override
				public void onStateChanged(SASAdView.StateChangeEvent stateChangeEvent) {
					switch (stateChangeEvent.getType()) {
					case 0:
						// Event type 0 starts network location updates every five minutes (5 * 60
						// * 1000 ms), passing each fix to the ad view.
						mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5 * 60 * 1000, 0, mLocationListener);
						break;
					case 2:
						// Type 2 stops the updates before launching, so the listener does not
						// outlive the splash.
						mLocationManager.removeUpdates(mLocationListener);
						launchApp();
						break;
					default:
						break;
					}
				}
			});
			
			mAdInterstitialView.loadAd(Constant.AD_SITE_ID, Constant.AD_INTERSTITIEL_ID, Constant.AD_INTERSTITIEL_FORMAT, true, "", new SASAdView.AdResponseHandler() {
				@Override
				public void adLoadingCompleted(SASAdElement sasAdElement) {
					Log.d("TEST","adLoadingCompleted");
					m_AdInProgress = true;
					mAdInterstitialView.setVisibility(View.VISIBLE);
					// Polling starts only once the ad has loaded, with the first tick right away
					// (delay 0) and then one every 25 s.
					t.scheduleAtFixedRate(task, 0, 25000);
					sasAdElement.setOpenClickInApplication(false);
				}
				
				@Override
				public void adLoadingFailed(Exception e) {
					Log.d("TEST","adLoadingFailed");
					m_AdInProgress = false;
					// With no ad, polling runs every 2 s, so the app opens soon after the fifth
					// step.
					t.scheduleAtFixedRate(task, 0, 2000);
				}
			});
		} 
		
		
		// Decodes the placeholder bitmap that other screens, such as ShopActivity, show while
		// images load.
		MCM.loadingBg = BitmapFactory.decodeResource(this.getResources(), R.drawable.loading_bg);
		TabView.currentTab = TabView.TAB_HOME;
		// Builds all tab views up front, with this activity as context.
		TabView.createAllViews(this, this);
	}
	
	private void launchApp () {
		// Once the user has gone to the ad, no launch happens until onResume clears the flag.
		if ( m_AdClicked) return;
		if( mAdInterstitialView.isAdWasOpened()){
			//if the user just open AD we return to application
			m_AdClicked = true;
			// With the ad opened, the launch waits while its close button is visible; a later tick
			// or onResume tries again.
			if (!mAdInterstitialView.isCloseButtonVisible() ){
				m_AdInProgress = false;
				if(t != null) t.cancel();
				Log.d("TEST","TIME TO GO on launchApp");
				Intent intent = new Intent(SplashScreen.this, MCM.class);
				SplashScreen.this.startActivity(intent);
				SplashScreen.this.finish();
			}
		} else {
			if(t != null) t.cancel();
			Log.d("TEST","TIME TO GO on launchApp");
			Intent intent = new Intent(SplashScreen.this, MCM.class);
			SplashScreen.this.startActivity(intent);
			SplashScreen.this.finish();
		}
	}
	

	/**
	 * Runs on the main thread, so the toast and finish happen there; a step without an error does
	 * nothing here, and the timer acts on it.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (errorOccurs) {
				progressStatus = 5;
				Toast.makeText(getApplicationContext(),
						"Une erreur r\u00E9seau est survenu. Veuillez r\u00E9essayer ult\u00E9rieurement !", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	};

	/**
	 * Counts at most five progress steps. After the fifth, the next timer tick launches the app.
	 * The five loads call it from their own threads, so each step is counted under the lock.
	 */
	public synchronized void updateMsg(boolean error) {
		if (progressStatus < 5) {
			// The OR keeps the error flag set once any load has reported one.
			errorOccurs |= error;
			Message msg = handler.obtainMessage();
			progressStatus++;
			handler.sendMessage(msg);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (m_AdClicked){
			// Cleared before calling launchApp, whose first check would otherwise return at once.
			m_AdClicked = false;
			launchApp();
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		// Leaving while the ad is shown counts as an ad click, so launchApp waits for the return.
		if (m_AdInProgress){
			m_AdInProgress= false;
			m_AdClicked = true;
		}
	}
}
