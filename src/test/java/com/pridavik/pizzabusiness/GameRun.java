/*
 * Launches the app in Robolectric against a store that lists three priced products, then replays a
 * script of static calls. The script comes from the system property calls, or DEFAULT_CALLS when
 * that is not set. It is split at semicolons; in each entry the first word names Class.method in
 * this package and the remaining words become its arguments. Each call runs through
 * NativeGame.call on the GL thread. Its line is echoed after "> " and any return value after "= ",
 * while the shadows print what the native side would receive.
 */
package com.pridavik.pizzabusiness;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

/**
 * The start: launches the game under Robolectric against the store stand-in and makes the calls
 * that the system property "calls" names, one after another, as the native game would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeGame.Ads.class, NativeGame.Billing.class})
public class GameRun
{
	// The first show comes before Initialize, so it runs while the ad network is not set up.
	private static final String DEFAULT_CALLS = "IronSourceWrapper.showRewardedVideo Home; "
			+ "IronSourceWrapper.Initialize app1 false 18; IronSourceWrapper.isRewardedVideoReady; "
			+ "IronSourceWrapper.showRewardedVideo Home; IronSourceWrapper.loadInterstitialVideo; "
			+ "IronSourceWrapper.isInterstitialVideoReady; IronSourceWrapper.showInterstitialVideo Level; "
			+ "PurchasesManager.requestPrices funds01 funds02 removeads unlockall; PurchasesManager.purchase funds01; "
			+ "PurchasesManager.restorePurchases";

	@Test
	public void run() throws Exception
	{
		// Log output, such as the IronSource init line and Tracker events, then prints in between
		// the script lines.
		ShadowLog.stream = System.out;
		ActivityController<AppActivity> game = NativeGame.launch(new InAppBillingService(Map.of(
				"store.funds01", "$0.99", "store.funds02", "$1.99", "store.removeads", "$1.99")));
		for (String line : System.getProperty("calls", DEFAULT_CALLS).split(";"))
		{
			String[] words = line.trim().split("\\s+");
			Method method = find(words[0]);
			Class<?>[] types = method.getParameterTypes();
			Object[] args = new Object[types.length];
			for (int i = 0; i < types.length; i++)
			{
				String word = words[i + 1];
				// The parameter types decide the parsing: for "Initialize app1 false 18" with
				// (String, boolean, int) this gives "app1", false and 18. A String[] parameter
				// takes every word from its position on, so "requestPrices funds01 funds02" passes
				// both IDs.
				args[i] = types[i] == boolean.class ? (Object) Boolean.parseBoolean(word)
						: types[i] == int.class ? (Object) Integer.parseInt(word)
						: types[i] == String[].class ? Arrays.copyOfRange(words, i + 1, words.length) : word;
			}
			System.out.println("> " + line.trim());
			Object[] result = new Object[1];
			// The result goes into a one-element array because a local captured by the lambda must
			// be effectively final.
			NativeGame.call(() -> result[0] = method.invoke(null, args));
			if (method.getReturnType() != void.class)
			{
				System.out.println("= " + result[0]);
			}
		}
		// Taking the activity through pause, stop and destroy lets onPause and onDestroy reach the
		// wrappers.
		game.pause().stop().destroy();
	}

	private static Method find(String name) throws Exception
	{
		String[] parts = name.split("\\.");
		for (Method method : Class.forName("com.pridavik.pizzabusiness." + parts[0]).getMethods())
		{
			// Matches by name only, so for overloaded methods the first one in getMethods order is
			// used.
			if (method.getName().equals(parts[1]))
			{
				return method;
			}
		}
		throw new NoSuchMethodException(name);
	}
}
