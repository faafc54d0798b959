package com.ironsource.mediationsdk;

import android.app.Activity;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the ironSource ad SDK, which no registry serves: an ad network that serves one blank
 * ad at a time and tells its listeners what a shown ad would.
 */
public class IronSource
{
	public enum AD_UNIT
	{
		REWARDED_VIDEO, INTERSTITIAL
	}

	private static boolean consent;
	private static int age;
	private static RewardedVideoListener rewardedListener;
	private static InterstitialListener interstitialListener;
	private static boolean interstitialUnit;
	private static boolean rewardedAvailable;
	private static boolean interstitialReady;

	public static void setConsent(boolean consent)
	{
		IronSource.consent = consent;
	}

	public static void setAge(int age)
	{
		IronSource.age = age;
	}

	public static void setRewardedVideoListener(RewardedVideoListener listener)
	{
		rewardedListener = listener;
	}

	public static void setInterstitialListener(InterstitialListener listener)
	{
		interstitialListener = listener;
	}

	public static void init(Activity activity, String appKey, AD_UNIT... units)
	{
		Log.d("IronSource", "init app key " + appKey + ", consent " + consent + ", age " + age);
		List<AD_UNIT> unitList = Arrays.asList(units);
		interstitialUnit = unitList.contains(AD_UNIT.INTERSTITIAL);
		if (unitList.contains(AD_UNIT.REWARDED_VIDEO))
		{
			rewardedAvailable = true;
			// Availability is reported at once on the calling thread, whereas the SDK reports it
			// later, after loading an ad.
			rewardedListener.onRewardedVideoAvailabilityChanged(true);
		}
	}

	public static boolean isRewardedVideoAvailable()
	{
		return rewardedAvailable;
	}

	/**
	 * The next video is loaded at once, so one stays available.
	 */
	public static void showRewardedVideo(String placement)
	{
		if (!rewardedAvailable)
		{
			rewardedListener.onRewardedVideoAdShowFailed(new IronSourceError("No rewarded video available"));
			return;
		}
		// The whole ad is played out in one go on the calling thread, without waiting for a user.
		rewardedListener.onRewardedVideoAdOpened();
		rewardedListener.onRewardedVideoAdStarted();
		rewardedListener.onRewardedVideoAdEnded();
		rewardedListener.onRewardedVideoAdRewarded(new Placement(placement));
		rewardedListener.onRewardedVideoAdClosed();
	}

	public static void loadInterstitial()
	{
		interstitialReady = interstitialUnit;
		if (interstitialListener == null)
		{
			return;
		}
		if (interstitialReady)
		{
			interstitialListener.onInterstitialAdReady();
		}
		else
		{
			interstitialListener.onInterstitialAdLoadFailed(new IronSourceError("Interstitials are not initialized"));
		}
	}

	public static boolean isInterstitialReady()
	{
		return interstitialReady;
	}

	public static void showInterstitial(String placement)
	{
		if (!interstitialReady)
		{
			interstitialListener.onInterstitialAdShowFailed(new IronSourceError("No interstitial ready for " + placement));
			return;
		}
		interstitialReady = false;
		interstitialListener.onInterstitialAdOpened();
		interstitialListener.onInterstitialAdShowSucceeded();
		interstitialListener.onInterstitialAdClosed();
	}

	/**
	 * Empty here; the SDK uses these calls to follow the activity's lifecycle.
	 */
	public static void onPause(Activity activity)
	{
	}

	public static void onResume(Activity activity)
	{
	}
}
