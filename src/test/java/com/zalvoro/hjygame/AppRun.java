/*
 * Base class for Robolectric runs of the app: before each test it starts a stub server, points
 * serverApiURL at it, resets static state the app keeps across activities, and fakes mounted
 * storage and a device id; after each test it stops the server. Subclasses open screens with
 * startMain and start, drive them with waitFor, settle, pull and tap, and read results with rows,
 * startedBy and texts.
 */
package com.zalvoro.hjygame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.zalvoro.hjygame.config.serverApiURL;
import com.zalvoro.hjygame.config.serverSession;
import com.zalvoro.hjygame.db.Dao;
import com.zalvoro.hjygame.personcenter.download.Gvariable;
import com.zalvoro.hjygame.search.SSActivity;
import com.zalvoro.hjygame.watcher.DownloadWatchedImpl;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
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
		// These fields are static, so every activity started afterwards builds its requests from
		// the stub server's address.
		serverApiURL.serverIP = base;
		serverApiURL.uploadDataIp = base + "/monitor_platform/synTemp";
		serverApiURL.uploadPageData = base + "/monitor_platform/insertPageOriginData";
		// What a new process starts with: no user, no download registries, no screen singletons.
		serverSession.personinfo = null;
		// These static collections outlive a single test in the same JVM, so they are emptied to
		// keep one run's downloads out of the next.
		Gvariable.downloads.clear();
		Gvariable.downings.clear();
		Gvariable.downingvos.clear();
		Gvariable.packnames.clear();
		Gvariable.urlAndIds.clear();
		SSActivity.searchWord = null;
		// Reflection nulls two private static singleton fields, so each run builds them anew
		// instead of reusing ones made under a previous run's application.
		for (Field single : new Field[] { Dao.class.getDeclaredField("dao"),
				DownloadWatchedImpl.class.getDeclaredField("mInstance") }) {
			single.setAccessible(true);
			single.set(null, null);
		}
		// Storage is reported mounted and the device id is fixed, so code that reads them gets the
		// same values every run.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId(DEVICE_ID);
	}

	@After
	public void stopHost() {
		server.stop();
	}

	/** Points the app's server setting at a closed port (down) or back at the stub server (up). */
	protected void network(boolean up) {
		serverApiURL.serverIP = up ? server.getBaseUrl() : "http://127.0.0.1:1";
	}

	/** Starts MainActivity through the launcher intent and waits until the user is known. */
	protected MainActivity startMain() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// setup takes the activity through create, start, resume and becoming visible.
		mainController = Robolectric.buildActivity(MainActivity.class, launch).setup();
		final MainActivity main = mainController.get();
		// The wait ends only once a user with a uid is in serverSession, which startHost set to
		// null, so a user from an earlier run cannot end it early.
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
		// Strings, if any, travel as one ArrayList extra named ListString; with none, no extra is
		// set.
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
				// Idling the main looper runs queued messages, such as replies posted back from
				// background threads, before the condition is checked.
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
		// One last idle runs anything posted during the final sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The list's own adapter, without the pull layouts' header and footer. */
	protected static ListAdapter rows(PullToRefreshListView list) {
		ListAdapter a = list.getRefreshableView().getAdapter();
		// A list with headers or footers wraps its adapter in a HeaderViewListAdapter whose counts
		// include them; unwrapping leaves only the data rows.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** A pull released past its threshold: the list goes refreshing, then its listener runs for that end. */
	@SuppressWarnings("unchecked")
	protected static void pull(PullToRefreshListView list, boolean up) {
		try {
			// The private mode field and setState are set by reflection to put the list in the
			// state a real pull leaves it in, with the mode matching the chosen end.
			Field mode = PullToRefreshBase.class.getDeclaredField("mCurrentMode");
			mode.setAccessible(true);
			mode.set(list, up ? PullToRefreshBase.Mode.PULL_FROM_END : PullToRefreshBase.Mode.PULL_FROM_START);
			Method state = PullToRefreshBase.class.getDeclaredMethod("setState", PullToRefreshBase.State.class,
					boolean[].class);
			state.setAccessible(true);
			state.invoke(list, PullToRefreshBase.State.REFRESHING, new boolean[] { true });
			// The listener is read from the private field and called for the chosen end in place
			// of the release gesture.
			Field field = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
			field.setAccessible(true);
			PullToRefreshBase.OnRefreshListener2<ListView> listener = (PullToRefreshBase.OnRefreshListener2<ListView>) field
					.get(list);
			if (up) {
				listener.onPullUpToRefresh(list);
			} else {
				listener.onPullDownToRefresh(list);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** A finger put down and lifted at x without moving, as a tap on a pager. */
	protected static void tap(View pager, float x) {
		// Both events share x and y, so the moved distance is 0 and stays under any touch slop; 50
		// ms pass between down and up.
		pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
		pager.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, 10, 0));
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
		// Views that are not visible are skipped together with everything under them.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			// Each text is followed by a bar, so two views reading A and B give A|B| in
			// depth-first order.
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
