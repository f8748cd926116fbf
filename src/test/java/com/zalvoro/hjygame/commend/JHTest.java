/*
 * Robolectric tests for JHActivity, whose pager holds a featured list at index 0 and the 我喜欢
 * keyword page at index 1, both fed by the stub server held in server. openJH starts the main
 * activity, then JHActivity. page finds a page's view through its fragment tag, and featuredList
 * and likePage wait for that page's first load. Keyword tests add through addKeyDialog, using
 * openAddDialog and addTyped, and compare the page's chips with server.keywords for the current
 * uid. progressShowing scans the shown dialogs for the progress dialog, so tests can check it
 * opens on each request and closes after success or failure. Other tests stop the server or cut
 * the network to reach error pages, retries and dropped replies.
 */
package com.zalvoro.hjygame.commend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvoro.hjygame.AppRun;
import com.zalvoro.hjygame.JHActivity;
import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.config.serverSession;
import com.zalvoro.hjygame.detail.DetailAdvActivity;
import com.zalvoro.hjygame.detail.DetailMainActivity;
import com.zalvoro.hjygame.detail.DetailZJActivity;
import com.zalvoro.hjygame.entity.commend_jh_entity;
import com.zalvoro.hjygame.entity.game_xy_entity_adv;
import com.zalvoro.hjygame.entity.pm_jingpin_entity;
import com.zalvoro.hjygame.search.SSActivity;
import com.zalvoro.hjygame.search.searchResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class JHTest extends AppRun {

	@Test
	public void titleTabsAndSwipesSwitchPagesSlideTheMarkerAndReportPageCodes() {
		JHActivity jh = openJH();
		ViewPager pager = (ViewPager) jh.findViewById(R.id.pager_jh);
		View marker = jh.findViewById(R.id.commend_title_msg);
		// The marker slides by 95% of a tab's width from its start at 1 px: with a tab 100 px
		// wide, tab is 95 and the marker ends at 96.
		float tab = jh.findViewById(R.id.commend_btn_jx).getWidth() * 0.95f;
		// Counting the earlier reports lets the wait and the check look only at the two new ones.
		int reports = server.pageReports().size();

		jh.findViewById(R.id.commend_btn_like).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(1 + tab, markerEnd(marker), 0.01f);
		pager.setCurrentItem(0);
		assertEquals(1f, markerEnd(marker), 0.01f);
		waitFor(() -> server.pageReports().size() == reports + 2);
		// Volley sends the two reports on its own threads, so they may arrive in either order.
		assertEquals(new HashSet<String>(Arrays.asList("comment_ilike", "comment_jx")),
				new HashSet<String>(server.pageReports().subList(reports, reports + 2)));
	}

	@Test
	public void featuredShowsTheFirstPagePullUpAppendsAndPullDownReloads() {
		JHActivity jh = openJH();
		View page = page(jh, 0);
		PullToRefreshListView list = featuredList(jh);
		// The loading image is gone once the first page shows.
		assertEquals(View.GONE, page.findViewById(R.id.iv_loading_pic).getVisibility());
		assertEquals(15, rows(list).getCount());
		ListView lv = list.getRefreshableView();
		// Rows 1, 2 and 8 are the commend, specials and strip rows, with 4, 4 and 12 entries; row
		// 14 is the hot row whose text starts with 最热|.
		assertEquals(4, item(list, 1).getCommendImageList().size());
		assertEquals(4, item(list, 2).getSpeImageList().size());
		assertEquals(12, item(list, 8).getHorList().size());
		assertTrue(texts(rows(list).getView(14, null, lv)).startsWith("最热|"));
		String firstApp = item(list, 3).getId();

		pull(list, true);
		// Pull-up takes the list from 15 rows to 37.
		waitFor(() -> rows(list).getCount() == 37 && !list.isRefreshing());
		// 44 distinct ids means no app on page two repeats one from page one.
		assertEquals(44, new HashSet<String>(appIds(list)).size());

		// With the list at its top and laid out, the text shows, so its absence after the
		// pull-down comes from the dropped rows and not from scrolling.
		lv.setSelection(0);
		layOut(lv);
		assertTrue(texts(lv).contains("暑期精品应用推荐"));
		pull(list, false);
		// A frame comes before the reply: the list shows no row of the page it dropped.
		layOut(lv);
		assertFalse(texts(lv).contains("暑期精品应用推荐"));
		waitFor(() -> rows(list).getCount() == 15 && !list.isRefreshing());
		// The reloaded first page puts the same app at row 3 as before.
		assertEquals(firstApp, item(list, 3).getId());
	}

	@Test
	public void retryAfterAFailedPullUpLoadsTheFailedPage() throws Exception {
		JHActivity jh = openJH();
		View page = page(jh, 0);
		PullToRefreshListView list = featuredList(jh);
		int port = server.getPort();
		// The server is stopped with its port kept, so the pull fails and a new server can take
		// the same address.
		server.stop();
		pull(list, true);
		waitFor(() -> page.findViewById(R.id.ll_error_page).getVisibility() == View.VISIBLE);
		// On failure the list is hidden and the error page shows instead.
		assertEquals(View.GONE, list.getVisibility());

		server = StubServer.start(port);
		page.findViewById(R.id.btn_load_again).performClick();
		// The retry shows the loading image at once, before any reply.
		assertEquals(View.VISIBLE, page.findViewById(R.id.iv_loading_pic).getVisibility());
		waitFor(() -> list.getVisibility() == View.VISIBLE && rows(list).getCount() == 37);
		assertEquals(View.GONE, page.findViewById(R.id.iv_loading_pic).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.ll_error_page).getVisibility());
		// The second page follows the first: no app is there twice.
		assertEquals(44, new HashSet<String>(appIds(list)).size());
		// The failed pull has ended, so the list takes touches and pulls again.
		assertFalse(list.isRefreshing());
	}

	@Test
	public void featuredTapsOpenTheirDetailPages() {
		JHActivity jh = openJH();
		PullToRefreshListView list = featuredList(jh);
		ListView lv = list.getRefreshableView();
		ListAdapter rows = rows(list);

		// Each tap is checked straight after, since startedBy reads the intent started last.
		rows.getView(0, null, lv).findViewById(R.id.commend_head_adv).performClick();
		assertOpened(jh, DetailAdvActivity.class, item(list, 0).getAdvImageList().get(0).getPageURL());
		rows.getView(1, null, lv).findViewById(R.id.commend_recom_pad2).performClick();
		assertOpened(jh, DetailMainActivity.class, item(list, 1).getCommendImageList().get(1).getId());
		rows.getView(3, null, lv).performClick();
		assertOpened(jh, DetailMainActivity.class, item(list, 3).getId());
		rows.getView(14, null, lv).findViewById(R.id.commend_img_hot1).performClick();
		assertOpened(jh, DetailMainActivity.class, item(list, 14).getHotImageList().get(0).getId());

		View strip = rows.getView(8, null, lv).findViewById(R.id.commend_hor_viewpager);
		// x=1 falls in the first cell of the strip's first page.
		tap(strip, 1);
		assertOpened(jh, DetailMainActivity.class, item(list, 8).getHorList().get(0).getId());

		// The specials pager takes taps before any swipe; two specials show per page.
		ViewPager specials = (ViewPager) rows.getView(2, null, lv).findViewById(R.id.commend_spe_viewpager);
		List<game_xy_entity_adv> spe = item(list, 2).getSpeImageList();
		tap(specials, 1);
		assertOpened(jh, DetailZJActivity.class, spe.get(0).getPageURL());
		specials.setCurrentItem(1);
		tap(specials, 1);
		assertOpened(jh, DetailZJActivity.class, spe.get(2).getPageURL());
		// Swiping on past the last page comes round to the first.
		specials.setCurrentItem(2);
		// With four specials at two per page, page 2 shows specials 0 and 1 again, and x=319 takes
		// the right-hand one, spe.get(1).
		tap(specials, 319);
		assertOpened(jh, DetailZJActivity.class, spe.get(1).getPageURL());
	}

	@Test
	public void aTapOnAnEmptySlotOfAShortPageOpensNothing() {
		JHActivity jh = openJH();
		PullToRefreshListView list = featuredList(jh);
		ListView lv = list.getRefreshableView();
		// Taps at width - 1 hit the last cell of a page on any display.
		int width = jh.getWindowManager().getDefaultDisplay().getWidth();
		// Nine apps in the strip: its third page holds one, in the first quarter.
		List<commend_jh_entity> hor = item(list, 8).getHorList();
		// hor is changed in place and the row is bound again, so the strip pages over nine apps;
		// app 8 sits alone at x=1 on page 2.
		hor.subList(9, hor.size()).clear();
		ViewPager strip = (ViewPager) rows(list).getView(8, null, lv).findViewById(R.id.commend_hor_viewpager);
		strip.setCurrentItem(2);
		tap(strip, width - 1);
		assertNull(startedBy(jh));
		// On the same page, x=1 still opens that one app, hor.get(8).
		tap(strip, 1);
		assertOpened(jh, DetailMainActivity.class, hor.get(8).getId());
		strip.setCurrentItem(0);
		// Three apps: a single page.
		hor.subList(3, hor.size()).clear();
		strip = (ViewPager) rows(list).getView(8, null, lv).findViewById(R.id.commend_hor_viewpager);
		tap(strip, width - 1);
		assertNull(startedBy(jh));

		// Three specials: the second page holds one, on the left.
		List<game_xy_entity_adv> spe = item(list, 2).getSpeImageList();
		// Removing index 3 leaves three specials.
		spe.remove(3);
		ViewPager specials = (ViewPager) rows(list).getView(2, null, lv).findViewById(R.id.commend_spe_viewpager);
		specials.setCurrentItem(1);
		tap(specials, width - 1);
		assertNull(startedBy(jh));
		// One special, bound where the second page was selected.
		spe.subList(1, spe.size()).clear();
		specials = (ViewPager) rows(list).getView(2, null, lv).findViewById(R.id.commend_spe_viewpager);
		// The right slot of the one page is empty, while x=1 opens the lone special.
		tap(specials, width - 1);
		assertNull(startedBy(jh));
		tap(specials, 1);
		assertOpened(jh, DetailZJActivity.class, spe.get(0).getPageURL());
	}

	@Test
	public void withoutKeywordsTheHotSlotsShowAndASlotAddsItsKeyword() {
		JHActivity jh = openJH();
		View page = likePage(jh);
		assertEquals(View.VISIBLE, page.findViewById(R.id.ilike_nokey_tag).getVisibility());
		// With no keywords, the hot slots btn1 to btn18 are filled.
		assertEquals("赛车", ((TextView) page.findViewById(R.id.commend_hotkey_btn1)).getText().toString());
		assertEquals("输入法", ((TextView) page.findViewById(R.id.commend_hotkey_btn18)).getText().toString());

		page.findViewById(R.id.commend_hotkey_btn1).performClick();
		// The progress dialog shows as soon as the slot is tapped, before any reply.
		assertTrue(progressShowing());
		ViewGroup chips = (ViewGroup) page.findViewById(R.id.common_groupview);
		waitFor(() -> chips.getChildCount() == 1);
		// The server now holds this one keyword for the uid, and the list shows the apps matching
		// it.
		assertEquals(Arrays.asList("赛车"), server.keywords(uid()));
		assertEquals("赛车", ((TextView) chips.getChildAt(0)).getText().toString());
		assertEquals(View.GONE, page.findViewById(R.id.ilike_nokey_tag).getVisibility());
		PullToRefreshListView apps = (PullToRefreshListView) page.findViewById(R.id.commend_ilike_listview);
		assertEquals(View.VISIBLE, apps.getVisibility());
		ListAdapter rows = rows(apps);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++) {
			names.add(((pm_jingpin_entity) rows.getItem(i)).getAppName());
		}
		// Only the set of names is checked, not their order.
		assertEquals(new HashSet<String>(Arrays.asList("赛车狂飙", "极速赛车")), new HashSet<String>(names));
		assertFalse(progressShowing());
	}

	@Test
	public void theAddDialogWarnsOnAnEmptyKeywordAndAddsATypedOrATappedOne() {
		JHActivity jh = openJH();
		View page = likePage(jh);
		Dialog add = openAddDialog(page);
		// An empty edit field gives a warning dialog instead of a request.
		add.findViewById(R.id.common_add_key_btn).performClick();
		assertEquals("添加的关键词不能为空！",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_view_phone)).getText().toString());
		// Waiting 200 ms gives any sent request time to reach the server, so an empty list shows
		// that none was sent.
		settle(200);
		assertTrue(server.keywords(uid()).isEmpty());

		addTyped(page, "天气");
		assertFalse(add.isShowing());
		add = openAddDialog(page);
		ViewGroup hot = (ViewGroup) add.findViewById(R.id.common_add_groupview);
		// The dialog offers seven hot keywords; child 1 adds 消除.
		assertEquals(7, hot.getChildCount());
		hot.getChildAt(1).performClick();
		assertTrue(progressShowing());
		ViewGroup chips = (ViewGroup) page.findViewById(R.id.common_groupview);
		waitFor(() -> chips.getChildCount() == 2);
		// Keywords come back in the order they were added.
		assertEquals(Arrays.asList("天气", "消除"), server.keywords(uid()));
		assertFalse(add.isShowing());
		assertFalse(progressShowing());
	}

	@Test
	public void tappingAChipAndConfirmingDeletesTheKeyword() {
		JHActivity jh = openJH();
		View page = likePage(jh);
		addTyped(page, "没有这个词");
		ViewGroup chips = (ViewGroup) page.findViewById(R.id.common_groupview);
		// A chip click opens a confirm dialog that names the keyword.
		chips.getChildAt(0).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("确认删除我的关键词\"没有这个词\"吗？", ((TextView) confirm.findViewById(R.id.tv_view_phone)).getText().toString());
		confirm.findViewById(R.id.ll_view_call).performClick();
		waitFor(() -> page.findViewById(R.id.ilike_nokey_tag).getVisibility() == View.VISIBLE);
		// The hot panel of a keyword without apps goes with it.
		assertEquals(View.GONE, page.findViewById(R.id.ll_search_hotkey).getVisibility());
		assertTrue(server.keywords(uid()).isEmpty());
		// The page keeps no chip after the delete.
		assertEquals(0, chips.getChildCount());
		assertFalse(progressShowing());
	}

	@Test
	public void aKeywordWithoutAppsShowsTheHotPanelWhoseTapsOpenSearchAndDetail() {
		JHActivity jh = openJH();
		View page = likePage(jh);
		addTyped(page, "没有这个词");
		View panel = page.findViewById(R.id.ll_search_hotkey);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.commend_ilike_listview).getVisibility());
		ViewGroup hot = (ViewGroup) panel.findViewById(R.id.search_hot_groupview);
		TextView guess = (TextView) panel.findViewById(R.id.search_hot_title4);
		// The panel loads apart from the keywords: it is ready only when there are 25 hot words
		// and the guess title has its tag.
		waitFor(() -> hot.getChildCount() == 25 && guess.getTag() != null);

		hot.getChildAt(2).performClick();
		// A hot word opens searchResult with that word.
		assertOpened(jh, searchResult.class, "象棋");
		guess.performClick();
		// A detail opened from the panel carries the app's tag value and then searchHot.
		assertOpened(jh, DetailMainActivity.class, guess.getTag().toString(), "searchHot");
		panel.findViewById(R.id.search_hot_img1).performClick();
		assertOpened(jh, DetailMainActivity.class, panel.findViewById(R.id.search_hot_title1).getTag().toString(), "searchHot");
		// A keyword with apps shows them instead of the panel.
		addTyped(page, "天气");
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void failedKeywordChangesCloseTheProgressDialog() {
		JHActivity jh = openJH();
		View page = likePage(jh);
		addTyped(page, "天气");
		// With the server down, each of the three changes below fails, and each must still close
		// its progress dialog.
		server.stop();

		((ViewGroup) page.findViewById(R.id.common_groupview)).getChildAt(0).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_view_call).performClick();
		assertTrue(progressShowing());
		waitFor(() -> !progressShowing());

		Dialog add = openAddDialog(page);
		((EditText) add.findViewById(R.id.common_add_edit)).setText("英语");
		add.findViewById(R.id.common_add_key_btn).performClick();
		assertTrue(progressShowing());
		waitFor(() -> !progressShowing());

		((ViewGroup) add.findViewById(R.id.common_add_groupview)).getChildAt(0).performClick();
		assertTrue(progressShowing());
		waitFor(() -> !progressShowing());
		// None of the failed changes reached the server, so only 天气 remains.
		assertEquals(Arrays.asList("天气"), server.keywords(uid()));
	}

	@Test
	public void aRefusedDeleteOrAFailedReloadClosesTheProgressDialog() throws Exception {
		JHActivity jh = openJH();
		View page = likePage(jh);
		addTyped(page, "天气");
		View chip = ((ViewGroup) page.findViewById(R.id.common_groupview)).getChildAt(0);
		// The user's other device has deleted the keyword meanwhile, so the server refuses this delete.
		new URL(server.getBaseUrl() + "/new_hjy2015/delUserK?id=" + chip.getId()).openStream().close();
		chip.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_view_call).performClick();
		assertTrue(progressShowing());
		// The refused delete still ends with the progress dialog closed.
		waitFor(() -> !progressShowing());

		// The add reaches the server; the reload after it finds the network down.
		Dialog add = openAddDialog(page);
		((EditText) add.findViewById(R.id.common_add_edit)).setText("英语");
		add.findViewById(R.id.common_add_key_btn).performClick();
		network(false);
		waitFor(() -> page.findViewById(R.id.ll_error_page).getVisibility() == View.VISIBLE);
		// The error page replaces the progress dialog, and the server keeps the added keyword.
		assertFalse(progressShowing());
		assertEquals(Arrays.asList("英语"), server.keywords(uid()));
	}

	/** The user taps 再试 on 我喜欢 and leaves before the reply comes: the gone page takes none of it. */
	@Test
	public void aReplyAfterTheScreenIsGoneIsDropped() throws Exception {
		startMain();
		// The keyword is added directly on the server before JHActivity starts, so the retry's
		// reply would bring a chip.
		new URL(server.getBaseUrl() + "/new_hjy2015/insertUserK?keyWord=" + URLEncoder.encode("天气", "UTF-8")
				+ "&userId=" + uid()).openStream().close();
		// Starting with the network off puts page 1 on its error page.
		network(false);
		// Starting through an Intent gives the controller, which the test needs in order to
		// destroy the activity later.
		ActivityController<JHActivity> jh = start(JHActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				JHActivity.class));
		View page = page(jh.get(), 1);
		waitFor(() -> page.findViewById(R.id.ll_error_page).getVisibility() == View.VISIBLE);
		network(true);
		page.findViewById(R.id.btn_load_again).performClick();
		// The sleep lets the retry request go out before the activity is destroyed, and settle
		// then gives its reply time to arrive.
		Thread.sleep(1000);
		jh.pause().stop().destroy();
		settle(500);
		// No chip appears, so the destroyed page ignored the reply.
		assertEquals(0, ((ViewGroup) page.findViewById(R.id.common_groupview)).getChildCount());
	}

	@Test
	public void theSearchButtonOpensSearch() {
		JHActivity jh = openJH();
		jh.findViewById(R.id.commend_title_searchbtn).performClick();
		assertEquals(SSActivity.class.getName(), startedBy(jh).getComponent().getClassName());
	}

	// ---- helpers ----

	private JHActivity openJH() {
		startMain();
		return start(JHActivity.class);
	}

	private static String uid() {
		// Read on every call, since login or a restart replaces personinfo.
		return serverSession.personinfo.getUid();
	}

	private static View page(JHActivity jh, int index) {
		// findFragmentByTag gives null if the pager has not made that page, and getView then
		// throws.
		return jh.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager_jh + ":" + index)
				.getView();
	}

	private static PullToRefreshListView featuredList(JHActivity jh) {
		PullToRefreshListView list = (PullToRefreshListView) page(jh, 0).findViewById(R.id.game_xy_listview);
		// Waits only for an adapter, not for a row count; callers check the count themselves.
		waitFor(() -> list.getRefreshableView().getAdapter() != null);
		return list;
	}

	/** The 我喜欢 page once its keywords have loaded and its add button shows. */
	private static View likePage(JHActivity jh) {
		jh.findViewById(R.id.commend_btn_like).performClick();
		View page = page(jh, 1);
		// The add button shows only once the keywords have loaded, so the wait marks the page as
		// ready.
		waitFor(() -> page.findViewById(R.id.common_ilike_addbtn).getVisibility() == View.VISIBLE);
		return page;
	}

	private static Dialog openAddDialog(View page) {
		page.findViewById(R.id.common_ilike_addbtn).performClick();
		Dialog add = ShadowDialog.getLatestDialog();
		// The latest dialog must be a showing addKeyDialog, so a caller never acts on an older
		// dialog.
		assertTrue(add instanceof addKeyDialog && add.isShowing());
		return add;
	}

	/** Adds a keyword through the add dialog and waits for the page to show its chip. */
	private void addTyped(View page, String word) {
		ViewGroup chips = (ViewGroup) page.findViewById(R.id.common_groupview);
		// The count taken before lets the wait see exactly one new chip and the progress dialog
		// closed.
		int before = chips.getChildCount();
		Dialog add = openAddDialog(page);
		((EditText) add.findViewById(R.id.common_add_edit)).setText(word);
		add.findViewById(R.id.common_add_key_btn).performClick();
		waitFor(() -> chips.getChildCount() == before + 1 && !progressShowing());
		assertTrue(server.keywords(uid()).contains(word));
	}

	/** Whether the page's progress dialog (customer_progressbar_dialog) is up. */
	private static boolean progressShowing() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// The progress dialog is told apart by its text_contents view.
			if (d.isShowing() && d.findViewById(R.id.text_contents) != null) {
				return true;
			}
		}
		return false;
	}

	private static commend_jh_entity item(PullToRefreshListView list, int position) {
		return (commend_jh_entity) rows(list).getItem(position);
	}

	/** The ids of the app rows and of the strip's apps. */
	private static List<String> appIds(PullToRefreshListView list) {
		List<String> ids = new ArrayList<String>();
		// Rows 0 to 2 are the head, commend and specials rows, so counting starts at 3. A strip
		// row with 12 apps and a null id adds 12 ids; an app row adds its own.
		for (int i = 3; i < rows(list).getCount(); i++) {
			commend_jh_entity e = item(list, i);
			for (commend_jh_entity h : e.getHorList()) {
				ids.add(h.getId());
			}
			if (e.getId() != null) {
				ids.add(e.getId());
			}
		}
		return ids;
	}

	/** A layout pass, as the next frame would make. */
	private static void layOut(View view) {
		// A fixed 320 x 400 layout means the rows shown do not depend on the test display.
		view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 320, 400);
	}

	/** Where the marker's last slide leaves it, in pixels from its place in the layout. */
	private static float markerEnd(View marker) {
		Animation a = marker.getAnimation();
		// initialize must come before getTransformation. The call at time 0 starts the animation,
		// and the call past its duration gives its end state.
		a.initialize(marker.getWidth(), marker.getHeight(), 0, 0);
		Transformation t = new Transformation();
		a.getTransformation(0, t);
		a.getTransformation(a.getDuration() + 1, t);
		float[] values = new float[9];
		t.getMatrix().getValues(values);
		// MTRANS_X is the matrix's x translation, which is the marker's offset.
		return values[Matrix.MTRANS_X];
	}

	private static void assertOpened(Activity from, Class<?> screen, String... listString) {
		Intent intent = startedBy(from);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// The ListString extra must hold exactly the given strings, in order.
		assertEquals(Arrays.asList(listString), intent.getStringArrayListExtra("ListString"));
	}
}
