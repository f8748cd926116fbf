/*
 * Drives the app's download flows end to end under Robolectric. The tests tap rows in the ranking,
 * game and update lists and in the download manager. They then check the row labels, the shared
 * Gvariable registries, the Dao table, the files on external storage, the test server's records
 * and the intents started. A Gate watcher is registered before each test and sees every report
 * from the download thread. It can block that thread at a chosen byte count so a pause tap lands
 * mid-download, and it is always released after the test. Helpers fake installed packages and APK
 * archive info in the shadow package manager, rebuild the registries as a fresh start would, and
 * fetch what the server serves.
 */
package com.zalvoro.hjygame.personcenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvoro.hjygame.AppRun;
import com.zalvoro.hjygame.MainActivity;
import com.zalvoro.hjygame.PMActivity;
import com.zalvoro.hjygame.YXActivity;
import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.config.serverSession;
import com.zalvoro.hjygame.db.Dao;
import com.zalvoro.hjygame.detail.DetailMainActivity;
import com.zalvoro.hjygame.entity.game_xy_entity;
import com.zalvoro.hjygame.entity.pm_jingpin_entity;
import com.zalvoro.hjygame.myapplication.HjyApplication;
import com.zalvoro.hjygame.personcenter.download.DownloadManageVo;
import com.zalvoro.hjygame.personcenter.download.DownloadManagerActivity;
import com.zalvoro.hjygame.personcenter.download.DownloadingAdapter;
import com.zalvoro.hjygame.personcenter.download.FileInfo;
import com.zalvoro.hjygame.personcenter.download.Gvariable;
import com.zalvoro.hjygame.swipe.SwipeLayout;
import com.zalvoro.hjygame.watcher.DownloadWatchedImpl;
import com.zalvoro.hjygame.watcher.DownloadWatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Downloads from list rows, the download manager, restoring at start and updates. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends AppRun {

	/**
	 * Key the gate is registered under with DownloadWatchedImpl; the same key removes it after
	 * each test.
	 */
	private static final String GATE = "DownloadTest.gate";
	/**
	 * Replaced before every test, so recorded sizes, latches and completedOn never carry over
	 * between tests.
	 */
	private Gate gate;

	/**
	 * A watcher that records what the download thread reports and can hold that thread at a
	 * chosen size, as a slow network would, so a tap lands while the download runs.
	 */
	static class Gate implements DownloadWatcher {
		/**
		 * Completed sizes of every state-2 report, in order. It is synchronized because the
		 * download thread appends while the test thread reads and clears it. assertResumedFrom
		 * reads entry 0, so tests clear the list just before resuming.
		 */
		final List<Integer> sizes = Collections.synchronizedList(new ArrayList<Integer>());
		/**
		 * Byte count at which the next state-2 report blocks; Integer.MAX_VALUE means no hold is
		 * armed.
		 */
		volatile int holdAt = Integer.MAX_VALUE;
		/**
		 * held reaches zero when the download thread hits holdAt, and open lets that thread go on.
		 * Both are swapped by holdAt(int) from the test thread, hence volatile.
		 */
		volatile CountDownLatch held = new CountDownLatch(1), open = new CountDownLatch(1);
		/**
		 * Thread that delivered the state-3 report. Tests reset it to null to wait for the next
		 * finish and compare it with the main looper's thread.
		 */
		volatile Thread completedOn;

		public void toNotify(FileInfo f) {
			// State 3 counts as finished here; only the reporting thread is kept.
			if (f.getState() == 3) {
				completedOn = Thread.currentThread();
			} else if (f.getState() == 2) {
				// Recorded before the hold check, so the size that triggers the hold is in the
				// list too.
				sizes.add(f.getCompletedSize());
				if (f.getCompletedSize() >= holdAt) {
					// Disarmed before blocking, so one armed hold stops the thread once and later
					// reports pass straight through.
					holdAt = Integer.MAX_VALUE;
					held.countDown();
					try {
						// Bounded wait: if nothing opens the gate, the download thread goes on
						// after ten seconds instead of hanging.
						open.await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						// Restores the interrupt flag so the download code can still see it.
						Thread.currentThread().interrupt();
					}
				}
			}
		}

		/**
		 * Arms a hold. New latches are set before the volatile threshold, so a download thread
		 * that reads the new holdAt also sees the new latches, not spent ones. For example,
		 * holdAt(64 * 1024) blocks the first report of 65536 bytes or more.
		 */
		void holdAt(int size) {
			held = new CountDownLatch(1);
			open = new CountDownLatch(1);
			holdAt = size;
		}
	}

	@Before
	public void addGate() {
		gate = new Gate();
		// Registered before any download starts, so the first report already reaches the gate.
		DownloadWatchedImpl.getInstance().add(GATE, gate);
	}

	@After
	public void openGate() {
		// Releases a download thread still held when a test ends or fails, so it does not wait out
		// its ten seconds into the next test.
		gate.open.countDown();
		// Removal keeps this gate from receiving reports from later tests.
		DownloadWatchedImpl.getInstance().remove(GATE);
	}

	@Test
	public void rankingRowDownloadsPausesResumesFromItsSizeAndStartsTheInstaller() throws Exception {
		startMain();
		PMActivity pm = start(PMActivity.class);
		PullToRefreshListView list = firstList(pm);
		pm_jingpin_entity app = (pm_jingpin_entity) rows(list).getItem(0);
		// Row views are tagged with this key plus a suffix: _tv for the label, _bar for the
		// progress, _btn for the download button and _fl for the progress frame.
		String key = app.getDownload_url() + "-" + app.getAppId();
		// Gives the package manager archive info for the path the download will write, so the
		// finished file reads as this package.
		archive(plainPath(key), app.getPackageName());
		TextView tv = (TextView) list.findViewWithTag(key + "_tv");
		View bar = list.findViewWithTag(key + "_bar");

		gate.holdAt(64 * 1024);
		list.findViewWithTag(key + "_btn").performClick();
		// The download thread is now blocked at 64 KiB or more, partway through the file.
		waitFor(() -> gate.held.getCount() == 0);
		// Lets the UI thread handle the progress posted before the hold.
		settle(200);
		assertEquals(View.VISIBLE, list.findViewWithTag(key + "_fl").getVisibility());
		// One or two digits, the first nonzero, so any rate from 1% to 99%: started but not
		// finished.
		assertTrue(tv.getText().toString(), tv.getText().toString().matches("[1-9][0-9]?%"));
		int saved = pause(bar, key);
		assertEquals("继续", tv.getText().toString());
		// The size kept on pause is the one the Dao table stores for its first record.
		assertEquals(saved, Dao.getDaoInstance(pm).getInfos().get(0).getCompletedSize());

		// Cleared so entry 0 is the first size reported by the resumed transfer.
		gate.sizes.clear();
		bar.performClick();
		// 安装 replaces the percentage only once the file is complete, and completedOn proves the
		// finished report arrived.
		waitFor(() -> gate.completedOn != null && "安装".equals(tv.getText().toString()));
		assertResumedFrom(saved);
		// The server files the finished, not yet installed download as "0"; after an install it
		// holds "1".
		assertEquals("0", server.downloads(DEVICE_ID).get(app.getAppId()));
		File file = new File(plainPath(key));
		// The whole file equals the served bytes, so the resumed part was appended at the right
		// offset.
		assertArrayEquals(served(app.getDownload_url()), Files.readAllBytes(file.toPath()));
		assertInstaller(startedBy(pm), file);
		// On finish the key leaves Gvariable.downloads and its record leaves the Dao table.
		assertNull(Gvariable.downloads.get(key));
		assertTrue(Dao.getDaoInstance(pm).getInfos().isEmpty());
		// The lists on screen read these registries, so they change on the UI thread.
		assertSame(Looper.getMainLooper().getThread(), gate.completedOn);
	}

	@Test
	public void installedRowOpensTheAppAndAGoneAppAsksThenReturnsToDownload() throws Exception {
		startMain();
		PMActivity pm = start(PMActivity.class);
		PullToRefreshListView list = firstList(pm);
		pm_jingpin_entity app = (pm_jingpin_entity) rows(list).getItem(0);
		String key = app.getDownload_url() + "-" + app.getAppId();
		archive(plainPath(key), app.getPackageName());
		TextView tv = (TextView) list.findViewWithTag(key + "_tv");
		Button btn = (Button) list.findViewWithTag(key + "_btn");
		btn.performClick();
		// No hold is armed, so the download runs straight through to 安装.
		waitFor(() -> gate.completedOn != null && "安装".equals(tv.getText().toString()));

		// With broadcast true, PACKAGE_ADDED reaches the app, which reports the install to the
		// server.
		install(app.getPackageName(), true);
		// Each list that shows the app reports the install, with its progress dialog up until the reply.
		waitFor(() -> "打开".equals(btn.getText().toString())
				&& ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		assertEquals("1", server.downloads(DEVICE_ID).get(app.getAppId()));
		// An installed app hides the progress frame.
		assertEquals(View.GONE, list.findViewWithTag(key + "_fl").getVisibility());
		btn.performClick();
		// Tapping 打开 starts an intent for the installed package.
		assertEquals(app.getPackageName(), startedBy(pm).getComponent().getPackageName());

		// The package is removed without any broadcast, so the row still reads 打开.
		shadowOf(pm.getPackageManager()).removePackage(app.getPackageName());
		btn.performClick();
		// Confirms the dialog that the tap on a missing app brings up.
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_view_call).performClick();
		// The server drops the record and the button label clears, ready for a fresh download.
		waitFor(() -> !server.downloads(DEVICE_ID).containsKey(app.getAppId()) && "".equals(btn.getText().toString()));
		assertEquals(View.VISIBLE, btn.getVisibility());
		assertEquals(View.GONE, list.findViewWithTag(key + "_fl").getVisibility());
	}

	@Test
	public void managerPausesContinuesAndDeletesARunningDownload() throws Exception {
		startMain();
		YXActivity yx = start(YXActivity.class);
		PullToRefreshListView list = firstList(yx);
		// Second row of the game list; game_xy_entity keys use getID rather than getAppId.
		game_xy_entity app = (game_xy_entity) rows(list).getItem(1);
		String key = app.getDownload_url() + "-" + app.getID();
		// 48 KiB, so the hold comes at 49152 bytes or more.
		gate.holdAt(48 * 1024);
		list.findViewWithTag(key + "_btn").performClick();
		waitFor(() -> gate.held.getCount() == 0);
		int saved = pause(list.findViewWithTag(key + "_bar"), key);
		// Another list draws its rows after the one that started the download.
		firstList(start(PMActivity.class));

		DownloadManagerActivity dm = start(DownloadManagerActivity.class);
		TextView count = (TextView) dm.findViewById(R.id.tv_downloading_count);
		waitFor(() -> "正在下载(1)".equals(count.getText().toString()));
		ListView ing = (ListView) dm.findViewById(R.id.lv_person_ceneter_downloading);
		TextView state = (TextView) ing.findViewWithTag(key + "_statetv");
		TextView rate = (TextView) ing.findViewWithTag(key + "_ratetv");
		assertEquals("继续", state.getText().toString());
		// The rate label shows the rate kept in Gvariable.downings for this key.
		assertEquals(Gvariable.downings.get(key).getRate() + "%", rate.getText().toString());

		// Holds again 64 KiB past the kept size so the continued download is caught mid-file;
		// saved 49152 gives a hold at 114688.
		gate.holdAt(saved + 64 * 1024);
		state.performClick();
		// The label flips at once on the tap, before any bytes arrive.
		assertEquals("暂停", state.getText().toString());
		waitFor(() -> gate.held.getCount() == 0);
		settle(200);
		assertEquals(Gvariable.downings.get(key).getRate() + "%", rate.getText().toString());
		// The size grew past the pause point, so the download really continued.
		assertTrue(Gvariable.downings.get(key).getCompletedSize() > saved);
		// The manager's state label pauses just as the list's progress bar does.
		pause(state, key);
		assertEquals("继续", state.getText().toString());

		// The row view tagged with the bare key is the delete control; after it, every registry
		// and the table have lost the key.
		ing.findViewWithTag(key).performClick();
		assertNull(Gvariable.downloads.get(key));
		assertNull(Gvariable.downings.get(key));
		assertTrue(Gvariable.downingvos.isEmpty());
		assertTrue(Dao.getDaoInstance(dm).getInfos().isEmpty());
		assertEquals(View.GONE, dm.findViewById(R.id.rl_downloading_layout).getVisibility());
		settle(200);
		// Back in the game list the row shows its download button again, with the progress frame
		// hidden.
		assertEquals(View.VISIBLE, list.findViewWithTag(key + "_btn").getVisibility());
		assertEquals(View.GONE, list.findViewWithTag(key + "_fl").getVisibility());
	}

	@Test
	public void managerFinishedRowsInstallOpenShowDetailSwipeDeleteAndClear() throws Exception {
		startMain();
		PMActivity pm = start(PMActivity.class);
		PullToRefreshListView list = firstList(pm);
		String[] keys = new String[2];
		for (int i = 0; i < 2; i++) {
			pm_jingpin_entity app = (pm_jingpin_entity) rows(list).getItem(i);
			keys[i] = app.getDownload_url() + "-" + app.getAppId();
			archive(plainPath(keys[i]), app.getPackageName());
			// Reset before each tap so the wait sees this download's finish, not the previous
			// one's.
			gate.completedOn = null;
			list.findViewWithTag(keys[i] + "_btn").performClick();
			TextView tv = (TextView) list.findViewWithTag(keys[i] + "_tv");
			waitFor(() -> gate.completedOn != null && "安装".equals(tv.getText().toString()));
		}
		String pkg = ((pm_jingpin_entity) rows(list).getItem(0)).getPackageName();

		DownloadManagerActivity dm = start(DownloadManagerActivity.class);
		TextView count = (TextView) dm.findViewById(R.id.tv_downloaded_count);
		waitFor(() -> "下载完成(2)".equals(count.getText().toString()));
		ListView ed = (ListView) dm.findViewById(R.id.lv_person_ceneter_downloaded);
		Button btn = (Button) ed.findViewWithTag(keys[0] + "_btn");
		assertEquals("安装", btn.getText().toString());
		// 安装 starts the package installer on the finished file.
		btn.performClick();
		assertInstaller(startedBy(dm), new File(plainPath(keys[0])));
		install(pkg, true);
		waitFor(() -> "打开".equals(btn.getText().toString()));
		// Gvariable.getId on the key plus an underscore gives the id the server files the record
		// under.
		assertEquals("1", server.downloads(DEVICE_ID).get(Gvariable.getId(keys[0] + "_")));
		btn.performClick();
		assertEquals(pkg, startedBy(dm).getComponent().getPackageName());
		// The detail link starts DetailMainActivity with this app's id first in the ListString
		// extra.
		ed.getChildAt(0).findViewById(R.id.tv_person_downloaded_detail).performClick();
		Intent detail = startedBy(dm);
		assertEquals(DetailMainActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(Gvariable.getId(keys[0] + "_"), detail.getStringArrayListExtra("ListString").get(0));

		((SwipeLayout) ed.getChildAt(0).findViewById(R.id.swipe)).open(false);
		// With the swipe menu opened without animation, tapping it deletes the first finished row.
		ed.getChildAt(0).findViewById(R.id.ll_menu).performClick();
		// The remaining row carries the second key's button tag, so the deleted row was the first.
		waitFor(() -> "下载完成(1)".equals(count.getText().toString())
				&& (keys[1] + "_btn").equals(ed.getChildAt(0).findViewById(R.id.btn_person_downloaded_install).getTag()));
		// Clearing empties the finished list and hides its whole section.
		dm.findViewById(R.id.tv_downloaded_clear).performClick();
		waitFor(() -> dm.findViewById(R.id.rl_downloaded_layout).getVisibility() == View.GONE);
		assertEquals(0, ed.getAdapter().getCount());

		// A new manager with no records left shows the empty-records toast.
		start(DownloadManagerActivity.class);
		waitFor(() -> "您的下载记录是空，亲!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void unfinishedDownloadComesBackPausedAtStartAndResumesFromItsSize() throws Exception {
		startMain();
		PMActivity pm = start(PMActivity.class);
		PullToRefreshListView list = firstList(pm);
		pm_jingpin_entity app = (pm_jingpin_entity) rows(list).getItem(0);
		String key = app.getDownload_url() + "-" + app.getAppId();
		gate.holdAt(64 * 1024);
		list.findViewWithTag(key + "_btn").performClick();
		waitFor(() -> gate.held.getCount() == 0);
		int saved = pause(list.findViewWithTag(key + "_bar"), key);
		// Rate before the restart, compared below with what the rebuilt row shows.
		int rate = Gvariable.downings.get(key).getRate();

		// The registries now come only from the table, as after a restart.
		newProcess();
		// The restored download is in state 1, which the manager row shows as 继续.
		assertEquals(1, Gvariable.downloads.get(key).getState());
		DownloadManagerActivity dm = start(DownloadManagerActivity.class);
		TextView count = (TextView) dm.findViewById(R.id.tv_downloading_count);
		waitFor(() -> "正在下载(1)".equals(count.getText().toString()));
		ListView ing = (ListView) dm.findViewById(R.id.lv_person_ceneter_downloading);
		TextView state = (TextView) ing.findViewWithTag(key + "_statetv");
		assertEquals("继续", state.getText().toString());
		assertEquals(rate + "%", ((TextView) ing.findViewWithTag(key + "_ratetv")).getText().toString());

		gate.sizes.clear();
		state.performClick();
		waitFor(() -> gate.completedOn != null);
		assertEquals("0", server.downloads(DEVICE_ID).get(app.getAppId()));
		// The resumed transfer starts at the size kept before the restart, not at zero.
		assertResumedFrom(saved);
		assertArrayEquals(served(app.getDownload_url()), Files.readAllBytes(new File(plainPath(key)).toPath()));
		TextView done = (TextView) dm.findViewById(R.id.tv_downloaded_count);
		// The finished download moves to the finished list's count.
		waitFor(() -> "下载完成(1)".equals(done.getText().toString()));
	}

	@Test
	public void updateListCountsDownloadsIntoTheUpdateFolderAndAnInstalledUpdateLeaves() throws Exception {
		MainActivity main = startMain();
		// Installed without a broadcast at 1.0.0; the update list then shows two rows while the
		// count of updates is 1.
		String pkg = hadInstalled(1001, "1.0.0");
		PersonCenterUpdateActivity upd = start(PersonCenterUpdateActivity.class);
		ListView list = (ListView) upd.findViewById(R.id.lv_person_center_update);
		// Waits for both the adapter count and the drawn rows, because the rows are read next.
		waitFor(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
		TextView menuCount = (TextView) MainActivity.getSlidingMenu().getMenu()
				.findViewById(R.id.btn_person_center_update_count);
		// The sliding menu's badge and the appUpdateCount preference both carry the update count.
		assertEquals("1", menuCount.getText().toString());
		assertEquals(View.VISIBLE, menuCount.getVisibility());
		assertEquals(1, main.getSharedPreferences("hjygame_userinfo", 0).getInt("appUpdateCount", 0));

		View row = list.getChildAt(1);
		View detail = row.findViewById(R.id.tv_person_center_update_detail);
		// Each tap on the info area toggles the detail text between shown and gone.
		row.findViewById(R.id.ll_person_update_info_detail).performClick();
		assertEquals(View.VISIBLE, detail.getVisibility());
		row.findViewById(R.id.ll_person_update_info_detail).performClick();
		assertEquals(View.GONE, detail.getVisibility());

		View update = row.findViewById(R.id.btn_person_update_install);
		// Gvariable.getUrlAndId turns the button's tag into the key that the row's other tags
		// share.
		String key = Gvariable.getUrlAndId(update.getTag().toString());
		// Archive info goes on the path checkUpdateFilePath gives, where update downloads are
		// written.
		archive(Gvariable.checkUpdateFilePath(Gvariable.getUrl(key + "_"), Gvariable.getId(key + "_")), pkg);
		update.performClick();
		TextView tv = (TextView) list.findViewWithTag(key + "_tv");
		waitFor(() -> gate.completedOn != null && "安装".equals(tv.getText().toString()));
		File file = new File(Gvariable.checkUpdateFilePath(Gvariable.getUrl(key + "_"), Gvariable.getId(key + "_")));
		assertArrayEquals(served(Gvariable.getUrl(key + "_")), Files.readAllBytes(file.toPath()));
		// Nothing is written to the plain download folder for an update.
		assertFalse(new File(plainPath(key)).exists());
		assertInstaller(startedBy(upd), file);

		install(pkg, true);
		// Once installed, the update leaves the list and the menu badge hides.
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(View.GONE, menuCount.getVisibility());
		// The install is reported to the server as "1" for id 1001.
		waitFor(() -> "1".equals(server.downloads(DEVICE_ID).get("1001")));
		start(PersonCenterUpdateActivity.class);
		// Opening the update screen again with nothing to update shows the empty toast.
		waitFor(() -> "您还没有需要更新的软件哦亲!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void reusedFinishedRowDeletesTheAppItNowShows() throws Exception {
		startMain();
		hadInstalled(1001, "3.0.1");
		hadInstalled(1002, "1.1.2");
		DownloadManagerActivity dm = start(DownloadManagerActivity.class);
		TextView count = (TextView) dm.findViewById(R.id.tv_downloaded_count);
		waitFor(() -> "下载完成(2)".equals(count.getText().toString()));
		ListView ed = (ListView) dm.findViewById(R.id.lv_person_ceneter_downloaded);
		String second = name(ed.getChildAt(1));
		// The list hands the row view made for position 1 back for position 0.
		View row = ed.getAdapter().getView(1, null, ed);
		// Rebinding the view made for position 1 to position 0 means its delete menu now belongs
		// to the first app; deleting must remove that app and leave the second.
		ed.getAdapter().getView(0, row, ed);
		row.findViewById(R.id.ll_menu).performClick();
		waitFor(() -> "下载完成(1)".equals(count.getText().toString()) && ed.getChildCount() == 1);
		// The one row left is the app that sat at position 1.
		assertEquals(second, name(ed.getChildAt(0)));
	}

	@Test
	public void finishedListsSkipTheRowOfAnAppBeingUpdated() throws Exception {
		startMain();
		hadInstalled(1001, "1.0.0");
		hadInstalled(1002, "1.0.0");
		hadInstalled(1003, "1.0.0");
		DownloadManagerActivity dm = start(DownloadManagerActivity.class);
		TextView count = (TextView) dm.findViewById(R.id.tv_downloaded_count);
		waitFor(() -> "下载完成(3)".equals(count.getText().toString()));
		ListView ed = (ListView) dm.findViewById(R.id.lv_person_ceneter_downloaded);

		PersonCenterUpdateActivity upd = start(PersonCenterUpdateActivity.class);
		ListView list = (ListView) upd.findViewById(R.id.lv_person_center_update);
		// Four rows in the adapter; more than one drawn child so the row at position 1 exists.
		waitFor(() -> list.getAdapter().getCount() == 4 && list.getChildCount() > 1);
		View update = list.getChildAt(1).findViewById(R.id.btn_person_update_install);
		String key = Gvariable.getUrlAndId(update.getTag().toString());
		gate.holdAt(48 * 1024);
		update.performClick();
		waitFor(() -> gate.held.getCount() == 0);
		// The update download is left paused partway, so its app counts as being updated.
		pause(list.findViewWithTag(key + "_bar"), key);

		// Back in the manager the third row is deleted; redrawing the list drops the first.
		ed.getChildAt(2).findViewById(R.id.ll_menu).performClick();
		waitFor(() -> "下载完成(1)".equals(count.getText().toString()));

		DownloadManagerActivity again = start(DownloadManagerActivity.class);
		TextView ing = (TextView) again.findViewById(R.id.tv_downloading_count);
		waitFor(() -> "正在下载(1)".equals(ing.getText().toString()));
		// Extra time for any late reload before checking that the finished count stays at 1 while
		// the update is pending.
		settle(300);
		assertEquals("下载完成(1)", ((TextView) again.findViewById(R.id.tv_downloaded_count)).getText().toString());
	}

	@Test
	public void restoredUpdateDownloadResumesInTheUpdateFolder() throws Exception {
		startMain();
		hadInstalled(1001, "1.0.0");
		PersonCenterUpdateActivity upd = start(PersonCenterUpdateActivity.class);
		ListView list = (ListView) upd.findViewById(R.id.lv_person_center_update);
		waitFor(() -> list.getChildCount() == 2);
		View update = list.getChildAt(1).findViewById(R.id.btn_person_update_install);
		String key = Gvariable.getUrlAndId(update.getTag().toString());
		gate.holdAt(64 * 1024);
		update.performClick();
		waitFor(() -> gate.held.getCount() == 0);
		// The kept size is what the resume after the rebuild must start from.
		int saved = pause(list.findViewWithTag(key + "_bar"), key);

		newProcess();
		PersonCenterUpdateActivity again = start(PersonCenterUpdateActivity.class);
		ListView list2 = (ListView) again.findViewById(R.id.lv_person_center_update);
		waitFor(() -> list2.getChildCount() == 2);
		TextView tv = (TextView) list2.findViewWithTag(key + "_tv");
		// After the rebuild the update row shows 继续.
		assertEquals("继续", tv.getText().toString());
		gate.sizes.clear();
		list2.findViewWithTag(key + "_bar").performClick();
		waitFor(() -> gate.completedOn != null);
		assertEquals("0", server.downloads(DEVICE_ID).get("1001"));
		assertResumedFrom(saved);
		String url = Gvariable.getUrl(key + "_");
		// The resumed file must be complete in the update folder for id 1001.
		File file = new File(Gvariable.checkUpdateFilePath(url, "1001"));
		assertArrayEquals(served(url), Files.readAllBytes(file.toPath()));
		// Resuming after a restart still writes to the update folder, not the plain one.
		assertFalse(new File(plainPath(key)).exists());
	}

	@Test
	public void resumeThatCannotConnectShowsTheDownloadPausedAgain() throws Exception {
		startMain();
		PMActivity pm = start(PMActivity.class);
		PullToRefreshListView list = firstList(pm);
		pm_jingpin_entity app = (pm_jingpin_entity) rows(list).getItem(0);
		String key = app.getDownload_url() + "-" + app.getAppId();
		gate.holdAt(64 * 1024);
		list.findViewWithTag(key + "_btn").performClick();
		waitFor(() -> gate.held.getCount() == 0);
		pause(list.findViewWithTag(key + "_bar"), key);
		DownloadManagerActivity dm = start(DownloadManagerActivity.class);
		TextView count = (TextView) dm.findViewById(R.id.tv_downloading_count);
		waitFor(() -> "正在下载(1)".equals(count.getText().toString()));
		TextView state = (TextView) dm.findViewById(R.id.lv_person_ceneter_downloading).findViewWithTag(key + "_statetv");

		// With the server stopped, the resume cannot connect.
		server.stop();
		state.performClick();
		// The label shows 暂停 at once, returns to 继续 when the connection fails, and the registry
		// state is back to 1.
		assertEquals("暂停", state.getText().toString());
		waitFor(() -> "继续".equals(state.getText().toString()));
		assertEquals(1, Gvariable.downloads.get(key).getState());
	}

	@Test
	public void failedRepliesCloseTheLoadingDialogs() throws Exception {
		startMain();
		String pkg = hadInstalled(1001, "3.0.1");
		DownloadManagerActivity dm = start(DownloadManagerActivity.class);
		TextView count = (TextView) dm.findViewById(R.id.tv_downloaded_count);
		waitFor(() -> "下载完成(1)".equals(count.getText().toString()));
		// The app's record is gone from the server, so deleting its row fails.
		served(server.getBaseUrl() + "/new_hjy2015/delUserAppRef?deviceId=" + DEVICE_ID + "&aid=1001");
		((ListView) dm.findViewById(R.id.lv_person_ceneter_downloaded)).getChildAt(0).findViewById(R.id.ll_menu).performClick();
		// The delete fails with its timeout toast and closes its loading dialog.
		waitForClosedDialogs("连接超时，请检查设置哦亲！");
		// A failed delete leaves the finished count unchanged.
		assertEquals("下载完成(1)", count.getText().toString());

		// Records of an app id the server does not know.
		DownloadManageVo vo = new DownloadManageVo(dm);
		Button btn = new Button(dm);
		FrameLayout fl = new FrameLayout(dm);
		// Id "0" makes the install report fail, with a toast worded unlike the delete's toast
		// above.
		vo.installApp("http://127.0.0.1/a.apk", pkg, "0", btn, fl);
		waitForClosedDialogs("连接超时，请检查您的设置，亲！");
		vo.delUserAppRef("0", fl, btn);
		// Confirms the delete dialog so the request is sent and fails.
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_view_call).performClick();
		waitForClosedDialogs("连接超时，请检查您的设置，亲！");
	}

	@Test
	public void reloadThatEmptiesTheFinishedListTellsTheList() throws Exception {
		startMain();
		hadInstalled(1001, "3.0.1");
		DownloadManagerActivity dm = start(DownloadManagerActivity.class);
		TextView count = (TextView) dm.findViewById(R.id.tv_downloaded_count);
		waitFor(() -> "下载完成(1)".equals(count.getText().toString()));
		ListView ed = (ListView) dm.findViewById(R.id.lv_person_ceneter_downloaded);
		// The records are cleared elsewhere, then a finished download reloads the list.
		served(server.getBaseUrl() + "/new_hjy2015/delUserDown?deviceId=" + DEVICE_ID);
		// Reloads the lists as if a download had just finished.
		DownloadingAdapter.refresh();
		waitFor(() -> "您的下载记录是空，亲!".equals(ShadowToast.getTextOfLatestToast()));
		// The finished list drops every row.
		assertEquals(0, ed.getCount());
	}

	@Test
	public void openOnAnAppWithoutALauncherEntryStartsNothing() throws Exception {
		startMain();
		String pkg = hadInstalled(1001, "3.0.1");
		// Removes the launcher activity install() added, so the package has nothing to launch.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeActivity(new ComponentName(pkg, pkg + ".Main"));
		DownloadManagerActivity dm = start(DownloadManagerActivity.class);
		TextView count = (TextView) dm.findViewById(R.id.tv_downloaded_count);
		waitFor(() -> "下载完成(1)".equals(count.getText().toString()));
		Button btn = (Button) ((ListView) dm.findViewById(R.id.lv_person_ceneter_downloaded)).getChildAt(0)
				.findViewById(R.id.btn_person_downloaded_install);
		assertEquals("打开", btn.getText().toString());
		btn.performClick();
		// The tap on 打开 started no activity.
		assertNull(startedBy(dm));
	}

	// ---- helpers ----

	/** Waits for the failure's toast, then checks that no dialog is left on screen. */
	private static void waitForClosedDialogs(String toast) {
		waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		// Reset so a later wait for the same text needs a new toast, not this one.
		ShadowToast.reset();
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}

	/** The registries as a new process has them, rebuilt from the table as the application does at start. */
	private static void newProcess() {
		// All five registries are cleared before the rebuild, so only what initDatabaseData reads
		// back remains.
		Gvariable.downloads.clear();
		Gvariable.downings.clear();
		Gvariable.downingvos.clear();
		Gvariable.packnames.clear();
		Gvariable.urlAndIds.clear();
		((HjyApplication) RuntimeEnvironment.getApplication()).initDatabaseData();
	}

	/** The server's record from an earlier session: this device got the app at a version and installed it. */
	private String hadInstalled(int aid, String version) throws Exception {
		// For example, aid 1001 gives com.example.game1001, and install() names its launcher
		// activity pkg + ".Main".
		String pkg = "com.example.game" + aid;
		String q = "?uid=" + serverSession.personinfo.getUid() + "&deviceId=" + DEVICE_ID + "&aid=" + aid + "&version="
				+ version + "&packageName=" + pkg;
		// Fetching these URLs sets up the server's records for this device; the returned bytes are
		// ignored.
		served(server.getBaseUrl() + "/new_hjy2015/userDown" + q);
		served(server.getBaseUrl() + "/new_hjy2015/updUsingApp" + q);
		// No PACKAGE_ADDED is sent, so only the package manager learns of this package.
		install(pkg, false);
		return pkg;
	}

	/** Installs a package with a launcher activity; the installer then sends PACKAGE_ADDED. */
	private static void install(String pkg, boolean broadcast) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.installPackage(info);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		// A launcher intent filter on pkg + ".Main" lets the app find something to start when 打开
		// is tapped.
		pm.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, filter);
		if (broadcast) {
			// The package: URI carries the package name, as a real install broadcast does.
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
		}
	}

	private static String plainPath(String key) {
		// The folder is the id Gvariable.getId takes from the key plus an underscore, and the file
		// name lies between the key's last '/' and last '-': key ".../x/game.apk-12" gives file
		// game.apk.
		return Environment.getExternalStorageDirectory().getPath() + "/jyhdapks/" + Gvariable.getId(key + "_") + "/"
				+ key.substring(key.lastIndexOf('/') + 1, key.lastIndexOf('-'));
	}

	private static String name(View row) {
		return ((TextView) row.findViewById(R.id.tv_person_downloaded_name)).getText().toString();
	}

	private void assertResumedFrom(int saved) {
		// First size reported after the resume tap; the caller cleared sizes just before it.
		int first = gate.sizes.get(0);
		// It must be above the kept size and within 4096 bytes of it, so for saved 65536 it is
		// from 65537 to 69632; a restart from zero fails this.
		assertTrue(first + " after " + saved, first > saved && first <= saved + 4096);
	}

	private static void assertInstaller(Intent intent, File file) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(file), intent.getData());
		// The MIME type that marks the data as an APK for the installer.
		assertEquals("application/vnd.android.package-archive", intent.getType());
	}

	/** The list of a tab screen's first page once its rows are shown. */
	private static PullToRefreshListView firstList(FragmentActivity activity) {
		waitFor(() -> {
			// get(0) is the first page's fragment, whose view may not be created yet.
			Fragment f = activity.getSupportFragmentManager().getFragments().get(0);
			// Waits for more than two children in the refreshable list before the caller reads row
			// tags.
			return f.getView() != null && ((PullToRefreshListView) f.getView().findViewById(R.id.game_xy_listview))
					.getRefreshableView().getChildCount() > 2;
		});
		Fragment f = activity.getSupportFragmentManager().getFragments().get(0);
		return (PullToRefreshListView) f.getView().findViewById(R.id.game_xy_listview);
	}

	/** What the package manager reads from the APK at a path, as the file's manifest would give it. */
	private static void archive(String path, String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		// Only the package manager's answer for this path is set; the file itself is written by
		// the download.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(path, info);
	}

	/** Taps a running download's progress to pause it while the gate holds it; returns the size kept. */
	private int pause(View progress, String key) {
		// Tapped while the download thread is blocked, so the pause is in place before any more
		// bytes are read.
		progress.performClick();
		// Releases the thread, which then meets the pause.
		gate.open.countDown();
		// Gives the thread time to stop and record its completed size.
		settle(300);
		// The size the registry keeps, which a resume must continue from.
		return Gvariable.downings.get(key).getCompletedSize();
	}

	/** The bytes the server sends for a file. */
	private static byte[] served(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			// Reads in 8 KiB chunks until end of stream, keeping only the bytes each read filled.
			for (int n; (n = in.read(b)) != -1;) {
				out.write(b, 0, n);
			}
			return out.toByteArray();
		}
	}
}
