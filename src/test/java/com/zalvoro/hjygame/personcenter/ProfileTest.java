/*
 * Drives the person-center screens against the stub server that the base class runs. Each test
 * opens the profile editor or the feedback screen from the sliding menu and steps into a
 * sub-screen. It then hands that screen's result back to its caller by hand, because Robolectric
 * does not pass results between activities. newUser starts a fresh main screen and keeps the uid
 * that the session holds. The tests then compare three things: what the server stored, what the
 * app saved in its preferences, and what the editor shows. lastRequest links fromEditor to
 * returnTo, so every result is delivered against the intent that fromEditor recorded.
 */
package com.zalvoro.hjygame.personcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvoro.hjygame.AppRun;
import com.zalvoro.hjygame.MainActivity;
import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.config.serverSession;
import com.zalvoro.hjygame.personcenter.editinfo.PersonInfoEditActivity;
import com.zalvoro.hjygame.personcenter.editinfo.PersoncenterEditAreaActivity;
import com.zalvoro.hjygame.personcenter.editinfo.PersoncenterEditNameActivity;
import com.zalvoro.hjygame.personcenter.editinfo.PersoncenterEditSexActivity;
import com.zalvoro.hjygame.personcenter.editinfo.SelectPhoto;
import com.zalvoro.hjygame.personcenter.utils.CustomPersonInfoItemView;
import com.zalvoro.hjygame.personcenter.utils.DataConstant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppRun {

	/**
	 * The main screen that newUser starts; its preferences and its sliding menu are read after
	 * each edit.
	 */
	private MainActivity main;
	/**
	 * The uid the session held after startup, used as the key into the server's copy of the
	 * profile.
	 */
	private String uid;
	/** The intent of the screen started last for a result. */
	private Intent lastRequest;

	@Before
	public void newUser() {
		// The app keeps the picture folder's path in a static from the first run that used it.
		DataConstant.getRootFile().mkdirs();
		main = startMain();
		uid = serverSession.personinfo.getUid();
		settle(300); // the profile query after the uid
	}

	/** Opens a person menu row and starts the screen it asks for. */
	private <T extends Activity> T fromMenu(Class<T> cls, int row) {
		// The menu is reached through a static on MainActivity, and startedBy(main) then reads the
		// intent that the click asked main to start; a row that starts nothing fails at the next
		// line.
		MainActivity.getSlidingMenu().getMenu().findViewById(row).performClick();
		Intent intent = startedBy(main);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// The screen is built from that exact intent, so any extras the menu row put on it reach
		// the new screen.
		return start(cls, intent).get();
	}

	/** Taps a row of the editor and starts the screen it asks for. */
	private <T extends Activity> T fromEditor(PersonInfoEditActivity editor, int row, Class<T> cls) {
		editor.findViewById(row).performClick();
		Intent intent = startedBy(editor);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// Only the latest editor request is kept, so the result of one sub-screen must be returned
		// before fromEditor is called again.
		lastRequest = intent;
		return start(cls, intent).get();
	}

	/** Gives the caller what the finished screen set, as the system does. */
	private void returnTo(Activity caller, final Activity screen) {
		// The screen may finish only after background work, so the result is read once it is
		// finishing; reading earlier could miss the result that the screen sets.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		});
		// Delivering against lastRequest lets the caller's onActivityResult see the request code
		// that it started fromEditor's intent with.
		shadowOf(caller).receiveResult(lastRequest, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	private static String label(Activity a, int row) {
		// The value part of an editor row, which the tests compare with placeholders and with
		// saved values.
		return ((CustomPersonInfoItemView) a.findViewById(row)).getTextContent();
	}

	/** A picture as the camera, gallery or crop app writes it. */
	private static File picture(File file, int w, int h) throws Exception {
		// The size is exact and PNG at quality 100 is lossless, so the tests can later check the
		// width and height of whatever the app derives from the file.
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		FileOutputStream out = new FileOutputStream(file);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** The gallery's answer: the picked picture's content address, readable through the resolver. */
	private static Intent picked(final File file) {
		// The file length only makes the address differ between pictures of different sizes; two
		// files of equal length would map to the same address.
		Uri uri = Uri.parse("content://media/external/images/media/" + file.length());
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri,
				new Supplier<InputStream>() {
					// Each read opens a new stream on the file, so the app may read the picture
					// more than once.
					public InputStream get() {
						try {
							return new FileInputStream(file);
						} catch (IOException e) {
							// Supplier.get cannot throw a checked exception, so the missing-file
							// case is wrapped.
							throw new RuntimeException(e);
						}
					}
				});
		return new Intent().setData(uri);
	}

	/** Picks a head through SelectPhoto and the camera, and gives the editor the result. */
	private void cameraHead(PersonInfoEditActivity editor, int w, int h) throws Exception {
		SelectPhoto select = fromEditor(editor, R.id.ll_personinfo_edit_head, SelectPhoto.class);
		select.findViewById(R.id.openCamera).performClick();
		Intent camera = startedBy(select);
		// The camera intent must name an output path. The test writes the photo at that path, as a
		// camera app would, and reports RESULT_OK with no data, since the app finds the picture
		// through the path it chose.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		picture(new File(output.getPath()), w, h);
		shadowOf(select).receiveResult(camera, Activity.RESULT_OK, null);
		// SelectPhoto's result goes to the editor under the request that fromEditor stored for
		// SelectPhoto.
		returnTo(editor, select);
	}

	private static void waitForToast(final String text) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Only the latest toast counts, so an earlier toast with the same text that a
				// later one replaced does not end the wait.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	private String saved(String key) {
		// The file name must match the one the app writes; a missing key yields null, which fails
		// the equality checks.
		return main.getSharedPreferences("hjygame_userinfo", Context.MODE_PRIVATE).getString(key, null);
	}

	@Test
	public void editorShowsTheProfileAndReportsItsPage() {
		PersonInfoEditActivity editor = fromMenu(PersonInfoEditActivity.class, R.id.iv_person_information_editor);
		// A new user's rows show placeholder text rather than empty labels.
		assertEquals("请填写", label(editor, R.id.mine_item_person_info_name));
		assertEquals("请选择", label(editor, R.id.mine_item_person_info_sex));
		assertEquals("请选择", label(editor, R.id.mine_item_person_info_area));
		ImageView head = (ImageView) editor.findViewById(R.id.iv_edit_personinfo_head);
		// getCreatedFromResId proves that the head is the default drawable resource and not a
		// bitmap.
		assertEquals(R.drawable.person_center_default_head, shadowOf(head.getDrawable()).getCreatedFromResId());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The editor's page report reaches the server in the background, so the check
				// waits on the server's record.
				return server.pageReports().contains("person_edit");
			}
		});

		Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		serverSession.personinfo.setUserName("小明");
		serverSession.personinfo.setUserSex("女");
		// The literal text "null" is stored as the address, and the area row must still show the
		// placeholder, so that string counts as no address.
		serverSession.personinfo.setUserAddress("null");
		serverSession.personinfo.setBitmap(bitmap);
		// A second editor is opened so that it reads the changed session profile when it is
		// created.
		editor = fromMenu(PersonInfoEditActivity.class, R.id.iv_person_information_editor);
		assertEquals("小明", label(editor, R.id.mine_item_person_info_name));
		assertEquals("女", label(editor, R.id.mine_item_person_info_sex));
		assertEquals("请选择", label(editor, R.id.mine_item_person_info_area));
		head = (ImageView) editor.findViewById(R.id.iv_edit_personinfo_head);
		// assertSame requires the editor to show the session's bitmap object itself.
		assertSame(bitmap, ((BitmapDrawable) head.getDrawable()).getBitmap());
	}

	@Test
	public void newUserSavesAName() {
		PersonInfoEditActivity editor = fromMenu(PersonInfoEditActivity.class, R.id.iv_person_information_editor);
		PersoncenterEditNameActivity screen = fromEditor(editor, R.id.mine_item_person_info_name,
				PersoncenterEditNameActivity.class);
		EditText name = (EditText) screen.findViewById(R.id.et_personinfo_edit_name);
		// The placeholder is the field's actual text, not a hint, so a user who saves without
		// typing sends it.
		assertEquals("请填写", name.getText().toString());
		name.setText("小明");
		// The name is saved only when the complete button is pressed, not when the text changes.
		screen.findViewById(R.id.select_style_complete).performClick();
		returnTo(editor, screen);
		// The whole server record is checked: the fields that were not edited hold what a new user
		// has, sex "1" and an empty address.
		Map<String, String> user = server.user(uid);
		assertEquals("小明", user.get("userName"));
		assertEquals("1", user.get("userSex"));
		assertEquals("", user.get("userAddress"));
		assertEquals("小明", saved("userName"));
		assertEquals("小明", label(editor, R.id.mine_item_person_info_name));
		// The sliding menu's name label is updated as well, without the menu being opened again.
		assertEquals("小明", ((TextView) MainActivity.getSlidingMenu().getMenu().findViewById(R.id.tv_person_name)).getText());
	}

	@Test
	public void newUserSavesASex() {
		PersonInfoEditActivity editor = fromMenu(PersonInfoEditActivity.class, R.id.iv_person_information_editor);
		PersoncenterEditSexActivity screen = fromEditor(editor, R.id.mine_item_person_info_sex,
				PersoncenterEditSexActivity.class);
		// The man mark is visible when the screen opens, so tapping woman has to move the choice.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_person_info_edit_man).getVisibility());
		screen.findViewById(R.id.rl_personinfo_edit_woman).performClick();
		screen.findViewById(R.id.select_style_complete).performClick();
		returnTo(editor, screen);
		Map<String, String> user = server.user(uid);
		// After woman is chosen, the server field reads "1" while the preferences and the label
		// hold the text.
		assertEquals("1", user.get("userSex"));
		assertEquals("", user.get("userName"));
		assertEquals("", user.get("userAddress"));
		assertEquals("女", saved("userSex"));
		assertEquals("女", label(editor, R.id.mine_item_person_info_sex));
	}

	@Test
	public void newUserSavesAnArea() {
		PersonInfoEditActivity editor = fromMenu(PersonInfoEditActivity.class, R.id.iv_person_information_editor);
		PersoncenterEditAreaActivity screen = fromEditor(editor, R.id.mine_item_person_info_area,
				PersoncenterEditAreaActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.lv_personinf_country_list);
		// Tapping the row alone finishes the area screen; unlike the name and sex screens, no
		// complete button is pressed.
		shadowOf(list).performItemClick(2);
		returnTo(editor, screen);
		Map<String, String> user = server.user(uid);
		assertEquals("上海", user.get("userAddress"));
		assertEquals("", user.get("userName"));
		assertEquals("1", user.get("userSex"));
		assertEquals("上海", saved("userAddress"));
		assertEquals("上海", label(editor, R.id.mine_item_person_info_area));
	}

	@Test
	public void pickedPictureBecomesTheRoundHead() throws Exception {
		PersonInfoEditActivity editor = fromMenu(PersonInfoEditActivity.class, R.id.iv_person_information_editor);
		SelectPhoto select = fromEditor(editor, R.id.ll_personinfo_edit_head, SelectPhoto.class);
		// Cancel comes first: the editor gets RESULT_CANCELED and must still handle the camera
		// pick that follows.
		select.findViewById(R.id.cancel).performClick();
		returnTo(editor, select);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(select).getResultCode());

		// A 40 by 30 photo gives a 30 by 30 round head, the shorter side, so the head is a square
		// cut to the smaller dimension.
		cameraHead(editor, 40, 30);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The head URL is set only once the upload has finished, so its presence marks the
				// end of the whole pick.
				return serverSession.personinfo.getUserHead() != null;
			}
		});
		assertEquals(server.user(uid).get("headUrl"), serverSession.personinfo.getUserHead());
		Bitmap round = serverSession.personinfo.getBitmap();
		assertEquals(30, round.getWidth());
		assertEquals(30, round.getHeight());
		ImageView head = (ImageView) editor.findViewById(R.id.iv_edit_personinfo_head);
		assertSame(round, ((BitmapDrawable) head.getDrawable()).getBitmap());
		assertEquals(serverSession.personinfo.getUserHead(), saved("userHead"));
		// head.png in the app's files folder keeps a local copy of the head.
		assertTrue(new File(main.getFilesDir(), "head.png").exists());

		// Kept so that the second upload can be detected: the wait below ends once the session's
		// head URL differs from it.
		final String firstHead = serverSession.personinfo.getUserHead();
		select = fromEditor(editor, R.id.ll_personinfo_edit_head, SelectPhoto.class);
		select.findViewById(R.id.openPhones).performClick();
		Intent gallery = startedBy(select);
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// A 50 by 60 picture; the head width of 50 is again the shorter side.
		File photo = picture(new File(Environment.getExternalStorageDirectory(), "DCIM.png"), 50, 60);
		// The gallery returns no file path, only a content address whose stream picked serves
		// through the resolver.
		shadowOf(select).receiveResult(gallery, Activity.RESULT_OK, picked(photo));
		returnTo(editor, select);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !firstHead.equals(serverSession.personinfo.getUserHead());
			}
		});
		assertEquals(server.user(uid).get("headUrl"), serverSession.personinfo.getUserHead());
		assertEquals(50, serverSession.personinfo.getBitmap().getWidth());
	}

	@Test
	public void feedbackSendsTextAndPictures() throws Exception {
		final PersonCnterIdeaActivity idea = fromMenu(PersonCnterIdeaActivity.class, R.id.rl_person_information_idea);
		// Submitting with no text sends nothing and leaves the screen open; settle gives any
		// request time to reach the server before the count is checked.
		idea.findViewById(R.id.select_style_complete).performClick();
		settle(300);
		assertEquals(0, server.feedback().size());
		assertFalse(idea.isFinishing());

		File photo = picture(new File(Environment.getExternalStorageDirectory(), "DCIM.png"), 64, 48);
		LinearLayout row = (LinearLayout) idea.findViewById(R.id.ll_person_center_idea_pic);
		View first = idea.findViewById(R.id.iv_upload_pic_camera);
		View add = idea.findViewById(R.id.iv_upload_pic_gallery);
		// Each crop file is kept so that the length of the one that survives the deletes can be
		// matched on the server.
		File[] cropped = new File[3];
		for (int i = 0; i < 3; i++) {
			(i == 0 ? first : add).performClick();
			Intent gallery = startedBy(idea);
			assertEquals(Intent.ACTION_PICK, gallery.getAction());
			shadowOf(idea).receiveResult(gallery, Activity.RESULT_OK, picked(photo));
			Intent crop = startedBy(idea);
			// After a gallery pick the screen asks a crop app to write to EXTRA_OUTPUT. The test
			// writes 100, 150 and 200 pixel squares there, so each file has its own length.
			assertEquals("com.android.camera.action.CROP", crop.getAction());
			Uri dest = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			cropped[i] = picture(new File(dest.getPath()), 100 + 50 * i, 100 + 50 * i);
			shadowOf(idea).receiveResult(crop, Activity.RESULT_OK, null);
		}
		// With three pictures the add button hides. The row counts two because the first picture
		// stays in the first slot, which is outside the row.
		assertEquals(2, row.getChildCount());
		assertEquals(View.GONE, add.getVisibility());

		row.getChildAt(0).performClick();
		// Cancel in the dialog keeps the picture, while ll_view_call confirms the delete.
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_view_cancel).performClick();
		assertEquals(2, row.getChildCount());
		row.getChildAt(0).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_view_call).performClick();
		assertEquals(1, row.getChildCount());
		assertEquals(View.VISIBLE, add.getVisibility());
		// While the first slot holds a picture, a click on it asks to delete the picture instead
		// of picking one; confirming hides the slot.
		first.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_view_call).performClick();
		assertEquals(View.GONE, first.getVisibility());

		((EditText) idea.findViewById(R.id.et_person_center_idea)).setText("下载很快 & 好用");
		idea.findViewById(R.id.select_style_complete).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return idea.isFinishing();
			}
		});
		assertEquals("您的反馈已经提交成功了，亲", ShadowToast.getTextOfLatestToast());
		// The server records the uid, the text and the length of the only picture left, the third
		// crop, which was 200 square. The text must arrive whole, ampersand included.
		assertEquals(Arrays.asList(uid + " 下载很快 & 好用 " + cropped[2].length()), server.feedback());
	}

	@Test
	public void headPickedWithoutAProfileShowsTheNetworkToast() throws Exception {
		// A start that reached no server leaves no profile.
		serverSession.personinfo = null;
		// The editor opens with no profile, and the head pick must end in the network toast.
		PersonInfoEditActivity editor = start(PersonInfoEditActivity.class);
		cameraHead(editor, 40, 40);
		waitForToast("连接超时，请检查您的网络设置哦，亲");
	}

	@Test
	public void uploadsOfflineShowTheNetworkToast() throws Exception {
		PersonInfoEditActivity editor = fromMenu(PersonInfoEditActivity.class, R.id.iv_person_information_editor);
		PersonCnterIdeaActivity idea = fromMenu(PersonCnterIdeaActivity.class, R.id.rl_person_information_idea);
		// Both screens are opened before the server stops, so only their uploads meet the stopped
		// server.
		server.stop();
		cameraHead(editor, 40, 40);
		waitForToast("连接超时，请检查您的网络设置哦，亲");
		// A failed upload leaves no head URL and keeps the default drawable.
		assertEquals(null, serverSession.personinfo.getUserHead());
		ImageView head = (ImageView) editor.findViewById(R.id.iv_edit_personinfo_head);
		assertEquals(R.drawable.person_center_default_head, shadowOf(head.getDrawable()).getCreatedFromResId());

		// Clearing the toasts makes the wait below depend on a new toast from the feedback send,
		// not on the head upload's toast.
		ShadowToast.reset();
		((EditText) idea.findViewById(R.id.et_person_center_idea)).setText("好");
		idea.findViewById(R.id.select_style_complete).performClick();
		waitForToast("连接超时，请检查您的网络设置哦，亲");
		// A failed send leaves the feedback screen open.
		assertFalse(idea.isFinishing());
	}
}
