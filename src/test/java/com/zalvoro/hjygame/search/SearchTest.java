/*
 * Checks the search flow against the stub server. The search button on the ranking screen opens a
 * two-tab search screen, and a typed or tapped word opens the result screen with that word in its
 * ListString extra. The result screen mixes app rows with one row of videos and one of pictures,
 * and it pages by ten. The mine tab shows the user's recent words from the server, newest first,
 * and can clear them; the hot tab shows keywords and four apps. search() does a full round trip
 * through an ActivityController, so the search screen pauses and resumes as it would when covered.
 * page() waits until the pager has made a tab before returning its view.
 */
package com.zalvoro.hjygame.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvoro.hjygame.AppRun;
import com.zalvoro.hjygame.PMActivity;
import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.config.serverSession;
import com.zalvoro.hjygame.detail.DetailMTActivity;
import com.zalvoro.hjygame.detail.DetailMainActivity;
import com.zalvoro.hjygame.detail.DetailVedioActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppRun {

	@Test
	public void searchButtonOpensTwoTabsThatSwitchAndBackCloses() {
		startMain();
		PMActivity pm = start(PMActivity.class);
		pm.findViewById(R.id.commend_title_searchbtn).performClick();
		Intent open = startedBy(pm);
		assertEquals(SSActivity.class.getName(), open.getComponent().getClassName());
		SSActivity ss = start(SSActivity.class, open).get();
		ViewPager pager = (ViewPager) ss.findViewById(R.id.search_pager);
		TextView mine = (TextView) ss.findViewById(R.id.search_category_mine);
		TextView hot = (TextView) ss.findViewById(R.id.search_category_hot);

		hot.performClick();
		// Hot is the second pager page.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(Color.parseColor("#E83917"), hot.getCurrentTextColor());
		assertEquals(Color.parseColor("#656565"), mine.getCurrentTextColor());
		pager.setCurrentItem(0);
		assertEquals(Color.parseColor("#E83917"), mine.getCurrentTextColor());
		assertEquals(Color.parseColor("#656565"), hot.getCurrentTextColor());
		// The hot tab's page code reaches the server in the background, so the check waits on the
		// server's record.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.pageReports().contains("search_hot");
			}
		});

		ss.findViewById(R.id.commend_title_backbtn).performClick();
		assertTrue(ss.isFinishing());
	}

	@Test
	public void typedWordOpensItsResultAndClearsTheField() {
		startMain();
		SSActivity ss = start(SSActivity.class);
		EditText edit = (EditText) ss.findViewById(R.id.search_edit);
		ss.findViewById(R.id.search_edit_submit).performClick();
		// Submitting an empty field starts no screen.
		assertNull(startedBy(ss));

		edit.setText("赛车");
		ss.findViewById(R.id.search_edit_submit).performClick();
		Intent result = startedBy(ss);
		assertEquals(searchResult.class.getName(), result.getComponent().getClassName());
		// The word is passed as the only entry of ListString.
		assertEquals(Arrays.asList("赛车"), result.getStringArrayListExtra("ListString"));
		// The field is emptied after a submit.
		assertEquals("", edit.getText().toString());
	}

	@Test
	public void resultShowsAppsThenVideosThenPicturesThenAppsAndPagesByTen() throws Exception {
		startMain();
		searchResult result = start(searchResult.class, "机");
		final PullToRefreshListView list = (PullToRefreshListView) result.findViewById(R.id.search_result_listview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The adapter appears only after the first reply has been handled.
				return rows(list) != null;
			}
		});
		// Ten matching apps on the first page, two videos in one row, one picture in one row.
		assertEquals(12, rows(list).getCount());
		// App rows keep their app id as their view id: 1002 and 1009 are the first two apps,
		// placed before the media rows.
		assertEquals(1002, row(list, 0).getId());
		assertEquals(1009, row(list, 1).getId());
		View videos = row(list, 2);
		// Video cells carry their video id as tag; clicking the second one opens detail with that
		// id.
		assertEquals("1", videos.findViewById(R.id.game_sp_layout1).getTag());
		assertEquals("6", videos.findViewById(R.id.game_sp_layout2).getTag());
		View pictures = row(list, 3);
		// Picture cells carry the picture address as tag. Only one picture matched, so the second
		// cell is INVISIBLE.
		assertTrue(pictures.findViewById(R.id.search_mt_img1).getTag().toString().endsWith("/img/pic/6.png"));
		assertEquals(View.INVISIBLE, pictures.findViewById(R.id.search_mt_img2).getVisibility());
		// App rows continue after the two media rows. Positions 4 to 11 hold the other eight of
		// the ten apps, ending with 2026.
		assertEquals(1014, row(list, 4).getId());
		assertEquals(2026, row(list, 11).getId());
		// The search is recorded once in the user's history on the server.
		assertEquals(Arrays.asList("机"), server.searchHistory(serverSession.personinfo.getUid()));

		row(list, 4).performClick();
		assertOpens(result, DetailMainActivity.class, "1014");
		videos.findViewById(R.id.game_sp_layout2).performClick();
		assertOpens(result, DetailVedioActivity.class, "6");
		pictures.findViewById(R.id.search_mt_img1).performClick();
		// A picture opens detail with its address as the only ListString entry.
		assertOpens(result, DetailMTActivity.class, pictures.findViewById(R.id.search_mt_img1).getTag().toString());

		// A pull up adds two rows, giving 14, the last of which is 2049.
		pull(list, true);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list).getCount() == 14 && !list.isRefreshing();
			}
		});
		assertEquals(2049, row(list, 13).getId());
		result.findViewById(R.id.result_title_backbtn).performClick();
		assertTrue(result.isFinishing());
	}

	@Test
	public void noMatchSaysSoAndAPullUpThenEnds() throws Exception {
		startMain();
		final searchResult result = start(searchResult.class, "无此词");
		final PullToRefreshListView list = (PullToRefreshListView) result.findViewById(R.id.search_result_listview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "未搜到结果".equals(((TextView) result.findViewById(R.id.tv_all_search_result)).getText().toString());
			}
		});
		pull(list, true);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !list.isRefreshing();
			}
		});
		// No adapter is made when nothing matched, not even after a pull up.
		assertNull(rows(list));
	}

	@Test
	public void aFailedPullUpEndsAndTheNextPullAsksForThatPageAgain() {
		startMain();
		searchResult result = start(searchResult.class, "机");
		final PullToRefreshListView list = (PullToRefreshListView) result.findViewById(R.id.search_result_listview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list) != null;
			}
		});
		// With the network off the pull up fails, and it must still stop refreshing.
		network(false);
		pull(list, true);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !list.isRefreshing();
			}
		});
		network(true);
		// This pull must ask for page two again, so it gives the same 14 rows ending with 2049
		// that a normal pull up gives.
		pull(list, true);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list).getCount() == 14 && !list.isRefreshing();
			}
		});
		assertEquals(2049, row(list, 13).getId());
	}

	@Test
	public void mineShowsTheLastTenNewestFirstAndClears() {
		startMain();
		final String uid = serverSession.personinfo.getUid();
		final List<String> words = Arrays.asList("赛车", "消除", "象棋", "格斗", "射击", "塔防", "武侠", "跑酷", "斗地主",
				"数独", "英语", "相机");
		for (int i = 0; i < words.size(); i++) {
			start(searchResult.class, words.get(i));
			final int n = i + 1;
			// Each search is waited on until the server holds it, so the history order follows the
			// list order.
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return server.searchHistory(uid).size() == n;
				}
			});
		}
		SSActivity ss = start(SSActivity.class);
		final ViewGroup keys = (ViewGroup) page(ss, 0).findViewById(R.id.ll_search_mine_keyword);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return keys.getChildCount() == 10;
			}
		});
		// Twelve words were searched and ten are shown: words 2 to 11, newest first, so the two
		// oldest drop out.
		List<String> newest = new ArrayList<String>(words.subList(2, 12));
		Collections.reverse(newest);
		assertEquals(newest, shown(keys));

		keys.getChildAt(0).performClick();
		// Tapping a history word searches it again.
		assertEquals(Arrays.asList("相机"), startedBy(ss).getStringArrayListExtra("ListString"));

		page(ss, 0).findViewById(R.id.search_clear_mine).performClick();
		// ll_view_call confirms the clear in the dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_view_call).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The clear must empty both the server's history and the shown keywords.
				return server.searchHistory(uid).isEmpty() && keys.getChildCount() == 0;
			}
		});
	}

	@Test
	public void historyShowsANewWordOnceAndAClearedHistoryStaysCleared() {
		startMain();
		final String uid = serverSession.personinfo.getUid();
		ActivityController<SSActivity> controller = start(SSActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				SSActivity.class));
		final SSActivity ss = controller.get();
		final ViewGroup keys = (ViewGroup) page(ss, 0).findViewById(R.id.ll_search_mine_keyword);

		search(controller, "赛车");
		assertEquals(Arrays.asList("赛车"), shown(keys));
		// A pause and resume must not show the word a second time.
		controller.pause().resume();
		assertEquals(Arrays.asList("赛车"), shown(keys));

		page(ss, 0).findViewById(R.id.search_clear_mine).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_view_call).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.searchHistory(uid).isEmpty() && keys.getChildCount() == 0;
			}
		});
		// After a clear, a new search shows only the new word.
		search(controller, "象棋");
		assertEquals(Arrays.asList("象棋"), shown(keys));
	}

	/** A history load that fails ends the progress; after a clear whose reload fails, only newer words show. */
	@Test
	public void failedHistoryLoadsEndTheProgressAndKeepNoOldWord() {
		startMain();
		final String uid = serverSession.personinfo.getUid();
		network(false);
		ActivityController<SSActivity> controller = start(SSActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				SSActivity.class));
		// Right after start, the latest dialog is the progress shown while the history loads.
		final Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !progress.isShowing();
			}
		});
		network(true);
		final ViewGroup keys = (ViewGroup) page(controller.get(), 0).findViewById(R.id.ll_search_mine_keyword);
		search(controller, "赛车");
		assertEquals(Arrays.asList("赛车"), shown(keys));

		page(controller.get(), 0).findViewById(R.id.search_clear_mine).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_view_call).performClick();
		// The network goes off after the clear is confirmed, so the reload that follows the clear
		// fails, and the view must still end empty.
		network(false);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.searchHistory(uid).isEmpty() && keys.getChildCount() == 0;
			}
		});
		network(true);
		search(controller, "象棋");
		// Only the newer word shows; the cleared word must not come back.
		assertEquals(Arrays.asList("象棋"), shown(keys));
	}

	@Test
	public void hotShowsKeywordsThatSearchAndFourAppsThatOpenDetail() {
		startMain();
		SSActivity ss = start(SSActivity.class);
		((ViewPager) ss.findViewById(R.id.search_pager)).setCurrentItem(1);
		final View hot = page(ss, 1);
		final ViewGroup grid = (ViewGroup) hot.findViewById(R.id.search_hot_groupview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Twenty-five keywords and a filled fourth app title mean that both parts of the
				// hot page have loaded.
				return grid.getChildCount() == 25
						&& ((TextView) hot.findViewById(R.id.search_hot_title4)).getText().length() > 0;
			}
		});
		assertEquals("赛车", ((TextView) grid.getChildAt(0)).getText().toString());
		// A hot keyword opens the result screen with that word, as a typed search does.
		grid.getChildAt(0).performClick();
		assertEquals(Arrays.asList("赛车"), startedBy(ss).getStringArrayListExtra("ListString"));

		View icon = hot.findViewById(R.id.search_hot_img1);
		assertEquals("城堡守卫", ((TextView) hot.findViewById(R.id.search_hot_title1)).getText().toString());
		icon.performClick();
		Intent detail = startedBy(ss);
		assertEquals(DetailMainActivity.class.getName(), detail.getComponent().getClassName());
		// A hot app passes its id and the source "searchHot" in ListString.
		assertEquals(Arrays.asList("1033", "searchHot"), detail.getStringArrayListExtra("ListString"));
	}

	/** Types a word, submits it, lets the result page load, and comes back to the search screen. */
	private void search(ActivityController<SSActivity> controller, String word) {
		final String uid = serverSession.personinfo.getUid();
		// The wait below depends on the history growing past this count, not on its content, since
		// the word may already be in the history.
		final int before = server.searchHistory(uid).size();
		((EditText) controller.get().findViewById(R.id.search_edit)).setText(word);
		controller.get().findViewById(R.id.search_edit_submit).performClick();
		// The search screen is paused as if the result screen covered it, and it is resumed only
		// once the server holds the new entry.
		controller.pause();
		// The result screen is started from the very intent that the submit asked for.
		start(searchResult.class, startedBy(controller.get()));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.searchHistory(uid).size() > before;
			}
		});
		controller.resume();
	}

	private static void assertOpens(searchResult result, Class<?> cls, String listed) {
		Intent intent = startedBy(result);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		assertEquals(Arrays.asList(listed), intent.getStringArrayListExtra("ListString"));
	}

	private static List<String> shown(ViewGroup keys) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < keys.getChildCount(); i++) {
			out.add(((TextView) keys.getChildAt(i)).getText().toString());
		}
		return out;
	}

	/** The view of the pager's page i, once the pager has made it. */
	private static View page(final SSActivity ss, final int i) {
		final Callable<Fragment> page = new Callable<Fragment>() {
			public Fragment call() {
				// The tag is the one FragmentPagerAdapter gives to page i of search_pager.
				return ss.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.search_pager + ":" + i);
			}
		};
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return page.call() != null && page.call().getView() != null;
			}
		});
		// call() is declared to throw, so its checked exception is wrapped.
		try {
			return page.call().getView();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static View row(PullToRefreshListView list, int pos) {
		// Builds a fresh view from the adapter at pos, so rows that are off screen can be checked
		// too.
		return rows(list).getView(pos, null, list.getRefreshableView());
	}

}
