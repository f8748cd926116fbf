/*
 * Checks the ranking screen's four pager tabs against the stub server. Tab clicks and pager moves
 * recolour the tab labels, and every tab loads ten rows and reports its page code. The lists
 * differ in order and content, the top three rows carry badges, and a row opens detail with its
 * app id. Pulling up appends the next ten rows and pulling down reloads the first ten; a pull made
 * while the server is down shows an error page, and its retry button recovers. Pages are found
 * through the pager's fragment tags, and each row keeps its app id as its view id.
 */
package com.zalvoro.hjygame.ranking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvoro.hjygame.AppRun;
import com.zalvoro.hjygame.PMActivity;
import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.detail.DetailMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PMTest extends AppRun {

	/**
	 * The tab labels in pager order: TABS[i] selects page i.
	 */
	private static final int[] TABS = { R.id.ii_category_pm_jingpin, R.id.ii_category_pm_new,
			R.id.ii_category_pm_game, R.id.ii_category_pm_app };

	@Test
	public void fourTabsListTheirRanksWithBadgesAndARowOpensDetail() {
		startMain();
		final PMActivity pm = start(PMActivity.class);
		ViewPager pager = (ViewPager) pm.findViewById(R.id.pmpager);
		final String[] codes = { "rank_totle", "rank_new", "rank_game", "rank_app" };
		for (int i = 1; i < 4; i++) {
			pm.findViewById(TABS[i]).performClick();
			assertEquals(i, pager.getCurrentItem());
			// The selected tab turns #E83917 while the first tab goes back to #656565.
			assertEquals(Color.parseColor("#E83917"), ((TextView) pm.findViewById(TABS[i])).getCurrentTextColor());
			assertEquals(Color.parseColor("#656565"), ((TextView) pm.findViewById(TABS[0])).getCurrentTextColor());
		}
		// Moving the pager directly must recolour the tabs in the same way as a click.
		pager.setCurrentItem(0);
		assertEquals(Color.parseColor("#E83917"), ((TextView) pm.findViewById(TABS[0])).getCurrentTextColor());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < 4; i++) {
					// Lists exist only once the pager has made their fragments, so a missing list
					// keeps the wait going instead of failing.
					if (rows(list(pm, i)) == null || rows(list(pm, i)).getCount() != 10) {
						return false;
					}
				}
				return server.pageReports().containsAll(Arrays.asList(codes));
			}
		});

		// 精品 all apps by downloads, 新品 another order, 游戏 only games, 应用 only apps.
		List<Integer> best = ids(list(pm, 0));
		// The best and new tabs must not list the same ids in the same order.
		assertNotEquals(best, ids(list(pm, 1)));
		for (int i : new int[] { 0, 2, 3 }) {
			int last = Integer.MAX_VALUE;
			for (int pos = 0; pos < 10; pos++) {
				String down = ((TextView) row(list(pm, i), pos).findViewById(R.id.pm_jingpin_download)).getText().toString();
				// The download text is a number followed by 次. The part before that character is
				// parsed and must never rise further down the list.
				int n = Integer.parseInt(down.substring(0, down.indexOf("次")));
				assertTrue(n <= last);
				last = n;
			}
		}
		for (int id : ids(list(pm, 2))) {
			assertTrue(id < 2000);
		}
		for (int id : ids(list(pm, 3))) {
			assertTrue(id >= 2000);
		}

		int[] badges = { R.drawable.iv_luobo_one, R.drawable.iv_luobo_two, R.drawable.iv_luobo_three };
		for (int pos = 0; pos < 4; pos++) {
			// Rows 0 to 2 show the first, second and third badge; row 3 hides its badge.
			ImageView badge = (ImageView) row(list(pm, 0), pos).findViewById(R.id.pm_jingpin_order);
			if (pos < 3) {
				assertEquals(View.VISIBLE, badge.getVisibility());
				assertEquals(badges[pos], shadowOf(badge.getDrawable()).getCreatedFromResId());
			} else {
				assertEquals(View.GONE, badge.getVisibility());
			}
		}

		// Row 4 has no badge. The detail intent carries that row's app id as its first ListString
		// entry.
		row(list(pm, 0), 4).performClick();
		Intent detail = startedBy(pm);
		assertEquals(DetailMainActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(String.valueOf(best.get(4)), detail.getStringArrayListExtra("ListString").get(0));
	}

	@Test
	public void pullUpAddsTheNextTenAndPullDownReloadsTheFirst() throws Exception {
		startMain();
		final PMActivity pm = start(PMActivity.class);
		final PullToRefreshListView list = loaded(pm, 2);
		List<Integer> first = ids(list);
		// true pulls up for the next page and false pulls down to reload, as the test names use
		// them.
		pull(list, true);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list).getCount() == 20 && !list.isRefreshing();
			}
		});
		// The first ten stay in place and the next ten are all new, so paging neither repeats nor
		// reorders rows.
		assertEquals(first, ids(list).subList(0, 10));
		assertEquals(20, new HashSet<Integer>(ids(list)).size());
		pull(list, false);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list).getCount() == 10 && !list.isRefreshing();
			}
		});
		// Pulling down replaces the twenty rows with the same first ten.
		assertEquals(first, ids(list));
	}

	@Test
	public void pullDownDropsTheRowsSoTheListScrollsBeforeTheReply() throws Exception {
		startMain();
		final PMActivity pm = start(PMActivity.class);
		for (int i = 0; i < 4; i++) {
			final PullToRefreshListView list = loaded(pm, i);
			pull(list, false);
			// The scroll comes right after the pull, before the reply, and the list must still
			// come back to ten rows and stop refreshing.
			list.getRefreshableView().scrollListBy(150);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return rows(list).getCount() == 10 && !list.isRefreshing();
				}
			});
		}
	}

	@Test
	public void retryAfterAFailedPullUpLoadsTheNextPageAndEndsThePull() throws Exception {
		startMain();
		final PMActivity pm = start(PMActivity.class);
		for (int i = 0; i < 4; i++) {
			loaded(pm, i);
		}
		// The port is kept so that a new server listens where the app already points.
		int port = server.getPort();
		server.stop();
		for (int i = 0; i < 4; i++) {
			final View error = page(pm, i).getView().findViewById(R.id.ll_error_page);
			pull(list(pm, i), true);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return error.getVisibility() == View.VISIBLE;
				}
			});
			// A failed pull must end its refreshing state as well as show the error page.
			assertFalse(list(pm, i).isRefreshing());
		}

		server = StubServer.start(port);
		for (int i = 0; i < 4; i++) {
			final PullToRefreshListView list = list(pm, i);
			// Retry loads the page that the failed pull asked for, which brings the count to 20
			// and shows the list again.
			page(pm, i).getView().findViewById(R.id.btn_load_again).performClick();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return list.getVisibility() == View.VISIBLE && rows(list).getCount() == 20;
				}
			});
			assertEquals(20, new HashSet<Integer>(ids(list)).size());
			// One more pull asks for the third page. Thirty distinct ids show that the page
			// counter moved on after the retry.
			pull(list, true);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return rows(list).getCount() == 30 && !list.isRefreshing();
				}
			});
			assertEquals(30, new HashSet<Integer>(ids(list)).size());
		}
	}

	private static Fragment page(PMActivity pm, int i) {
		// FragmentPagerAdapter tags each page android:switcher:<pager id>:<position>; the lookup
		// returns null before the pager has made that page.
		return pm.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pmpager + ":" + i);
	}

	private static PullToRefreshListView list(PMActivity pm, int i) {
		Fragment f = page(pm, i);
		// Null while the page or its view is not made yet; callers wait on it instead of failing.
		return f == null || f.getView() == null ? null
				: (PullToRefreshListView) f.getView().findViewById(R.id.game_xy_listview);
	}

	private static PullToRefreshListView loaded(final PMActivity pm, final int i) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list(pm, i)) != null && rows(list(pm, i)).getCount() == 10;
			}
		});
		return list(pm, i);
	}

	private static View row(PullToRefreshListView list, int pos) {
		// Builds a fresh view from the adapter at pos instead of reading a visible child, so rows
		// that are off screen can be checked too.
		return rows(list).getView(pos, null, list.getRefreshableView());
	}

	/** The app ids of the rows, which each row keeps as its view id. */
	private static List<Integer> ids(PullToRefreshListView list) {
		List<Integer> ids = new ArrayList<Integer>();
		for (int pos = 0; pos < rows(list).getCount(); pos++) {
			ids.add(row(list, pos).getId());
		}
		return ids;
	}

}
