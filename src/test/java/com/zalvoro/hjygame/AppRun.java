package com.zalvoro.hjygame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvoro.hjygame.config.serverApiURL;
import com.zalvoro.hjygame.config.serverSession;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * What the host does for a run: the stub server on 127.0.0.1, the app's server settings pointed at
 * it, the device's settings, and the starts that a device's tab host would make.
 */
public abstract class AppRun {

	public static final String DEVICE_ID = "860000000000001";
	protected StubServer server;
	protected ActivityController<MainActivity> mainController;

	@Before
	public void startHost() throws Exception {
		server = StubServer.start(0);
		String base = server.getBaseUrl();
		serverApiURL.serverIP = base;
		serverApiURL.uploadDataIp = base + "/monitor_platform/synTemp";
		serverApiURL.uploadPageData = base + "/monitor_platform/insertPageOriginData";
		serverApiURL.luoboAddress = base + "/cms_server/html5/pre_index.jsp";
		serverSession.personinfo = null;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId(DEVICE_ID);
	}

	@After
	public void stopHost() {
		server.stop();
	}

	/** Starts MainActivity through the launcher intent and waits until the user is known. */
	protected MainActivity startMain() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		mainController = Robolectric.buildActivity(MainActivity.class, launch).setup();
		final MainActivity main = mainController.get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return serverSession.personinfo != null && serverSession.personinfo.getUid() != null;
			}
		});
		return main;
	}

	/** Starts an activity as the tab host or an intent would, after MainActivity. */
	protected <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup();
	}

	protected <T extends Activity> T start(Class<T> cls, String... listString) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		if (listString.length > 0) {
			ArrayList<String> list = new ArrayList<String>();
			for (String s : listString) {
				list.add(s);
			}
			intent.putStringArrayListExtra("ListString", list);
		}
		return start(cls, intent).get();
	}

	/** Runs the main looper until the condition holds; fails after 15 seconds. */
	protected static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("condition not reached in time");
				}
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Lets pending replies arrive for a short while. */
	protected static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The intent the activity started last, or null. */
	protected static Intent startedBy(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** All texts shown under a view, in order. */
	protected static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			sb.append(((TextView) view).getText()).append('|');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), sb);
			}
		}
	}
}
