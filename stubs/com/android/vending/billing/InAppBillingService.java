package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the store's billing service that the billing library binds to, which can't be had
 * here. It lists the products handed to it and answers unpaid: every buy is cancelled and nothing
 * is owned.
 */
public class InAppBillingService extends IInAppBillingService.Stub
{
	protected static final int OK = 0;
	protected static final int USER_CANCELED = 1;

	private final Map<String, String> listing;

	/**
	 * listing maps store IDs to price texts.
	 */
	public InAppBillingService(Map<String, String> listing)
	{
		this.listing = listing;
	}

	protected static Bundle response(int code)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return OK;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus)
	{
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skus.getStringArrayList("ITEM_ID_LIST"))
		{
			if (listing.containsKey(sku))
			{
				details.add(new JSONObject(Map.of("productId", sku, "type", type, "price", listing.get(sku))).toString());
			}
		}
		Bundle bundle = response(OK);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		// Every buy is refused as cancelled, while the store's service returns a pending
		// BUY_INTENT when a buy can go ahead.
		return response(USER_CANCELED);
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		// Returns no purchase lists, so nothing is owned, whereas the store's service lists the
		// owned purchases.
		return response(OK);
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		return OK;
	}

	@Override
	public int stub(int apiVersion, String packageName, String type)
	{
		return OK;
	}

	@Override
	public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload)
	{
		return response(USER_CANCELED);
	}

	@Override
	public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams)
	{
		return response(USER_CANCELED);
	}

	@Override
	public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams)
	{
		return getPurchases(apiVersion, packageName, type, continuationToken);
	}

	@Override
	public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams)
	{
		return OK;
	}
}
