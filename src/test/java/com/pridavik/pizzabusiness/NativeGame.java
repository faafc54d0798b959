/*
 * Takes the native game's place for the tests. Robolectric shadows replace the wrappers' native
 * callbacks and append each one to calls as name(args). launch binds a given store and builds the
 * activity. call runs test code on the GL thread the way the engine would, then waits for every
 * thread it touched. calls is shared by every test and cleared by launch after setup, so it holds
 * only what has happened since. Both launch and call need AppActivity's static instance, which
 * exists only after a launch.
 */
package com.pridavik.pizzabusiness;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the native game code, which can't be had here: it makes the game's calls on the GL
 * thread as the engine does, and its shadows stand for the native methods, recording each call.
 */
public class NativeGame
{
	/**
	 * Synchronized because callbacks can arrive from the GL, UI and worker threads.
	 */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	interface Call
	{
		void run() throws Exception;
	}

	private static void record(String name, String... args)
	{
		// record("onVideoWatched", "Home") gives onVideoWatched(Home); with no arguments it gives
		// name().
		String call = name + "(" + String.join(", ", args) + ")";
		calls.add(call);
		System.out.println("native: " + call);
	}

	@Implements(IronSourceWrapper.class)
	public static class Ads
	{
		@Implementation
		protected static void onVideoReady()
		{
			record("onVideoReady");
		}

		@Implementation
		protected static void onVideoStarted()
		{
			record("onVideoStarted");
		}

		@Implementation
		protected static void onVideoEnded()
		{
			record("onVideoEnded");
		}

		@Implementation
		protected static void onVideoWatched(String placement)
		{
			record("onVideoWatched", placement);
		}

		@Implementation
		protected static void onInterstitialDidFailToShow()
		{
			record("onInterstitialDidFailToShow");
		}

		@Implementation
		protected static void onInitialized()
		{
			record("onInitialized");
		}
	}

	@Implements(PurchasesManager.class)
	public static class Billing
	{
		@Implementation
		protected static void reportPurchaseWithJson(String productId, String json, String signature)
		{
			record("reportPurchaseWithJson", productId, json, signature);
		}

		@Implementation
		protected static void reportPurchaseFailed()
		{
			record("reportPurchaseFailed");
		}

		@Implementation
		protected static void reportPrice(String productId, String price)
		{
			record("reportPrice", productId, price);
		}
	}

	/**
	 * Registers the store's billing service, launches the game as Android does and waits until
	 * billing has bound and restored its history.
	 */
	static ActivityController<AppActivity> launch(InAppBillingService store)
	{
		// Robolectric hands store to a bindService whose intent matches this action and package.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		// AsyncTasks then run at once on the thread that executes them, so billing work started
		// during setup finishes before setup returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
		// Drops what setup itself caused, such as restored purchases, so tests see only the calls
		// they make.
		calls.clear();
		return game;
	}

	/**
	 * Makes a call on the GL thread, then waits until what it started has delivered: its worker
	 * threads, then the UI thread, then the GL thread.
	 */
	static void call(Call call) throws Exception
	{
		// Snapshot of the live threads, so that threads started by the call can be told apart and
		// joined.
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		onGLThread(call);
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			// Daemon threads are not joined; a new non-daemon thread that never ends would hang
			// call here.
			if (!before.contains(thread) && !thread.isDaemon())
			{
				thread.join();
			}
		}
		// Runs all UI-thread work posted so far, including what the joined workers posted.
		shadowOf(Looper.getMainLooper()).idle();
		// An empty task queued behind anything the UI thread posted to the GL thread; once it has
		// run, those posts have run too.
		onGLThread(() -> {});
	}

	private static void onGLThread(Call call) throws Exception
	{
		CountDownLatch done = new CountDownLatch(1);
		Exception[] error = new Exception[1];
		// The latch holds the test thread until the task ends. An Exception thrown there is kept
		// in error and rethrown on the test thread, and finally releases the latch even for other
		// throwables.
		AppActivity.getInstance().runOnGLThread(() -> {
			try
			{
				call.run();
			}
			catch (Exception e)
			{
				error[0] = e;
			}
			finally
			{
				done.countDown();
			}
		});
		done.await();
		if (error[0] != null)
		{
			throw error[0];
		}
	}
}
