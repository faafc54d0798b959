package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * Stand-in for the cocos2d-x engine's activity, which can't be had here: no renderer and no native
 * library. Its one thread of its own stands for the engine's GL thread.
 */
public class Cocos2dxActivity extends Activity
{
	private Handler glHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		HandlerThread glThread = new HandlerThread("GLThread");
		glThread.start();
		glHandler = new Handler(glThread.getLooper());
	}

	public void runOnGLThread(Runnable runnable)
	{
		glHandler.post(runnable);
	}
}
