/*
 * Bridges the game's native code to the IronSource ads SDK for rewarded videos and interstitials.
 * Initialize must run first: on the UI thread it sets consent and age, registers both listeners
 * and then starts the SDK. The show methods check readiness themselves, calling the SDK on the UI
 * thread when an ad is ready. SDK events come back through the native callbacks at the bottom of
 * the class. Each of those callbacks is posted to the GL thread, so native code only ever hears
 * from this class on that thread.
 */
package com.pridavik.pizzabusiness;

import android.util.Log;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSourceWrapper
{

	public static boolean isRewardedVideoReady()
	{
		return IronSource.isRewardedVideoAvailable();
	}

	/**
	 * If no video is available, onVideoEnded is sent right away, so the native side that asked for
	 * a video gets its usual end event and does not wait for one that will never play.
	 */
	public static void showRewardedVideo(final String placement)
	{
		if (isRewardedVideoReady())
		{
			AppActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					IronSource.showRewardedVideo(placement);
				}
			});
		}
		else
		{
			AppActivity.getInstance().runOnGLThread(new Runnable() {
				@Override
				public void run() {
					onVideoEnded();
				}
			});
		}
	}

	public static void loadInterstitialVideo()
	{
		IronSource.loadInterstitial();
	}

	public static boolean isInterstitialVideoReady()
	{
		return IronSource.isInterstitialReady();
	}

	/**
	 * An interstitial that isn't ready also ends with onVideoEnded, not
	 * onInterstitialDidFailToShow; that callback fires only when the SDK itself reports a show
	 * failure.
	 */
	public static void showInterstitialVideo(final String placement)
	{
		if (isInterstitialVideoReady())
		{
			AppActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					IronSource.showInterstitial(placement);
				}
			});
		}
		else
		{
			AppActivity.getInstance().runOnGLThread(new Runnable() {
				@Override
				public void run() {
					onVideoEnded();
				}
			});
		}
	}

	/**
	 * Consent is passed inverted: gdprRestricted true means consent false.
	 */
	public static void Initialize(final String app_id, final boolean gdprRestricted, final int age)
	{
		// The whole setup runs as one UI-thread task, so the consent, age and listener calls
		// always come before IronSource.init in the same pass.
		AppActivity.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				IronSource.setConsent(!gdprRestricted);
				IronSource.setAge(age);

				// Only open, close, availability, reward and show-failure events reach native
				// code; start, end and click events are ignored.
				IronSource.setRewardedVideoListener(new RewardedVideoListener() {
					@Override
					public void onRewardedVideoAdOpened() {
						AppActivity.getInstance().runOnGLThread(new Runnable() {
							@Override
							public void run() {
								onVideoStarted();
							}
						});
					}

					@Override
					public void onRewardedVideoAdClosed() {
						AppActivity.getInstance().runOnGLThread(new Runnable() {
							@Override
							public void run() {
								onVideoEnded();
							}
						});
					}

					@Override
					public void onRewardedVideoAvailabilityChanged(boolean available) {
						// Only a change to available is forwarded; losing availability is not
						// reported, so native code must still call isRewardedVideoReady before
						// showing.
						if (available) {
							AppActivity.getInstance().runOnGLThread(new Runnable() {
								@Override
								public void run() {
									onVideoReady();
								}
							});
						}
					}

					@Override
					public void onRewardedVideoAdStarted() {

					}

					@Override
					public void onRewardedVideoAdEnded() {

					}

					// The reward is passed on by placement name, so native code can tell which
					// placement earned it.
					@Override
					public void onRewardedVideoAdRewarded(final Placement placement) {
						AppActivity.getInstance().runOnGLThread(new Runnable() {
							@Override
							public void run() {
								onVideoWatched(placement.getPlacementName());
							}
						});
					}

					// A show failure is logged and then reported as onVideoEnded, the same event
					// as a normal close.
					@Override
					public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
						Log.d("IronSource", ironSourceError.getErrorMessage());
						AppActivity.getInstance().runOnGLThread(new Runnable() {
							@Override
							public void run() {
								onVideoEnded();
							}
						});
					}

					@Override public void onRewardedVideoAdClicked(Placement placement) {

					}
				});

				// Only show failures are forwarded from interstitials; load results, opens and
				// closes are not reported.
				IronSource.setInterstitialListener(new InterstitialListener() {
					@Override
					public void onInterstitialAdReady()
					{
					}

					@Override
					public void onInterstitialAdLoadFailed(IronSourceError error)
					{
					}

					@Override
					public void onInterstitialAdOpened()
					{
					}

					@Override
					public void onInterstitialAdClosed()
					{
					}

					@Override
					public void onInterstitialAdShowSucceeded()
					{
					}

					@Override
					public void onInterstitialAdShowFailed(IronSourceError error)
					{
						AppActivity.getInstance().runOnGLThread(new Runnable() {
							@Override
							public void run() {
								onInterstitialDidFailToShow();
							}
						});
					}

					@Override
					public void onInterstitialAdClicked()
					{
					}
				});

				IronSource.init(AppActivity.getInstance(), app_id, IronSource.AD_UNIT.REWARDED_VIDEO, IronSource.AD_UNIT.INTERSTITIAL);

				// onInitialized is posted as soon as init returns, not when the SDK reports that
				// any ad is loaded.
				AppActivity.getInstance().runOnGLThread(new Runnable() {
					@Override
					public void run() {
						onInitialized();
					}
				});
			}
		});
	}

	/**
	 * onPause and onResume pass the activity's lifecycle on to the SDK.
	 */
	public static void onPause()
	{
		IronSource.onPause(AppActivity.getInstance());
	}

	public static void onResume()
	{
		IronSource.onResume(AppActivity.getInstance());
	}

	/**
	 * These are implemented in native code; every call to them in this class goes through
	 * runOnGLThread.
	 */
	private native static void onVideoReady();
	private native static void onVideoStarted();
	private native static void onVideoEnded();
	private native static void onVideoWatched(final String placement);
	private native static void onInterstitialDidFailToShow();
	private native static void onInitialized();
}
