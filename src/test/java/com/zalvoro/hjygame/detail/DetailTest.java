/*
 * Robolectric tests for the detail screens: app detail, special, video, advert and class list.
 * Each test runs against the StubServer held in the inherited server field. Most tests call
 * startMain, seed comments straight over HTTP with say, start an activity, and use waitFor until
 * the background load has changed the views. They then check the views and what the server
 * recorded. Comments are listed newest first and five at a time: a 更多 footer appears only when
 * more exist, and tapping it loads the rest. The helpers read rows by asking the adapter for fresh
 * views, so results do not depend on what is laid out on screen.
 */
package com.zalvoro.hjygame.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvoro.hjygame.AppRun;
import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.adapter.PmListViewAdapter;
import com.zalvoro.hjygame.config.serverSession;
import com.zalvoro.hjygame.watcher.DownloadWatchedImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Runs under Robolectric and extends AppRun, which supplies startMain, start, startedBy, waitFor,
 * settle, pull, rows, network, DEVICE_ID and the server field used throughout.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailTest extends AppRun {

	@Test
	public void appDetailShowsItsDataTabsSwitchAndMoreLoadsAllComments() {
		startMain();
		// Seven comments on app 1001 (dtype 0) is two more than one page, so five show and the 更多
		// footer holds back the other two.
		for (int i = 1; i <= 7; i++) {
			say(0, 1001, "评论" + i);
		}
		// Reaching the detail through the special's first app row checks that the intent the row
		// builds opens DetailMainActivity for this app.
		final DetailMainActivity detail = openFromSpecial();
		// The header text for app 1001 must carry its name, download count, size and version as
		// the stub serves them.
		assertTrue(texts(detail.getWindow().getDecorView()).contains("迷雾古堡|8119次下载   10.7M|版本：3.0.1|"));
		TextView desc = (TextView) detail.findViewById(R.id.tv_detail_desc);
		assertEquals("在古堡中解开层层谜题，找到出口", desc.getText().toString());

		ViewPager pager = (ViewPager) detail.findViewById(R.id.vp_detail_main);
		TextView detailTab = (TextView) detail.findViewById(R.id.tv_detail_main_detail);
		TextView sayTab = (TextView) detail.findViewById(R.id.tv_detail_main_say);
		// Tapping the comment tab must move the pager to page 1 and colour that tab #E83917.
		sayTab.performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(Color.parseColor("#E83917"), sayTab.getCurrentTextColor());
		// Moving the pager directly, as a swipe does, must recolour both tabs as well, so the
		// colours follow page changes and not only tab clicks.
		pager.setCurrentItem(0);
		assertEquals(Color.parseColor("#E83917"), detailTab.getCurrentTextColor());
		assertEquals(Color.parseColor("#656565"), sayTab.getCurrentTextColor());

		final ListView says = (ListView) detail.findViewById(R.id.lv_detail_zj_pl_listview);
		// The tab label counts the comments loaded so far: 5 before 更多 and 7 after it.
		assertEquals("评论(5)", sayTab.getText().toString());
		// getCount includes the footer, so subtracting footers leaves the five comment rows.
		assertEquals(5, says.getCount() - says.getFooterViewsCount());
		// Comments come newest first, so 评论7, posted last, sits at position 0.
		assertEquals("评论7", sayText(says, 0));
		more(says);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Once all seven are loaded the footer is removed, so the count equals the
				// comments alone (checked just below).
				return says.getCount() == 7;
			}
		});
		assertEquals(0, says.getFooterViewsCount());
		assertEquals("评论(7)", sayTab.getText().toString());
		// The page scrolls down to the older comments.
		settle(0);
		// The comment list's grandparent is the scrolling page; being able to scroll further down
		// proves the page moved down to show the older comments.
		assertTrue(((View) says.getParent().getParent()).canScrollVertically(1));
		detail.findViewById(R.id.detail_title_backbtn).performClick();
		// The title's back button must finish the activity.
		assertTrue(detail.isFinishing());
	}

	@Test
	public void commentOnAppIsRefusedWhenEmptyAndShownFirstWhenPosted() {
		startMain();
		// Starting straight from an id seeds no comments, so the list has neither rows nor a
		// footer.
		final DetailMainActivity detail = start(DetailMainActivity.class, "1001");
		loaded(detail);
		final ListView says = (ListView) detail.findViewById(R.id.lv_detail_zj_pl_listview);
		assertEquals(0, says.getCount());
		// Tapping 我想说 swaps the bottom bar for the input row; sayLinear and bottomLayout are
		// static fields, so the test reads them from the class.
		detail.findViewById(R.id.ll_detail_i_wantto_say).performClick();
		assertEquals(View.VISIBLE, DetailMainActivity.sayLinear.getVisibility());
		assertEquals(View.GONE, DetailMainActivity.bottomLayout.getVisibility());

		// An empty submit must be refused with a toast before anything reaches the server.
		detail.findViewById(R.id.say_edit_submit).performClick();
		assertEquals("评论内容不能为空，亲", ShadowToast.getTextOfLatestToast());
		((EditText) detail.findViewById(R.id.say_edit)).setText("很好玩");
		detail.findViewById(R.id.say_edit_submit).performClick();
		// Waits until the post and the reload that follows it list the one new comment.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return says.getCount() == 1;
			}
		});
		// The server keys comments by the same (dtype, did) pair that say uses, here 0 and 1001.
		assertEquals("很好玩", server.comments(0, 1001).get(0));
		assertEquals("很好玩", sayText(says, 0));
		// After a successful post the input row hides and the bottom bar returns.
		assertEquals(View.GONE, DetailMainActivity.sayLinear.getVisibility());
		assertEquals(View.VISIBLE, DetailMainActivity.bottomLayout.getVisibility());
		assertEquals("评论(1)", ((TextView) detail.findViewById(R.id.tv_detail_main_say)).getText().toString());
	}

	@Test
	public void bigButtonStartsTheDownloadAndShowsItsProgress() {
		startMain();
		final DetailMainActivity detail = start(DetailMainActivity.class, "1001");
		loaded(detail);
		View button = detail.findViewById(R.id.detail_game_xy_btn);
		assertEquals(View.VISIBLE, button.getVisibility());
		// Tapping the big button must hide it and show the progress frame in its place.
		button.performClick();
		assertEquals(View.GONE, button.getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.fl_game_xy_pro).getVisibility());
		final TextView progress = (TextView) detail.findViewById(R.id.tv_game_xy_progress);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The label reads 安装 once the download has finished, and the server must have
				// recorded the download of 1001 under DEVICE_ID.
				return "安装".equals(progress.getText().toString()) && server.downloads(DEVICE_ID).containsKey("1001");
			}
		});
	}

	@Test
	public void specialShowsHeaderAppsAndCommentsAndTakesOne() {
		startMain();
		// Six comments on special 1 (dtype 1) is one more than a page, so the special shows 更多.
		for (int i = 1; i <= 6; i++) {
			say(1, 1, "专题" + i);
		}
		final DetailZJActivity zj = start(DetailZJActivity.class, "1");
		final ListView says = (ListView) zj.findViewById(R.id.detail_zj_pl_listview);
		// The status bar is translucent: the page keeps below it.
		assertTrue(zj.findViewById(R.id.rl_detail_zhuanji).getFitsSystemWindows());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Six rows here are five comments plus the 更多 footer.
				return says.getCount() == 6;
			}
		});
		assertEquals("烧脑解谜合集", ((TextView) zj.findViewById(R.id.detail_zj_title)).getText().toString());
		assertEquals("开动脑筋，挑战各种谜题。\n适合喜欢思考的玩家。",
				((TextView) zj.findViewById(R.id.detail_zj_des)).getText().toString());
		assertEquals("时间：2015-06-12", ((TextView) zj.findViewById(R.id.detail_zj_time)).getText().toString());
		ListView apps = (ListView) zj.findViewById(R.id.detail_zj_listview);
		// The special holds four apps, and each row shows its download button.
		assertEquals(4, apps.getCount());
		View row = apps.getAdapter().getView(0, null, apps);
		assertEquals(View.VISIBLE, row.findViewById(R.id.pm_jingpin_btn).getVisibility());
		assertEquals("专题6", sayText(says, 0));
		more(says);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// After 更多 there are still six rows, but now they are all six comments and the
				// footer is gone.
				return says.getCount() == 6 && says.getFooterViewsCount() == 0;
			}
		});

		zj.findViewById(R.id.ll_detail_i_wantto_say).performClick();
		((EditText) zj.findViewById(R.id.say_edit)).setText("合集不错");
		zj.findViewById(R.id.say_edit_submit).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "合集不错".equals(sayText(says, 0));
			}
		});
		// Seven is the six seeded comments plus the one just posted.
		assertEquals(7, server.comments(1, 1).size());
		zj.findViewById(R.id.detail_spe_title_backbtn).performClick();
		assertTrue(zj.isFinishing());
	}

	/** A reload (here after a comment) replaces the app adapter; only the new one listens for installs. */
	@Test
	public void specialReloadKeepsOneInstallReceiver() throws Exception {
		startMain();
		DetailZJActivity zj = start(DetailZJActivity.class, "1");
		final ListView apps = (ListView) zj.findViewById(R.id.detail_zj_listview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return apps.getAdapter() != null;
			}
		});
		// The adapter in use before the post is kept so the wait below can tell when a reload has
		// replaced it.
		final Object first = apps.getAdapter();
		zj.findViewById(R.id.ll_detail_i_wantto_say).performClick();
		((EditText) zj.findViewById(R.id.say_edit)).setText("再来一条");
		zj.findViewById(R.id.say_edit_submit).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return apps.getAdapter() != first;
			}
		});
		int receivers = 0;
		// Counts the registered receivers declared inside PmListViewAdapter; exactly one means the
		// replaced adapter's receiver was unregistered when the new one registered.
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (w.getBroadcastReceiver().getClass().getEnclosingClass() == PmListViewAdapter.class) {
				receivers++;
			}
		}
		assertEquals(1, receivers);
		// DownloadWatchedImpl keeps its watchers in a private field map, read here by reflection;
		// the entry for DetailZJActivity's class name must be the current adapter, not the
		// replaced one.
		Field watchers = DownloadWatchedImpl.class.getDeclaredField("map");
		watchers.setAccessible(true);
		assertSame(apps.getAdapter(), ((Map<?, ?>) watchers.get(DownloadWatchedImpl.getInstance()))
				.get(DetailZJActivity.class.getName()));
	}

	/** Exactly five comments offer no 更多; a sixth, posted here, brings it. */
	@Test
	public void fiveCommentsHaveNoMoreUntilASixthIsPosted() {
		startMain();
		// Exactly five comments fill one page, so no footer shows until a sixth is posted.
		for (int i = 1; i <= 5; i++) {
			say(0, 1003, "第" + i + "条");
		}
		DetailMainActivity detail = start(DetailMainActivity.class, "1003");
		loaded(detail);
		final ListView says = (ListView) detail.findViewById(R.id.lv_detail_zj_pl_listview);
		assertEquals(5, says.getCount());
		assertEquals(0, says.getFooterViewsCount());
		detail.findViewById(R.id.ll_detail_i_wantto_say).performClick();
		((EditText) detail.findViewById(R.id.say_edit)).setText("第6条");
		detail.findViewById(R.id.say_edit_submit).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The sixth comment pushes the count past one page, so the 更多 footer appears.
				return says.getFooterViewsCount() == 1;
			}
		});
		assertEquals("第6条", sayText(says, 0));
	}

	@Test
	public void specialRetriesAfterAFailedLoad() throws Exception {
		startMain();
		// The port is kept so the restarted server answers at the same base URL the app already
		// uses.
		int port = server.getPort();
		// With the server stopped the first load fails, which brings up the error page.
		server.stop();
		DetailZJActivity zj = start(DetailZJActivity.class, "1");
		final View error = zj.findViewById(R.id.ll_error_page);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return error.getVisibility() == View.VISIBLE;
			}
		});
		server = StubServer.start(port);
		// The retry button must load again and hide the error page once the title arrives.
		zj.findViewById(R.id.btn_load_again).performClick();
		final TextView title = (TextView) zj.findViewById(R.id.detail_zj_title);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "烧脑解谜合集".equals(title.getText().toString());
			}
		});
		assertEquals(View.GONE, error.getVisibility());
	}

	/** The server refuses an unknown video or special with the retry page, and the comment of an account it does not know. */
	@Test
	public void refusedLoadsShowTheRetryPageAndRefusedCommentsFail() {
		startMain();
		// Id 999 is one the stub refuses, so the video and the special both show the retry page.
		DetailVedioActivity gone = start(DetailVedioActivity.class, "999");
		waitFor(() -> gone.findViewById(R.id.ll_error_page).getVisibility() == View.VISIBLE);
		DetailZJActivity goneZJ = start(DetailZJActivity.class, "999");
		waitFor(() -> goneZJ.findViewById(R.id.ll_error_page).getVisibility() == View.VISIBLE);
		// The latest dialog must be closed, so a refused load also dismisses the dialog the loads
		// opened.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		DetailVedioActivity video = start(DetailVedioActivity.class, "2");
		waitFor(() -> ((TextView) video.findViewById(R.id.detail_vedio_title)).length() > 0);
		DetailZJActivity zj = start(DetailZJActivity.class, "1");
		waitFor(() -> ((TextView) zj.findViewById(R.id.detail_zj_title)).length() > 0);
		// The session uid is set to one the stub does not accept, so both comment posts below are
		// refused.
		serverSession.personinfo.setUid("0");
		for (Activity a : new Activity[] { video, zj }) {
			a.findViewById(R.id.ll_detail_i_wantto_say).performClick();
			((EditText) a.findViewById(R.id.say_edit)).setText("没有账号");
			a.findViewById(R.id.say_edit_submit).performClick();
			// A refused post must end in a 评论失败 toast with no dialog left open.
			waitFor(() -> "评论失败".equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			// Clearing toasts keeps the next pass from matching the toast left by this one.
			ShadowToast.reset();
		}
	}

	/** A reload for 更多 that fails keeps the special's apps. */
	@Test
	public void specialKeepsItsAppsWhenAReloadFails() {
		startMain();
		for (int i = 1; i <= 6; i++) {
			say(1, 1, "专题" + i);
		}
		DetailZJActivity zj = start(DetailZJActivity.class, "1");
		ListView says = (ListView) zj.findViewById(R.id.detail_zj_pl_listview);
		waitFor(() -> says.getCount() == 6);
		// With the network off, the reload that 更多 starts fails and shows the error page.
		network(false);
		more(says);
		waitFor(() -> zj.findViewById(R.id.ll_error_page).getVisibility() == View.VISIBLE);
		ListView apps = (ListView) zj.findViewById(R.id.detail_zj_listview);
		// The four apps loaded before the failure must still be in the adapter.
		assertEquals(4, apps.getAdapter().getCount());
	}

	/** A class the server does not know shows the retry page; a pull down drops the rows at once. */
	@Test
	public void classListShowsRefusalsAndDropsItsRowsOnAPullDown() {
		startMain();
		// The first string is the list's title, then come one "id|name" string per tab, and the
		// last picks the tab to open: "999" opens page 0, the class the server refuses.
		FlListActivity fl = start(FlListActivity.class, "1|冒险", "999|旧分类", "1|冒险", "999");
		View refused = page(fl, 0);
		waitFor(() -> refused.findViewById(R.id.ll_error_page).getVisibility() == View.VISIBLE);
		// Once the refusal shows, the loading image must be hidden.
		assertEquals(View.GONE, refused.findViewById(R.id.iv_loading_pic).getVisibility());

		PullToRefreshListView list = (PullToRefreshListView) page(fl, 1).findViewById(R.id.game_xy_listview);
		waitFor(() -> rows(list) != null && rows(list).getCount() > 0);
		// A pull down clears the rows at once, so scrolling the list straight away must work
		// before the reply arrives.
		pull(list, false);
		list.getRefreshableView().scrollListBy(150);
		// The reply then fills the rows again and ends the refresh.
		waitFor(() -> rows(list).getCount() > 0 && !list.isRefreshing());
	}

	@Test
	public void videoShowsItsPageTakesACommentAndBackLeaves() {
		startMain();
		final DetailVedioActivity video = start(DetailVedioActivity.class, "2");
		// The video page fits system windows, so it stays below the translucent status bar.
		assertTrue(video.findViewById(R.id.rl_detail_shipin).getFitsSystemWindows());
		final TextView title = (TextView) video.findViewById(R.id.detail_vedio_title);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return title.getText().length() > 0;
			}
		});
		assertEquals("迷雾古堡通关攻略", title.getText().toString());
		assertEquals("一步一步解开古堡的谜题。\n第一章到第三章。",
				((TextView) video.findViewById(R.id.detail_vedio_des)).getText().toString());
		assertEquals("时间：2015-06-03", ((TextView) video.findViewById(R.id.detail_vedio_time)).getText().toString());
		WebView page = (WebView) video.findViewById(R.id.detail_vedio_vdo);
		// The WebView loads the video page for id 2 from the stub's base URL.
		assertEquals(server.getBaseUrl() + "/page/video/2.html", shadowOf(page).getLastLoadedUrl());

		video.findViewById(R.id.ll_detail_i_wantto_say).performClick();
		((EditText) video.findViewById(R.id.say_edit)).setText("攻略有用");
		video.findViewById(R.id.say_edit_submit).performClick();
		final ListView says = (ListView) video.findViewById(R.id.detail_zj_pl_listview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return says.getCount() == 1;
			}
		});
		assertEquals("攻略有用", sayText(says, 0));
		// Video comments are stored under dtype 2, with the video's id 2 as did.
		assertEquals("攻略有用", server.comments(2, 2).get(0));

		back(video);
		assertTrue(video.isFinishing());
		// Leaving the page must load empty data into the WebView, clearing the page it showed.
		assertEquals("", shadowOf(page).getLastLoadData().data);
	}

	@Test
	public void advertShowsItsUrlAndBackCloses() {
		String url = server.getBaseUrl() + "/page/adv/1.html";
		// The advert screen takes the page URL itself as its extra, so it needs no startMain.
		DetailAdvActivity adv = start(DetailAdvActivity.class, url);
		WebView page = (WebView) adv.findViewById(R.id.adv_webview);
		assertEquals(url, shadowOf(page).getLastLoadedUrl());
		back(adv);
		assertTrue(adv.isFinishing());
	}

	// ---- helpers ----

	/** Opens special 1 and taps its first app, as a user reaches the app detail. */
	private DetailMainActivity openFromSpecial() {
		DetailZJActivity zj = start(DetailZJActivity.class, "1");
		final ListView apps = (ListView) zj.findViewById(R.id.detail_zj_listview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return apps.getAdapter() != null && apps.getCount() > 0;
			}
		});
		// A fresh view of row 0 is clicked, so the intent comes from the adapter's click handling.
		apps.getAdapter().getView(0, null, apps).performClick();
		Intent intent = startedBy(zj);
		assertEquals(DetailMainActivity.class.getName(), intent.getComponent().getClassName());
		// The activity is started from the exact intent the row sent, extras included.
		DetailMainActivity detail = start(DetailMainActivity.class, intent).get();
		loaded(detail);
		return detail;
	}

	/** Waits until the detail and its comment page are shown. */
	private static void loaded(final DetailMainActivity detail) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The detail body must be visible and the comment list must exist; the list sits
				// in a pager page and is not there until that page is made.
				return detail.findViewById(R.id.ll_detail_main).getVisibility() == View.VISIBLE
						&& detail.findViewById(R.id.lv_detail_zj_pl_listview) != null;
			}
		});
	}

	/** Posts a comment straight to the server as the current user. */
	private void say(int dtype, int did, String text) {
		try {
			// The text is URL-encoded as UTF-8 so the Chinese text reaches the server intact;
			// opening the stream sends the GET request.
			InputStream in = new URL(server.getBaseUrl() + "/new_hjy2015/userSay?uid="
					+ serverSession.personinfo.getUid() + "&sayDes=" + URLEncoder.encode(text, "UTF-8")
					+ "&dtype=" + dtype + "&did=" + did).openStream();
			in.close();
		} catch (Exception e) {
			// Checked exceptions are wrapped so that the tests calling say need no throws clause.
			throw new RuntimeException(e);
		}
	}

	/** The view of a class list's page once its fragment is made. */
	private static View page(FlListActivity fl, int page) {
		// This is the tag format the support FragmentPagerAdapter gives each page: pager id
		// followed by position.
		String tag = "android:switcher:" + R.id.pager_fl2 + ":" + page;
		waitFor(() -> fl.getSupportFragmentManager().findFragmentByTag(tag) != null);
		return fl.getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	/** Presses and releases the back key. */
	private static void back(Activity activity) {
		// The key is sent down and then up, because Activity acts on back when the key is
		// released.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private static String sayText(ListView says, int pos) {
		// A fresh row is built from the adapter, so any position can be read whether or not it is
		// on screen.
		View row = says.getAdapter().getView(pos, null, says);
		return ((TextView) row.findViewById(R.id.detail_say_content)).getText().toString();
	}

	/** Taps the 更多 footer under the comments. */
	private static void more(ListView says) {
		// Exactly one footer must exist; because getCount includes footers, the last position is
		// the 更多 footer view itself.
		assertEquals(1, says.getFooterViewsCount());
		View footer = says.getAdapter().getView(says.getCount() - 1, null, says);
		footer.performClick();
	}
}
