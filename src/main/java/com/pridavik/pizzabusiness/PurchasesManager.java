/*
 * Handles Google Play in-app purchases for the game through the anjlab BillingProcessor, sending
 * results back to native code through the native report methods. A single lazily created instance
 * keeps the processor and the context; initialize must be called first, since every other path
 * dereferences them. Game-side IDs such as "funds03" become store product IDs from string
 * resources on the way out, and are mapped back before each report. Store queries for restore and
 * prices run on new background threads, and every report to native code is posted to the GL
 * thread. Purchases and restored items are also sent to the Kochava Tracker unless AppActivity
 * says the user is in the EU.
 */
package com.pridavik.pizzabusiness;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.kochava.base.Tracker;

import java.util.List;

public class PurchasesManager
		implements BillingProcessor.IBillingHandler
{
	private native static void reportPurchaseWithJson(final String productId, final String json, final String signature);
	private native static void reportPurchaseFailed();
	private native static void reportPrice(final String productId, final String price);

	private BillingProcessor processor = null;
	private Context context = null;

	private static PurchasesManager instance;
	/**
	 * The instance is created on the first call, so initialize, release and the rest all act on
	 * the same object.
	 */
	private static PurchasesManager getInstance()
	{
		if (instance == null)
		{
			instance = new PurchasesManager();
		}
		return instance;
	}

	private void initializeService(Context ctx)
	{
		context = ctx;
		// The BillingProcessor gets this object as its handler, so the purchase, error and init
		// callbacks below come from it.
		processor = new BillingProcessor(ctx, ctx.getResources().getString(R.string.rsa_key), this);
	}

	private void releaseService()
	{
		// The guard covers release being called before initialize; processor is not set back to
		// null afterwards.
		if (processor != null)
		{
			processor.release();
		}
	}

	private boolean onActivityResultInternal(int requestCode, int resultCode, Intent data)
	{
		// The processor's result is negated, so this returns true when the processor did not
		// handle the activity result.
		return !processor.handleActivityResult(requestCode, resultCode, data);
	}

	private void purchaseInternal(final String purchaseID)
	{
		AppActivity.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The cast needs the context given to initialize to be an Activity, because the
				// purchase flow is launched from it.
				processor.purchase((Activity) context, purchaseIDFromGameToSystem(purchaseID));
			}
		});
	}

	private void restorePurchasesInternal()
	{
		// Loading owned purchases from the store runs on its own thread; if it returns false,
		// nothing is reported, not even reportPurchaseFailed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (processor.loadOwnedPurchasesFromGoogle())
				{
					AppActivity.getInstance().runOnGLThread(new Runnable() {
						@Override
						public void run() {
							// Each owned product with transaction details is reported again under
							// its game ID, so native code sees restored items as ordinary
							// purchases.
							List<String> productIds = processor.listOwnedProducts();
							for (String productId : productIds)
							{
								TransactionDetails details = processor.getPurchaseTransactionDetails(productId);
								if (details != null)
								{
									reportPurchaseWithJson(purchaseIDFromSystemToGame(productId), details.purchaseInfo.responseData, details.purchaseInfo.signature);
									if (!AppActivity.isEUUser())
									{
										// The tracked price comes from the fixed table in
										// getPriceFromProductId, not from the store.
										Tracker.sendEvent(new Tracker.Event(6)
										.setPrice(getPriceFromProductId(details.purchaseInfo.purchaseData.productId))
										.setName(details.purchaseInfo.purchaseData.productId)
										.setGooglePlayReceipt(details.purchaseInfo.responseData, details.purchaseInfo.signature));
									}
								}
							}
						}
					});
				}
			}
		}).start();
	}

	private void requestPricesInternal(final String[] purchaseIDs)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each ID is looked up one after another on this single thread; a missing listing
				// is only logged, so native code gets no reportPrice for that ID.
				for (String purchaseID : purchaseIDs)
				{
					final SkuDetails details = processor.getPurchaseListingDetails(purchaseIDFromGameToSystem(purchaseID));
					if (details != null)
					{
						Log.e("PurchasesManager", "SKU details for ID = " + purchaseID + " received, price = " + details.priceText);
						AppActivity.getInstance().runOnGLThread(new Runnable() {
							@Override
							public void run() {
								// The store's productId is mapped back, so the price reaches
								// native code under the game ID, e.g. "funds03" rather than the
								// addfunds3_purchase string.
								reportPrice(purchaseIDFromSystemToGame(details.productId), details.priceText);
							}
						});
					}
					else
					{
						Log.e("PurchasesManager", "Unable to get SKU details for ID = " + purchaseID);
					}
				}
			}
		}).start();
	}

	/**
	 * The game ID is mapped to the string-resource product ID; an ID with no match, e.g. "foo", is
	 * passed through unchanged.
	 */
	private String purchaseIDFromGameToSystem(String purchaseID)
	{
		if (purchaseID.equals("funds01"))
		{
			return context.getResources().getString(R.string.addfunds1_purchase);
		}
		else if (purchaseID.equals("funds02"))
		{
			return context.getResources().getString(R.string.addfunds2_purchase);
		}
		else if (purchaseID.equals("funds03"))
		{
			return context.getResources().getString(R.string.addfunds3_purchase);
		}
		else if (purchaseID.equals("funds04"))
		{
			return context.getResources().getString(R.string.addfunds4_purchase);
		}
		else if (purchaseID.equals("funds05"))
		{
			return context.getResources().getString(R.string.addfunds5_purchase);
		}
		else if (purchaseID.equals("funds06"))
		{
			return context.getResources().getString(R.string.addfunds6_purchase);
		}
		else if (purchaseID.equals("funds07"))
		{
			return context.getResources().getString(R.string.addfunds7_purchase);
		}
		else if (purchaseID.equals("funds08"))
		{
			return context.getResources().getString(R.string.addfunds8_purchase);
		}
		else if (purchaseID.equals("funds09"))
		{
			return context.getResources().getString(R.string.addfunds9_purchase);
		}
		else if (purchaseID.equals("removeads"))
		{
			return context.getResources().getString(R.string.removeads_purchase);
		}
		else if (purchaseID.equals("unlockall"))
		{
			return context.getResources().getString(R.string.unlockall_purchase);
		}
		else
		{
			return purchaseID;
		}
	}

	/**
	 * Reverse of purchaseIDFromGameToSystem, comparing against the same resource strings; store
	 * IDs with no match are returned as they are.
	 */
	private String purchaseIDFromSystemToGame(String purchaseID)
	{
		if (purchaseID.equals(context.getResources().getString(R.string.addfunds1_purchase)))
		{
			return "funds01";
		}
		else if (purchaseID.equals(context.getResources().getString(R.string.addfunds2_purchase)))
		{
			return "funds02";
		}
		else if (purchaseID.equals(context.getResources().getString(R.string.addfunds3_purchase)))
		{
			return "funds03";
		}
		else if (purchaseID.equals(context.getResources().getString(R.string.addfunds4_purchase)))
		{
			return "funds04";
		}
		else if (purchaseID.equals(context.getResources().getString(R.string.addfunds5_purchase)))
		{
			return "funds05";
		}
		else if (purchaseID.equals(context.getResources().getString(R.string.addfunds6_purchase)))
		{
			return "funds06";
		}
		else if (purchaseID.equals(context.getResources().getString(R.string.addfunds7_purchase)))
		{
			return "funds07";
		}
		else if (purchaseID.equals(context.getResources().getString(R.string.addfunds8_purchase)))
		{
			return "funds08";
		}
		else if (purchaseID.equals(context.getResources().getString(R.string.addfunds9_purchase)))
		{
			return "funds09";
		}
		else if (purchaseID.equals(context.getResources().getString(R.string.removeads_purchase)))
		{
			return "removeads";
		}
		else if (purchaseID.equals(context.getResources().getString(R.string.unlockall_purchase)))
		{
			return "unlockall";
		}
		else
		{
			return purchaseID;
		}
	}

	/**
	 * The price is looked up from store IDs, not game IDs; e.g. the addfunds9_purchase string
	 * gives 24.99, and any unknown ID gives 0.00.
	 */
	private double getPriceFromProductId(String productId)
	{
		if (productId.equals(context.getResources().getString(R.string.addfunds1_purchase)))
		{
			return 0.99;
		}
		else if (productId.equals(context.getResources().getString(R.string.addfunds2_purchase)))
		{
			return 1.99;
		}
		else if (productId.equals(context.getResources().getString(R.string.addfunds3_purchase)))
		{
			return 4.99;
		}
		else if (productId.equals(context.getResources().getString(R.string.addfunds4_purchase)))
		{
			return 2.99;
		}
		else if (productId.equals(context.getResources().getString(R.string.addfunds5_purchase)))
		{
			return 9.99;
		}
		else if (productId.equals(context.getResources().getString(R.string.addfunds6_purchase)))
		{
			return 2.99;
		}
		else if (productId.equals(context.getResources().getString(R.string.addfunds7_purchase)))
		{
			return 4.99;
		}
		else if (productId.equals(context.getResources().getString(R.string.addfunds8_purchase)))
		{
			return 9.99;
		}
		else if (productId.equals(context.getResources().getString(R.string.addfunds9_purchase)))
		{
			return 24.99;
		}
		else if (productId.equals(context.getResources().getString(R.string.removeads_purchase)))
		{
			return 1.99;
		}
		else if (productId.equals(context.getResources().getString(R.string.unlockall_purchase)))
		{
			return 4.99;
		}
		else
		{
			return 0.00;
		}
	}

	@Override
	public void	onBillingInitialized()
	{

	}

	@Override
	public void	onProductPurchased(final String productId, final TransactionDetails details)
	{
		// Each purchase is consumed as soon as it is delivered, before it is reported to native
		// code.
		processor.consumePurchase(productId);
		AppActivity.getInstance().runOnGLThread(new Runnable() {
			@Override
			public void run() {
				// The raw response data and signature are passed on unchanged, so native code gets
				// the receipt as the store sent it.
				String json = details.purchaseInfo.responseData;
				String signature = details.purchaseInfo.signature;
				reportPurchaseWithJson(purchaseIDFromSystemToGame(productId), json, signature);
				if (!AppActivity.isEUUser())
				{
					Tracker.sendEvent(new Tracker.Event(6)
					.setPrice(getPriceFromProductId(productId))
					.setName(productId)
					.setGooglePlayReceipt(json, signature));
				}
			}
		});
	}

	@Override
	public void	onBillingError(int reason, Throwable error)
	{
		// The error may be null, so only the reason code is certain; either way a failure is
		// reported.
		if (error != null)
		{
			Log.e("PurchasesManager", "ERROR (" + reason +"): " + error.getMessage());
			error.printStackTrace();
		}
		AppActivity.getInstance().runOnGLThread(new Runnable() {
			@Override
			public void run() {
				reportPurchaseFailed();
			}
		});
	}

	@Override
	public void	onPurchaseHistoryRestored()
	{

	}

	public static void initialize(Context context)
	{
		getInstance().initializeService(context);
	}

	public static void onResume()
	{

	}

	public static void release()
	{
		getInstance().releaseService();
	}

	public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		return getInstance().onActivityResultInternal(requestCode, resultCode, data);
	}

	public static void purchase(final String purchaseID)
	{
		getInstance().purchaseInternal(purchaseID);
	}

	/**
	 * With no connection, the user sees a toast and the restore is skipped, with no report to
	 * native code.
	 */
	public static void restorePurchases()
	{
		if (!AppActivity.isConnectedToInternet())
		{
			AppActivity.ShowToast("No internet connection", Toast.LENGTH_LONG);
			return;
		}
		getInstance().restorePurchasesInternal();
	}

	public static void requestPrices(final String[] purchaseIDs)
	{
		getInstance().requestPricesInternal(purchaseIDs);
	}
}
