/*
 * Checks the ad and billing wrappers from the native game's side. Each test launches the activity
 * against a store, makes calls through NativeGame.call and compares the recorded native callbacks
 * in NativeGame.calls. LISTING prices every game ID under a store ID with the prefix "store.".
 * PaidStore adds owned products, and reported builds the exact text a reported purchase must
 * record. launch clears calls, but IronSource keeps static state, so resetAdNetwork runs before
 * each test.
 */
package com.pridavik.pizzabusiness;

import static com.pridavik.pizzabusiness.NativeGame.call;
import static com.pridavik.pizzabusiness.NativeGame.calls;
import static com.pridavik.pizzabusiness.NativeGame.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;
import com.ironsource.mediationsdk.IronSource;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeGame.Ads.class, NativeGame.Billing.class})
public class GameTest
{
	// Game IDs as the game passes them; funds10 is left out so that the price test can request an
	// ID the store does not list.
	private static final List<String> GAME_IDS = List.of("funds01", "funds02", "funds03", "funds04", "funds05",
			"funds06", "funds07", "funds08", "funds09", "removeads", "unlockall");
	// Filled once by the static block and shared by every store. Mapping "store.funds01" to "price
	// of funds01" lets each reported price be traced back to its ID.
	private static final Map<String, String> LISTING = new HashMap<>();

	static
	{
		for (String id : GAME_IDS)
		{
			LISTING.put("store." + id, "price of " + id);
		}
	}

	/**
	 * The store set to paid: it owns the products it is given, answers a buy of one with "already
	 * owned" and records what is consumed.
	 */
	static class PaidStore extends InAppBillingService
	{
		/**
		 * Store IDs that every inapp query reports as owned, in the order given.
		 */
		final List<String> owned;
		final List<String> consumed = new ArrayList<>();

		PaidStore(String... owned)
		{
			super(LISTING);
			this.owned = List.of(owned);
		}

		static String json(String sku)
		{
			return new JSONObject(Map.of("productId", sku, "purchaseToken", "token-" + sku)).toString();
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
		{
			return response(owned.contains(sku) ? 7 : USER_CANCELED);
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
		{
			ArrayList<String> data = new ArrayList<>();
			ArrayList<String> signatures = new ArrayList<>();
			// Only the inapp type lists purchases; any other type gets empty lists but still
			// answers OK.
			for (String sku : type.equals("inapp") ? owned : List.<String>of())
			{
				data.add(json(sku));
				signatures.add("signature-" + sku);
			}
			Bundle bundle = response(OK);
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return bundle;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
		{
			// Records the token, not the product, so tests compare against "token-store." plus the
			// game ID, as json builds it.
			consumed.add(purchaseToken);
			return OK;
		}
	}

	private static String reported(String gameId)
	{
		// For funds09 this gives reportPurchaseWithJson(funds09, <json of store.funds09>,
		// signature-store.funds09): the game ID comes first, then the store's JSON and signature
		// unchanged.
		return "reportPurchaseWithJson(" + gameId + ", " + PaidStore.json("store." + gameId) + ", signature-store." + gameId + ")";
	}

	@Before
	public void resetAdNetwork() throws Exception
	{
		// The ad network's state is static and would carry over from the test before.
		for (Field field : IronSource.class.getDeclaredFields())
		{
			// Clears every static boolean of IronSource: consent, the interstitial unit and both
			// ready flags. Age and the listeners keep their values.
			if (field.getType() == boolean.class)
			{
				field.setAccessible(true);
				field.setBoolean(null, false);
			}
		}
	}

	@Test
	public void initializeReportsReadyAndPassesConsentInverted() throws Exception
	{
		launch(new InAppBillingService(LISTING));
		call(() -> IronSourceWrapper.Initialize("key1", true, 16));
		assertEquals(List.of("onVideoReady()", "onInitialized()"), calls);
		// Initialize was given true, yet the init log shows consent false, so the wrapper is
		// expected to pass the flag inverted.
		assertTrue(ShadowLog.getLogsForTag("IronSource").get(0).msg.endsWith("key1, consent false, age 16"));
	}

	@Test
	public void rewardedVideoIsWatchedOnlyAfterInitialize() throws Exception
	{
		launch(new InAppBillingService(LISTING));
		// Before Initialize, a show must answer with onVideoEnded alone.
		call(() -> IronSourceWrapper.showRewardedVideo("Home"));
		assertEquals(List.of("onVideoEnded()"), calls);
		call(() -> IronSourceWrapper.Initialize("key1", false, 18));
		calls.clear();
		call(() -> IronSourceWrapper.showRewardedVideo("Home"));
		assertEquals(List.of("onVideoStarted()", "onVideoWatched(Home)", "onVideoEnded()"), calls);
		calls.clear();
		// Reported available, but gone by the time the SDK is told to show it.
		call(() -> {
			IronSourceWrapper.showRewardedVideo("Home");
			// Clears the flags within the same GL task, before call lets the UI thread run
			// anything the show posted.
			resetAdNetwork();
		});
		assertEquals(List.of("onVideoEnded()"), calls);
	}

	@Test
	public void interstitialIsShownOncePerLoad() throws Exception
	{
		launch(new InAppBillingService(LISTING));
		call(() -> IronSourceWrapper.showInterstitialVideo("Level"));
		assertEquals(List.of("onVideoEnded()"), calls);
		call(() -> IronSourceWrapper.Initialize("key1", false, 18));
		calls.clear();
		call(IronSourceWrapper::loadInterstitialVideo);
		call(() -> IronSourceWrapper.showInterstitialVideo("Level"));
		// A show right after a load records nothing, so a successful interstitial sends no
		// callback to the game.
		assertEquals(List.of(), calls);
		call(IronSourceWrapper::loadInterstitialVideo);
		call(() -> {
			IronSourceWrapper.showInterstitialVideo("Level");
			// The second show in the same GL task finds the single loaded ad already used, which
			// must end in onInterstitialDidFailToShow.
			IronSourceWrapper.showInterstitialVideo("Level");
		});
		assertEquals(List.of("onInterstitialDidFailToShow()"), calls);
	}

	@Test
	public void purchaseFailsUnpaidAndReportsTheReceiptWhenPaid() throws Exception
	{
		launch(new InAppBillingService(LISTING));
		// The plain store cancels every buy, so the game hears only reportPurchaseFailed.
		call(() -> PurchasesManager.purchase("funds09"));
		assertEquals(List.of("reportPurchaseFailed()"), calls);

		Locale.setDefault(Locale.US);
		PaidStore store = new PaidStore("store.funds09");
		launch(store);
		call(() -> PurchasesManager.purchase("funds09"));
		assertEquals(List.of(reported("funds09")), calls);
		// The purchase must be consumed by its token after it is reported.
		assertEquals(List.of("token-store.funds09"), store.consumed);
		assertEquals("event 6: store.funds09, price 24.99, receipt " + PaidStore.json("store.funds09") + " signature-store.funds09",
				ShadowLog.getLogsForTag("Tracker").get(0).msg);

		// With a German locale the purchase is still reported, but no further Tracker event may be
		// logged.
		Locale.setDefault(Locale.GERMANY);
		launch(new PaidStore("store.funds09"));
		call(() -> PurchasesManager.purchase("funds09"));
		assertEquals(List.of(reported("funds09")), calls);
		// The log still holds only the US event, so the second purchase added none.
		assertEquals(1, ShadowLog.getLogsForTag("Tracker").size());
	}

	@Test
	public void restoreReportsEachOwnedProductAndNeedsANetwork() throws Exception
	{
		AppActivity activity = launch(new PaidStore("store.removeads", "store.funds03")).get();
		call(PurchasesManager::restorePurchases);
		// Restored products may arrive in any order, so the list is sorted first;
		// reported("funds03") sorts before reported("removeads").
		calls.sort(null);
		assertEquals(List.of(reported("funds03"), reported("removeads")), calls);

		// With no active network, isConnectedToInternet returns false, and restore must then show
		// the toast and report nothing.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		calls.clear();
		call(PurchasesManager::restorePurchases);
		assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(), calls);
	}

	@Test
	public void pricesAreReportedUnderGameIdsForListedProductsOnly() throws Exception
	{
		launch(new InAppBillingService(LISTING));
		List<String> requested = new ArrayList<>(GAME_IDS);
		// funds10 is not in LISTING, so it must get no reportPrice; the expected list keeps the
		// request order and uses game IDs rather than store IDs.
		requested.add("funds10");
		call(() -> PurchasesManager.requestPrices(requested.toArray(new String[0])));
		List<String> expected = new ArrayList<>();
		for (String id : GAME_IDS)
		{
			expected.add("reportPrice(" + id + ", price of " + id + ")");
		}
		assertEquals(expected, calls);
	}

	@Test
	public void activityResultThatBillingDoesNotOwnIsLeftToTheActivity() throws Exception
	{
		AppActivity activity = launch(new InAppBillingService(LISTING)).get();
		assertSame(activity, AppActivity.getInstance());
		// Request code 1 was not started by billing, and true tells AppActivity to pass the result
		// on to its superclass.
		assertTrue(PurchasesManager.onActivityResult(1, 0, new Intent()));
	}
}
