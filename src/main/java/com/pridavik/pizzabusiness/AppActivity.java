/*
 * Serves as the game's Android activity: onCreate stores the activity in a static field, the
 * lifecycle methods and activity results are passed to the ad and billing wrappers, and static
 * helpers check the region, check the network and show toasts. getInstance, isConnectedToInternet
 * and ShowToast all rely on onCreate having run first, because before that instance is null.
 */
package com.pridavik.pizzabusiness;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.Toast;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The game's start on Android: sets the ad and billing wrappers going and hands them the
 * activity's events.
 */
public class AppActivity extends Cocos2dxActivity
{
	/**
	 * Compared with the region code of the default locale, not with where the device actually is.
	 */
	private static final List<String> EU_COUNTRIES = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK",
			"EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK",
			"SI", "ES", "SE");

	private static AppActivity instance;

	public static AppActivity getInstance()
	{
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set before PurchasesManager.initialize, so getInstance already returns this activity
		// during that call.
		instance = this;
		PurchasesManager.initialize(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		IronSourceWrapper.onResume();
		PurchasesManager.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		IronSourceWrapper.onPause();
	}

	@Override
	protected void onDestroy()
	{
		PurchasesManager.release();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The superclass sees the result only when PurchasesManager.onActivityResult returns true;
		// GameTest expects true for a request code that billing did not start.
		if (PurchasesManager.onActivityResult(requestCode, resultCode, data))
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public static boolean isEUUser()
	{
		// A locale with no country, such as a language-only one, gives an empty code that is not
		// in the list, so its user counts as outside the EU.
		return EU_COUNTRIES.contains(Locale.getDefault().getCountry());
	}

	public static boolean isConnectedToInternet()
	{
		// Throws NullPointerException if called before any onCreate, since instance is still null
		// then.
		ConnectivityManager manager = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	/**
	 * duration is Toast's: 1 is long, 0 short.
	 */
	public static void ShowToast(final String text, final int duration)
	{
		// Posting to the UI thread lets callers on other threads, such as the GL thread, show a
		// toast.
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(instance, text, duration).show();
			}
		});
	}
}
