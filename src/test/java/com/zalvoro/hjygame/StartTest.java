/*
 * Robolectric tests that drive the app from a started MainActivity: its four tabs, the sliding
 * menu's rows, the image-cache clear dialog, sign-in and sign-off, and a profile kept across a
 * restart. Each test begins with startMain from AppRun. The tests read shared state through the
 * static serverSession.personinfo and MainActivity.getSlidingMenu(), so within a test the order of
 * clicks decides what each assertion sees. The stub server held in server is queried for the user,
 * the usage reports and the device id the app sent it.
 */
package com.zalvoro.hjygame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvoro.hjygame.config.serverSession;
import com.zalvoro.hjygame.personcenter.PersonCenterUpdateActivity;
import com.zalvoro.hjygame.personcenter.PersonCnterIdeaActivity;
import com.zalvoro.hjygame.personcenter.download.DownloadManagerActivity;
import com.zalvoro.hjygame.personcenter.editinfo.PersonInfoEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppRun {

	@Test
	public void startGetsUidAndFourTabsAndPersonButtonOpensMenu() {
		MainActivity main = startMain();
		// Tags and content activities pair up by index, so both arrays must keep the same length
		// and order.
		String[] tabs = { "精选", "游戏", "应用", "排名" };
		Class<?>[] screens = { JHActivity.class, YXActivity.class, YYActivity.class, PMActivity.class };
		for (int i = 0; i < tabs.length; i++) {
			TabHost.TabSpec spec = shadowOf(main.getTabHost()).getSpecByTag(tabs[i]);
			assertEquals(screens[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
		}
		// The uid the app got at start must already be known to the stub server, and the device
		// token stored with it must be DEVICE_ID.
		assertNotNull(server.user(serverSession.personinfo.getUid()));
		assertEquals(DEVICE_ID, serverSession.personinfo.getDeviceTokenid());
		JHActivity jh = start(JHActivity.class);
		assertFalse(MainActivity.getSlidingMenu().isMenuShowing());
		// One button toggles the menu: the first click opens it and a second closes it.
		jh.findViewById(R.id.commend_person_btn).performClick();
		assertTrue(MainActivity.getSlidingMenu().isMenuShowing());
		jh.findViewById(R.id.commend_person_btn).performClick();
		assertFalse(MainActivity.getSlidingMenu().isMenuShowing());
	}

	@Test
	public void menuRowsOpenTheirScreens() {
		MainActivity main = startMain();
		View menu = MainActivity.getSlidingMenu().getMenu();
		int[] rows = { R.id.iv_person_information_editor, R.id.rl_person_information_download,
				R.id.rl_person_information_update, R.id.rl_person_information_idea };
		Class<?>[] screens = { PersonInfoEditActivity.class, DownloadManagerActivity.class,
				PersonCenterUpdateActivity.class, PersonCnterIdeaActivity.class };
		for (int i = 0; i < rows.length; i++) {
			// Each row's intent is read with startedBy(main) before the next click, so each
			// assertion sees only what that row started.
			menu.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), startedBy(main).getComponent().getClassName());
		}
	}

	@Test
	public void clearAsksThenEmptiesTheImageCaches() {
		startMain();
		ImageLoader.getInstance().getMemoryCache().put("http://127.0.0.1/cached.png_2x2", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
		// Clicking the clear row only asks, so the bitmap put in above stays cached until the
		// dialog is confirmed.
		MainActivity.getSlidingMenu().getMenu().findViewById(R.id.rl_person_information_clear).performClick();
		assertNotNull(ImageLoader.getInstance().getMemoryCache().get("http://127.0.0.1/cached.png_2x2"));
		// The question shows whole in the dialog, a fifth of the screen high.
		settle(0);
		TextView question = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_view_phone);
		// The text's laid-out height must fit in the view, and the view must end inside its
		// parent, so no line of the question is cut.
		assertTrue(question.getHeight() >= question.getLayout().getHeight()
				&& question.getBottom() <= ((View) question.getParent()).getHeight());
		// ll_view_call is the dialog's confirming view; after it the cache entry is gone and a
		// toast reports the clear.
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_view_call).performClick();
		assertEquals(null, ImageLoader.getInstance().getMemoryCache().get("http://127.0.0.1/cached.png_2x2"));
		assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signInThenSignOffReturnsToTheDeviceUser() {
		final MainActivity main = startMain();
		final String deviceUid = serverSession.personinfo.getUid();
		// The update list has counted two updates on this device.
		serverSession.personinfo.setAppUpdateCount(2);
		View menu = MainActivity.getSlidingMenu().getMenu();
		menu.findViewById(R.id.tv_person_name).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		login.findViewById(R.id.person_center_login_byqq).performClick();
		// Login through the byqq button finishes asynchronously; a loginType key in the
		// hjygame_userinfo preferences marks that it is done.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.getSharedPreferences("hjygame_userinfo", Context.MODE_PRIVATE).contains("loginType");
			}
		});
		final String accountUid = serverSession.personinfo.getUid();

		menu.findViewById(R.id.tv_sign_off).performClick();
		// Sign-off asks first; confirming brings back the device uid read before login, which is
		// what the wait checks.
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_view_call).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return deviceUid.equals(serverSession.personinfo.getUid());
			}
		});
		// The account uid must differ from the device uid, or the wait above would have passed
		// with no sign-off at all.
		assertNotEquals(deviceUid, accountUid);
		// After sign-off no uid is stored, yet the update count set before login still shows as a
		// visible badge reading 2.
		assertFalse(main.getSharedPreferences("hjygame_userinfo", Context.MODE_PRIVATE).contains("uid"));
		TextView badge = (TextView) menu.findViewById(R.id.btn_person_center_update_count);
		assertEquals("2", badge.getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());
	}

	@Test
	public void savedProfileAndUsageTimeComeBackOnTheNextStart() {
		MainActivity main = startMain();
		String uid = serverSession.personinfo.getUid();
		serverSession.personinfo.setUserName("小明");
		// saveUserInfo also refreshes the menu's name view, as the next assertion shows.
		MainActivity.saveUserInfo();
		TextView name = (TextView) MainActivity.getSlidingMenu().getMenu().findViewById(R.id.tv_person_name);
		assertEquals("小明", name.getText().toString());
		// The activity is torn down and the static personinfo cleared, so values read after the
		// restart can only come from what was saved.
		mainController.pause().stop().destroy();

		serverSession.personinfo = null;
		main = startMain();
		assertEquals(uid, serverSession.personinfo.getUid());
		assertEquals("小明", serverSession.personinfo.getUserName());
		// Exactly one usage report arrives after the restart, and it carries DEVICE_ID.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.usageReports().size() == 1;
			}
		});
		assertTrue(server.usageReports().get(0).contains(DEVICE_ID));
	}
}
