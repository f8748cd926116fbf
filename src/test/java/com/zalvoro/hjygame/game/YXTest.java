/*
 * Robolectric tests for YXActivity's four pager pages (topics, albums, categories, videos) and for
 * the category list FlListActivity. Each page lists its rows in a PullToRefreshListView. The rows
 * helper waits until the wrapped adapter holds an exact count and no refresh runs, which checks
 * paging: a pull up appends the next page and a pull down goes back to the first. Taps are checked
 * through the intent started last, by its class and its "ListString" extra. The failure tests stop
 * the StubServer, wait for the error page, restart the server on the same port and press retry.
 */
package com.zalvoro.hjygame.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.HeaderViewListAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvoro.hjygame.AppRun;
import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.YXActivity;
import com.zalvoro.hjygame.detail.DetailAdvActivity;
import com.zalvoro.hjygame.detail.DetailMainActivity;
import com.zalvoro.hjygame.detail.DetailVedioActivity;
import com.zalvoro.hjygame.detail.DetailZJActivity;
import com.zalvoro.hjygame.detail.FlListActivity;
import com.zalvoro.hjygame.entity.game_xy_entity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** The 游戏 tab (YXActivity) with its four pages, and the category lists (FlListActivity). */
@RunWith(RobolectricTestRunner.class)
public class YXTest extends AppRun {

	/**
	 * These are the opaque ARGB ints of #E83917 and #656565, the values Color.parseColor gives, so
	 * they compare directly with getCurrentTextColor.
	 */
	private static final int RED = 0xFFE83917, GREY = 0xFF656565;

	@Test
	public void tabsAndSwipesSwitchPagesSlideTheSelectorAndReportEachPage() {
		startMain();
		YXActivity yx = start(YXActivity.class);
		ViewPager pager = (ViewPager) yx.findViewById(R.id.pager);
		// Tab ids and page-report codes are in page order, so index t names the same page in both
		// arrays.
		int[] tabIds = { R.id.ii_category_xy, R.id.ii_category_zj, R.id.ii_category_fl, R.id.ii_category_sp };
		String[] codes = { "game_xy", "game_zt", "game_fl", "game_sp" };
		View selector = yx.findViewById(R.id.v_category_selector);
		int width = yx.getWindowManager().getDefaultDisplay().getWidth();
		// The selector is one tab wide, a quarter of the screen.
		assertEquals(width / 4, selector.getLayoutParams().width);
		// Opening the activity reports the first page once, before any switch.
		reports(1);
		// The moves go 0→1→2→3→0: the first two by tab click and the last two by setting the
		// pager, so both paths are checked.
		int[] moves = { 1, 2, 3, 0 };
		int from = 0;
		for (int i = 0; i < moves.length; i++) {
			int to = moves[i];
			if (i < 2) {
				yx.findViewById(tabIds[to]).performClick();
			} else {
				pager.setCurrentItem(to); // a swipe
			}
			assertEquals(to, pager.getCurrentItem());
			for (int t = 0; t < 4; t++) {
				assertEquals(t == to ? RED : GREY, ((TextView) yx.findViewById(tabIds[t])).getCurrentTextColor());
			}
			// The slide runs from the old tab's quarter to the new one's; with a width of 320,
			// moving from 1 to 2 goes from x 80 to x 160.
			assertEquals(width * from / 4f, slide(selector, 0), 0.01f);
			assertEquals(width * to / 4f, slide(selector, 1000), 0.01f);
			// Each switch adds one report, so after move i there are 2 + i, and the last one is
			// the new page's code.
			List<String> got = reports(2 + i);
			assertEquals(codes[to], got.get(got.size() - 1));
			from = to;
		}
	}

	@Test
	public void topicsShowAdvertsGamesAndTheStripAndPageBy18() {
		startMain();
		YXActivity yx = start(YXActivity.class);
		PullToRefreshListView lv = list(yx, 0);
		// Eight rows: the advert header at 0, games at 1 to 4, the horizontal strip at 5, and
		// games at 6 and 7.
		ListAdapter rows = rows(lv, 8);
		ListView l = lv.getRefreshableView();

		View head = rows.getView(0, null, l);
		ViewPager ads = (ViewPager) head.findViewById(R.id.headviewpager);
		ViewGroup dots = (ViewGroup) head.findViewById(R.id.dotLayout);
		// The advert pager holds five pages while the dot row has three dots, one per advert.
		assertEquals(5, ads.getAdapter().getCount());
		assertEquals(3, dots.getChildCount());
		tap(ads, 10);
		assertEquals(Arrays.asList(server.getBaseUrl() + "/page/adv/4.html"), listString(yx, DetailAdvActivity.class));
		ads.setCurrentItem(1);
		// Moving to page 1 must light dot 1, and tapping there opens advert 5.
		assertEquals(R.drawable.icon_circle_focus_on, shadowOf(dots.getChildAt(1).getBackground()).getCreatedFromResId());
		tap(ads, 10);
		assertEquals(Arrays.asList(server.getBaseUrl() + "/page/adv/5.html"), listString(yx, DetailAdvActivity.class));
		// One dot per advert: the third page opens the third advert.
		ads.setCurrentItem(2);
		assertEquals(R.drawable.icon_circle_focus_on, shadowOf(dots.getChildAt(2).getBackground()).getCreatedFromResId());
		tap(ads, 10);
		assertEquals(Arrays.asList(server.getBaseUrl() + "/page/adv/11.html"), listString(yx, DetailAdvActivity.class));

		String[] before = { "迷雾古堡", "失落神庙", "星光消消乐", "水果消除" };
		for (int i = 0; i < 4; i++) {
			assertEquals(before[i], title(rows, l, i + 1));
		}
		rows.getView(1, null, l).performClick();
		assertEquals(Arrays.asList("1001"), listString(yx, DetailMainActivity.class));

		View strip = rows.getView(5, null, l);
		ViewPager hot = (ViewPager) strip.findViewById(R.id.commend_hor_viewpager);
		int width = yx.getWindowManager().getDefaultDisplay().getWidth();
		// 3/8 of the width lies in the second quarter of page 0, so this taps the second game
		// shown there.
		tap(hot, width * 3 / 8); // second quarter of page 0: games 4-7
		assertEquals(Arrays.asList("1006"), listString(yx, DetailMainActivity.class));
		hot.setCurrentItem(1);
		tap(hot, width - 1); // last quarter of page 1: games 8-11
		assertEquals(Arrays.asList("1012"), listString(yx, DetailMainActivity.class));
		// Nine games: the third page holds one, in the first quarter; then three on a single page.
		List<game_xy_entity> games = ((game_xy_entity) rows.getItem(5)).getHorList();
		games.subList(9, games.size()).clear();
		// The strip is rebuilt from the trimmed list by asking for row 5 again.
		hot = (ViewPager) rows.getView(5, null, l).findViewById(R.id.commend_hor_viewpager);
		hot.setCurrentItem(2);
		// The last quarter of the third page is empty, so the tap must start nothing.
		tap(hot, width - 1);
		assertNull(startedBy(yx));
		hot.setCurrentItem(0);
		// With three games there is one page whose last quarter is empty, so a tap there also
		// starts nothing.
		games.subList(3, games.size()).clear();
		hot = (ViewPager) rows.getView(5, null, l).findViewById(R.id.commend_hor_viewpager);
		tap(hot, width - 1);
		assertNull(startedBy(yx));
		assertEquals("三国战棋", title(rows, l, 6));
		assertEquals("江湖侠客", title(rows, l, 7));

		// Each pull up adds 18 rows: 8 becomes 26, and the final page brings only 4, giving 30.
		pull(lv, true);
		rows(lv, 26);
		assertEquals("龙之传说", title(rows, l, 8));
		assertEquals("魔法学院", title(rows, l, 25));
		pull(lv, true);
		rows(lv, 30);
		assertEquals("围棋入门", title(rows, l, 29));
		// A pull down reloads the first page only, back to 8 rows.
		pull(lv, false);
		rows(lv, 8);
		assertEquals("迷雾古堡", title(rows, l, 1));
	}

	@Test
	public void albumsPageByFiveAndOpenTheirSpecial() {
		startMain();
		YXActivity yx = start(YXActivity.class);
		PullToRefreshListView lv = list(yx, 1);
		ListAdapter rows = rows(lv, 5);
		ListView l = lv.getRefreshableView();
		View row = rows.getView(0, null, l);
		// Albums come five to a page; the pad view opens the special with its id as the only
		// ListString entry.
		assertEquals("烧脑解谜合集", text(row, R.id.game_zj_title));
		row.findViewById(R.id.game_zj_pad).performClick();
		assertEquals(Arrays.asList("1"), listString(yx, DetailZJActivity.class));
		pull(lv, true);
		rows(lv, 10);
		assertEquals("多人对战", text(rows.getView(5, null, l), R.id.game_zj_title));
		pull(lv, false);
		rows(lv, 5);
	}

	@Test
	public void categoriesShowAdvertsAndSubcategoriesThatOpenTheirList() {
		startMain();
		YXActivity yx = start(YXActivity.class);
		PullToRefreshListView lv = list(yx, 2);
		// Nine rows: the advert header and then one row per category.
		ListAdapter rows = rows(lv, 9);
		ListView l = lv.getRefreshableView();
		ViewPager ads = (ViewPager) rows.getView(0, null, l).findViewById(R.id.headviewpager);
		assertEquals(5, ads.getAdapter().getCount());
		tap(ads, 10);
		assertEquals(Arrays.asList(server.getBaseUrl() + "/page/adv/7.html"), listString(yx, DetailAdvActivity.class));
		ads.setCurrentItem(2);
		tap(ads, 10);
		assertEquals(Arrays.asList(server.getBaseUrl() + "/page/adv/12.html"), listString(yx, DetailAdvActivity.class));

		int[] labels = { R.id.game_fl_two1, R.id.game_fl_two2, R.id.game_fl_two3, R.id.game_fl_two4,
				R.id.game_fl_two5, R.id.game_fl_two6 };
		// 冒险 has five subcategories, so the sixth label stays empty.
		String[] names = { "解谜冒险", "动作冒险", "密室", "探险寻宝", "奇幻冒险", "" };
		View row = rows.getView(1, null, l);
		for (int i = 0; i < 6; i++) {
			assertEquals(names[i], text(row, labels[i]));
		}
		// The list extra is the category as "id|name", then each subcategory as "id|name", then
		// the id to open: tapping 动作冒险 adds "3" and tapping the image adds "-1".
		List<String> base = Arrays.asList("1|冒险", "2|解谜冒险", "3|动作冒险", "4|密室", "5|探险寻宝", "6|奇幻冒险");
		row.findViewById(R.id.game_fl_two2).performClick();
		assertEquals(plus(base, "3"), listString(yx, FlListActivity.class));
		row.findViewById(R.id.game_fl_img).performClick();
		assertEquals(plus(base, "-1"), listString(yx, FlListActivity.class));

		// The list recycles the 冒险 row for 休闲, which has two subcategories.
		rows.getView(2, row, l);
		String[] recycled = { "消除", "跑酷竞速", "", "", "", "" };
		for (int i = 0; i < 6; i++) {
			assertEquals(recycled[i], text(row, labels[i]));
		}
		row.findViewById(R.id.game_fl_two3).performClick();
		// The cleared third label must not open anything.
		assertNull(startedBy(yx));
	}

	@Test
	public void categoryListHasATabPerSubcategoryTheTappedOneFirstAndItsApps() {
		startMain();
		YXActivity yx = start(YXActivity.class);
		PullToRefreshListView lv = list(yx, 2);
		ListAdapter rows = rows(lv, 9);
		rows.getView(1, null, lv.getRefreshableView()).findViewById(R.id.game_fl_two2).performClick();
		FlListActivity fl = start(FlListActivity.class, startedBy(yx)).windowFocusChanged(true).get();
		assertEquals("冒险", text(fl.getWindow().getDecorView(), R.id.fl2_title_msg));
		ViewGroup tabs = (ViewGroup) fl.findViewById(R.id.ii_fl2_category);
		// There is one tab per subcategory, so five tabs.
		assertEquals(5, tabs.getChildCount());
		int width = fl.getWindowManager().getDefaultDisplay().getWidth();
		settle(100);
		assertEquals(width / 4, tabs.getChildAt(0).getWidth());
		// The width is divided before multiplying, so with a width of 321 each tab is 80 and the
		// row is 400, a quarter wider than the screen.
		assertEquals(width / 4 * 5, tabs.getWidth());
		ViewPager pager = (ViewPager) fl.findViewById(R.id.pager_fl2);
		// 动作冒险 is the second subcategory, so page 1 opens selected.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(RED, ((TextView) tabs.getChildAt(1)).getCurrentTextColor());
		assertEquals(GREY, ((TextView) tabs.getChildAt(0)).getCurrentTextColor());
		ListAdapter apps = rows(page(fl, 1), 1);
		View row = apps.getView(0, null, page(fl, 1).getRefreshableView());
		assertEquals("失落神庙", text(row, R.id.pm_jingpin_title));
		assertEquals(View.VISIBLE, row.findViewById(R.id.pm_jingpin_btn).getVisibility());

		tabs.getChildAt(4).performClick();
		assertEquals(4, pager.getCurrentItem());
		assertEquals(RED, ((TextView) tabs.getChildAt(4)).getCurrentTextColor());
		// Idling for a second lets the smooth scroll finish, and a drawn frame applies the final
		// position.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View decor = fl.getWindow().getDecorView(); // a frame drawn after the row's smooth scroll
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		// Selecting the last of five quarter-wide tabs scrolls the strip by the one quarter that
		// overflows.
		assertEquals(width / 4, ((HorizontalScrollView) fl.findViewById(R.id.fl2_horizontalScrollView)).getScrollX());
		PullToRefreshListView last = page(fl, 4);
		rows(last, 1).getView(0, null, last.getRefreshableView()).performClick();
		// A category row opens the app detail with the app id as its only ListString entry.
		assertEquals(Arrays.asList("1036"), listString(fl, DetailMainActivity.class));

		fl.findViewById(R.id.fl2_title_backbtn).performClick();
		assertTrue(fl.isFinishing());
	}

	@Test
	public void videosComeTwoARowPageByTenAndOpenTheirVideo() {
		startMain();
		YXActivity yx = start(YXActivity.class);
		PullToRefreshListView lv = list(yx, 3);
		// Videos come two to a row, so the first page fills five rows.
		ListAdapter rows = rows(lv, 5);
		ListView l = lv.getRefreshableView();
		View row = rows.getView(0, null, l);
		assertEquals("赛车狂飙实机演示", text(row, R.id.game_sp_title1));
		assertEquals("迷雾古堡通关攻略", text(row, R.id.game_sp_title2));
		row.findViewById(R.id.game_sp_layout2).performClick();
		// Tapping the second half of row 0 opens that row's second video.
		assertEquals(Arrays.asList("2"), listString(yx, DetailVedioActivity.class));
		pull(lv, true);
		rows(lv, 7);
		assertEquals("魔法学院角色介绍", text(rows.getView(6, null, l), R.id.game_sp_title1));
		pull(lv, false);
		rows(lv, 5);
	}

	@Test
	public void failedPullUpEndsThePullAndRetryLoadsTheFailedPage() throws Exception {
		startMain();
		YXActivity yx = start(YXActivity.class);
		PullToRefreshListView xy = list(yx, 0), zj = list(yx, 1), sp = list(yx, 3);
		rows(xy, 8);
		rows(zj, 5);
		rows(sp, 5);
		int port = server.getPort();
		server.stop();
		// With the server down, each page's pull up must fail, hide its list and end its refresh.
		for (PullToRefreshListView lv : Arrays.asList(xy, zj, sp)) {
			pull(lv, true);
			failed(lv);
		}
		server = StubServer.start(port);
		for (PullToRefreshListView lv : Arrays.asList(xy, zj, sp)) {
			((View) lv.getParent()).findViewById(R.id.btn_load_again).performClick();
		}
		// Retry loads the page that failed, so the counts match a successful pull up: 26, 10 and
		// 7.
		ListAdapter rows = rows(xy, 26);
		assertEquals("龙之传说", title(rows, xy.getRefreshableView(), 8));
		rows = rows(zj, 10);
		assertEquals("多人对战", text(rows.getView(5, null, zj.getRefreshableView()), R.id.game_zj_title));
		rows(sp, 7);
	}

	@Test
	public void pullDownDropsTheRowsSoTheListScrollsBeforeTheReply() {
		startMain();
		YXActivity yx = start(YXActivity.class);
		PullToRefreshListView xy = list(yx, 0), zj = list(yx, 1), sp = list(yx, 3);
		rows(xy, 8);
		rows(zj, 5);
		rows(sp, 5);
		for (PullToRefreshListView lv : Arrays.asList(xy, zj, sp)) {
			// The pull down clears the rows at once, so scrolling right away must work before the
			// reply; the reply then restores the first page.
			pull(lv, false);
			lv.getRefreshableView().scrollListBy(150);
		}
		rows(xy, 8);
		rows(zj, 5);
		rows(sp, 5);
	}

	@Test
	public void categoryListPullsAndRetriesItsPage() throws Exception {
		startMain();
		YXActivity yx = start(YXActivity.class);
		PullToRefreshListView categories = list(yx, 2);
		// Tapping the category image opens the list with "-1", which selects page 0.
		rows(categories, 9).getView(1, null, categories.getRefreshableView()).findViewById(R.id.game_fl_img).performClick();
		FlListActivity fl = start(FlListActivity.class, startedBy(yx)).windowFocusChanged(true).get();
		PullToRefreshListView lv = page(fl, 0);
		rows(lv, 2);
		int port = server.getPort();
		server.stop();
		pull(lv, true);
		failed(lv);
		server = StubServer.start(port);
		((View) lv.getParent()).findViewById(R.id.btn_load_again).performClick();
		// Retry must load that page again, back to the same two rows.
		rows(lv, 2);
	}

	// ---- helpers ----

	/** Waits until the page reports reach the count, and returns them. */
	private List<String> reports(final int count) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The wait accepts at least the count, but the assertion below wants it exact, so
				// an extra report fails the test.
				return server.pageReports().size() >= count;
			}
		});
		List<String> got = server.pageReports();
		assertEquals(count, got.size());
		return got;
	}

	/** The selector's x offset at a time of its slide (0 is the start, 1000 long after the end). */
	private static float slide(View selector, long at) {
		Animation a = selector.getAnimation();
		// The start time is set to 0, so the argument is milliseconds since the slide began; the x
		// offset is read from the transformation matrix.
		a.initialize(selector.getWidth(), selector.getHeight(), 320, 480);
		a.setStartTime(0);
		Transformation t = new Transformation();
		a.getTransformation(at, t);
		float[] m = new float[9];
		t.getMatrix().getValues(m);
		return m[Matrix.MTRANS_X];
	}

	/** The list of a page of YXActivity's pager. */
	private static PullToRefreshListView list(FragmentActivity a, int page) {
		// Nothing waits here, so the page's fragment must already exist.
		View root = a.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView();
		return (PullToRefreshListView) root.findViewById(R.id.game_xy_listview);
	}

	/** The list of a page of FlListActivity's pager, once its fragment is made. */
	private static PullToRefreshListView page(final FragmentActivity a, final int page) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.getSupportFragmentManager()
						.findFragmentByTag("android:switcher:" + R.id.pager_fl2 + ":" + page) != null;
			}
		});
		View root = a.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager_fl2 + ":" + page).getView();
		return (PullToRefreshListView) root.findViewById(R.id.game_xy_listview);
	}

	/** Waits until the list shows the count of rows and no pull is running; returns the rows. */
	private static ListAdapter rows(final PullToRefreshListView lv, final int count) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ListAdapter a = lv.getRefreshableView().getAdapter();
				// The pull-to-refresh list wraps its rows in a HeaderViewListAdapter, so the count
				// is read from the wrapped adapter and excludes the refresh header and footer.
				return lv.getVisibility() == View.VISIBLE && !lv.isRefreshing() && a != null
						&& ((HeaderViewListAdapter) a).getWrappedAdapter().getCount() == count;
			}
		});
		return ((HeaderViewListAdapter) lv.getRefreshableView().getAdapter()).getWrappedAdapter();
	}

	/** Waits for the error page; the pull must be over by then. */
	private static void failed(final PullToRefreshListView lv) {
		// The error page is a sibling of the list inside the page's parent view.
		final View error = ((View) lv.getParent()).findViewById(R.id.ll_error_page);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return error.getVisibility() == View.VISIBLE;
			}
		});
		// While the error page shows, the list is hidden and no refresh may still be running.
		assertEquals(View.GONE, lv.getVisibility());
		assertFalse(lv.isRefreshing());
	}

	private static String title(ListAdapter rows, ListView l, int pos) {
		return text(rows.getView(pos, null, l), R.id.game_xy_title);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The ListString of the activity started last, which must be of the class. */
	private static List<String> listString(Activity a, Class<?> cls) {
		// The intent started last must target the given class; its "ListString" extra is returned
		// for comparison.
		Intent i = startedBy(a);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i.getStringArrayListExtra("ListString");
	}

	private static List<String> plus(List<String> list, String last) {
		// Copies the list before adding, so the shared base list stays unchanged between uses.
		ArrayList<String> out = new ArrayList<String>(list);
		out.add(last);
		return out;
	}
}
