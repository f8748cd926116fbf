/*
 * Robolectric tests for YYActivity and its four pager pages, each a fragment holding a
 * PullToRefreshListView fed by the stub server. openApps starts the main activity, then
 * YYActivity, and stores the latter in yy, which fragment, ptr, list, tap and next all read, so
 * every test calls openApps first. list waits until a page's first load shows a given row count.
 * tap clicks a view, and next turns the intent yy last started into "class [ListString]". opened
 * builds the same string for the expected screen, so whole intents compare as one string.
 */
package com.zalvoro.hjygame.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvoro.hjygame.AppRun;
import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.YYActivity;
import com.zalvoro.hjygame.detail.DetailMTActivity;
import com.zalvoro.hjygame.detail.DetailMainActivity;
import com.zalvoro.hjygame.detail.DetailZJActivity;
import com.zalvoro.hjygame.detail.FlListActivity;
import com.zalvoro.hjygame.entity.game_xy_entity;
import com.zalvoro.hjygame.entity.game_xy_entity_adv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class YYTest extends AppRun {

	/**
	 * Set by openApps; the helpers use it to find pages and to read started intents.
	 */
	private YYActivity yy;

	@Test
	public void titleTabsAndSwipesSwitchPagesAndReportThem() {
		openApps();
		final ViewPager pager = (ViewPager) yy.findViewById(R.id.pager_app);
		TextView zt = (TextView) yy.findViewById(R.id.ii_category_app_zj);
		zt.performClick();
		// The title tabs select pager items 0 to 2, and item 3 is reached by setCurrentItem; the
		// selected tab's text turns #E83917 and the rest #656565.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(Color.parseColor("#E83917"), zt.getCurrentTextColor());
		yy.findViewById(R.id.ii_category_app_fl).performClick();
		assertEquals(2, pager.getCurrentItem());
		pager.setCurrentItem(3);
		pager.setCurrentItem(0);
		assertEquals(Color.parseColor("#E83917"), ((TextView) yy.findViewById(R.id.ii_category_app_fx)).getCurrentTextColor());
		assertEquals(Color.parseColor("#656565"), zt.getCurrentTextColor());
		// app_fx is reported on the first show and again on the return to page 0, so waiting for
		// two of them covers every switch before the other codes are checked.
		waitFor(() -> Collections.frequency(server.pageReports(), "app_fx") == 2);
		List<String> reports = server.pageReports();
		assertTrue(reports.containsAll(Arrays.asList("app_zt", "app_fl", "app_mt")));
	}

	@Test
	public void shareShowsSpecialsStripAppsAndGroupAndPagesOn() throws Exception {
		openApps();
		// The share page's first load gives nine rows.
		final PullToRefreshListView ptr = list(0, 9);
		ListView lv = ptr.getRefreshableView();
		ListAdapter a = rows(ptr);
		// Header slots map to specials by position, so the first and third slots open ids 13 and
		// 15.
		assertEquals(opened(DetailZJActivity.class, "13"),
				tap(a.getView(0, null, lv).findViewById(R.id.app_list_head_img1)));
		assertEquals(opened(DetailZJActivity.class, "15"),
				tap(a.getView(0, null, lv).findViewById(R.id.app_list_head_img3)));
		// The header has three slots: a fourth special is left out.
		((game_xy_entity) a.getItem(0)).getAdvImageList().add(new game_xy_entity_adv());
		// Only the re-bind matters here: getView must return without throwing once the specials
		// outnumber the slots.
		a.getView(0, null, lv);

		View strip = a.getView(1, null, lv).findViewById(R.id.commend_hor_viewpager);
		// x=1 falls in the strip's first cell, which opens app 2001.
		tap(strip, 1);
		assertEquals(opened(DetailMainActivity.class, "2001"), next());
		// Nine apps: the third page holds one, in the first quarter; then three on a single page.
		List<game_xy_entity> hor = ((game_xy_entity) a.getItem(1)).getHorList();
		// hor is changed in place, so the row is bound again for the pager to page over the
		// trimmed list.
		hor.subList(9, hor.size()).clear();
		ViewPager pager = (ViewPager) a.getView(1, null, lv).findViewById(R.id.commend_hor_viewpager);
		pager.setCurrentItem(2);
		// width - 1 is the last cell of the page whatever the display width, and here that cell is
		// empty, so startedBy gives null.
		tap(pager, yy.getWindowManager().getDefaultDisplay().getWidth() - 1);
		assertNull(startedBy(yy));
		pager.setCurrentItem(0);
		hor.subList(3, hor.size()).clear();
		pager = (ViewPager) a.getView(1, null, lv).findViewById(R.id.commend_hor_viewpager);
		// With three apps the one page's last cell is again empty.
		tap(pager, yy.getWindowManager().getDefaultDisplay().getWidth() - 1);
		assertNull(startedBy(yy));

		View row = a.getView(2, null, lv);
		assertTrue(texts(row).contains("掌上书城"));
		// Row 2 is an app row, and a tap on the whole row opens its detail.
		assertEquals(opened(DetailMainActivity.class, "2013"), tap(row));

		View group = a.getView(6, null, lv);
		assertTrue(texts(group).contains("装机必备"));
		// The group row at position 6 opens one app per slot.
		assertEquals(opened(DetailMainActivity.class, "2001"), tap(group.findViewById(R.id.ll_application_item_type1)));
		assertEquals(opened(DetailMainActivity.class, "2005"), tap(group.findViewById(R.id.ll_application_item_type2)));

		pull(ptr, true);
		// Pull-up appends eleven rows: 9 becomes 20.
		waitFor(() -> rows(ptr).getCount() == 20 && !ptr.isRefreshing());
		assertTrue(texts(a.getView(9, null, lv)).contains("优惠购物"));
		assertTrue(texts(a.getView(13, null, lv)).contains("手机安全"));
		assertTrue(texts(a.getView(19, null, lv)).contains("滤镜大师"));

		// Pulling down drops the rows at once: the list scrolls before the reply comes without reading them.
		pull(ptr, false);
		lv.scrollListBy(150);
		// The reload ends with only the first page's nine rows.
		waitFor(() -> rows(ptr).getCount() == 9 && !ptr.isRefreshing());
	}

	/** A failed pull-up ends the pull; 再试 then shows the first page alone, not after the old rows. */
	@Test
	public void shareRetryAfterFailedPullShowsTheFirstPageOnce() throws Exception {
		openApps();
		final PullToRefreshListView ptr = list(0, 9);
		final View error = ptr.getRootView().findViewById(R.id.ll_error_page);
		int port = server.getPort();
		// The port is kept so a new server can answer at the address the app already uses.
		server.stop();
		pull(ptr, true);
		waitFor(() -> error.getVisibility() == View.VISIBLE);
		// The failed pull must also end the refreshing state, or the list would not take another
		// pull.
		assertFalse(ptr.isRefreshing());

		server = StubServer.start(port);
		error.findViewById(R.id.btn_load_again).performClick();
		waitFor(() -> ptr.getVisibility() == View.VISIBLE);
		// Nine rows, not the first page added after the old ones, shows the retry replaced the
		// list.
		assertEquals(9, rows(ptr).getCount());
		assertTrue(texts(rows(ptr).getView(2, null, ptr.getRefreshableView())).contains("掌上书城"));
	}

	/** The last 分享 page, reached by pulling up, holds four apps (offset 48 of 52): they and the page's group row show. */
	@Test
	public void shortLaterSharePageShowsItsAppsAndGroup() throws Exception {
		openApps();
		final PullToRefreshListView ptr = list(0, 9);
		// A full page adds 11 rows (9, 20, 31, 42); the last adds 5, its four apps plus the group
		// row, giving 47.
		for (int count : new int[] { 20, 31, 42, 47 }) {
			pull(ptr, true);
			// count is a fresh variable each iteration, so the lambda may capture it.
			waitFor(() -> rows(ptr).getCount() == count && !ptr.isRefreshing());
		}
		ListView lv = ptr.getRefreshableView();
		assertTrue(texts(rows(ptr).getView(45, null, lv)).contains("打车出行"));
		View group = rows(ptr).getView(46, null, lv);
		assertTrue(texts(group).contains("吃货必备"));
		assertEquals(opened(DetailMainActivity.class, "2018"), tap(group.findViewById(R.id.ll_application_item_type2)));
	}

	@Test
	public void appSpecialsOpenTheirDetail() {
		openApps();
		((ViewPager) yy.findViewById(R.id.pager_app)).setCurrentItem(1);
		PullToRefreshListView ptr = list(1, 5);
		// Page 1's fragment must be a zjFragment.
		assertTrue(fragment(1) instanceof zjFragment);
		View row = rows(ptr).getView(1, null, ptr.getRefreshableView());
		assertTrue(texts(row).contains("手机安全"));
		assertEquals(opened(DetailZJActivity.class, "14"), tap(row.findViewById(R.id.game_zj_pad)));
	}

	@Test
	public void appClassesOpenTheClassList() {
		openApps();
		((ViewPager) yy.findViewById(R.id.pager_app)).setCurrentItem(2);
		PullToRefreshListView ptr = list(2, 11);
		View row = rows(ptr).getView(1, null, ptr.getRefreshableView());
		assertTrue(texts(row).contains("杀毒"));
		// A class-list intent carries every class of the row as id|name, then the tapped class's
		// id last.
		assertEquals(opened(FlListActivity.class, "201|安全", "202|杀毒", "203|清理", "203"), tap(row.findViewById(R.id.game_fl_two2)));
	}

	@Test
	public void picturesOpenTheTappedPicture() {
		openApps();
		((ViewPager) yy.findViewById(R.id.pager_app)).setCurrentItem(3);
		// The pictures page starts with two rows.
		PullToRefreshListView ptr = list(3, 2);
		View row = rows(ptr).getView(1, null, ptr.getRefreshableView());
		assertEquals(opened(DetailMTActivity.class, server.getBaseUrl() + "/img/pic/10.png"),
				tap(row.findViewById(R.id.app_mt2_img5)));
		// The last row holds two pictures: bound into a full row's view, its empty cells open nothing.
		pull(ptr, true);
		waitFor(() -> rows(ptr).getCount() == 4 && !ptr.isRefreshing());
		// Passing row as the convertView makes the adapter reuse the full row's view.
		View last = rows(ptr).getView(3, row, ptr.getRefreshableView());
		assertEquals(opened(DetailMTActivity.class, server.getBaseUrl() + "/img/pic/17.png"),
				tap(last.findViewById(R.id.app_mt2_img2)));
		assertFalse(last.findViewById(R.id.app_mt2_img3).hasOnClickListeners());
		// Pulling down drops the rows at once: the list scrolls before the reply comes without reading them.
		pull(ptr, false);
		ptr.getRefreshableView().scrollListBy(150);
		waitFor(() -> rows(ptr).getCount() == 2 && !ptr.isRefreshing());
	}

	@Test
	public void pictureDetailShowsThePictureAndBackCloses() {
		startMain();
		DetailMTActivity mt = start(DetailMTActivity.class, server.getBaseUrl() + "/img/pic/3.png");
		final ImageView img = (ImageView) mt.findViewById(R.id.detail_mt_img);
		// The picture the server sent is 120 x 200.
		waitFor(() -> img.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) img.getDrawable()).getBitmap().getHeight() == 200);
		assertEquals(120, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
		mt.onBackPressed();
		// Back must finish the activity.
		assertTrue(mt.isFinishing());
	}

	// ---- helpers ----

	private void openApps() {
		startMain();
		yy = start(YYActivity.class);
	}

	private Fragment fragment(int page) {
		// The tag has the form FragmentPagerAdapter gives its fragments; null means the pager has
		// not made that page yet.
		return yy.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager_app + ":" + page);
	}

	/** The list of a page once its first load shows the given number of rows. */
	private PullToRefreshListView list(final int page, final int count) {
		// Each part is checked in turn, since the fragment, its view and the adapter appear at
		// different times during the load.
		waitFor(() -> fragment(page) != null && fragment(page).getView() != null
				&& rows(ptr(page)) != null && rows(ptr(page)).getCount() == count);
		return ptr(page);
	}

	private PullToRefreshListView ptr(int page) {
		// Throws if the fragment or its view is not there yet, so it is called only after list has
		// waited.
		return (PullToRefreshListView) fragment(page).getView().findViewById(R.id.game_xy_listview);
	}

	/** Taps a view and gives "activity [ListString]" of the screen it opened. */
	private String tap(View v) {
		v.performClick();
		return next();
	}

	private String next() {
		Intent intent = startedBy(yy);
		// Throws if nothing was started; tests that expect nothing call startedBy directly and
		// assert null.
		return intent.getComponent().getClassName() + " " + intent.getStringArrayListExtra("ListString");
	}

	private static String opened(Class<?> cls, String... list) {
		// Arrays.asList prints as "[a, b]", the same form as the ArrayList extra, so both sides
		// compare as strings.
		return cls.getName() + " " + Arrays.asList(list);
	}
}
