package com.kochava.base;

import android.util.Log;

/**
 * Stand-in for the attribution tracker, which no registry serves: it logs each event instead of
 * sending it.
 */
public class Tracker
{
	public static class Event
	{
		private final int type;
		private double price;
		private String name;
		private String receipt;

		public Event(int type)
		{
			this.type = type;
		}

		public Event setPrice(double price)
		{
			this.price = price;
			return this;
		}

		public Event setName(String name)
		{
			this.name = name;
			return this;
		}

		public Event setGooglePlayReceipt(String json, String signature)
		{
			receipt = json + " " + signature;
			return this;
		}
	}

	public static void sendEvent(Event event)
	{
		Log.i("Tracker", "event " + event.type + ": " + event.name + ", price " + event.price + ", receipt " + event.receipt);
	}
}
