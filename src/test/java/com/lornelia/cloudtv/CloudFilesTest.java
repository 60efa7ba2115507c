/*
 * Tests the cloud files screen, CloudFileActivity, reached from the home screen by logging in as
 * demo: its tray list, folder grid and back navigation, the download list with progress, pause,
 * continue and delete, opening files in other apps, and the storage, network and mobile-data
 * checks. DownloadList is a singleton shared with the app, cleared in setUp. Downloads move no
 * bytes until runDownloads builds DownloadService from the last start request, so each test
 * decides when transfer happens. The helpers find rows and cells by their visible labels and wait
 * with settle after every step that reloads the grid.
 */
package com.lornelia.cloudtv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lornelia.entities.DownLoadFileThread;
import com.lornelia.entities.DownloadItem;
import com.lornelia.entities.DownloadList;
import com.lornelia.entities.DownloadService;
import com.lornelia.utils.Constants;
import com.lornelia.utils.SaveInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main > cloud tray: the cloud PC's files, downloads and playing, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudFilesTest {
	/**
	 * The server path of demo's Videos folder; the same relative path under Download/ on external
	 * storage is where downloads are saved.
	 */
	private static final String VIDEOS = "VMDIR/demo/C/Users/demo/Videos/";
	/**
	 * Set by openTray and read by every other helper, so openTray must run first in each test.
	 */
	private Activity files;

	@Before
	public void setUp() {
		AppHarness.server().reset();
		AppHarness.wiredNetwork();
		// Downloads need mounted external storage; downloadStopsOfflineOrWithoutStorage removes it
		// for one step.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Constants.bLogin = false;
		Constants.strLoginFrom = "";
		// The singleton's list survives between tests, so it is emptied for the item counts to
		// start at zero.
		DownloadList.getInstance().getListDownloadItems().clear();
	}

	@Test
	public void trayListsTraysFoldersAndGoesBack() {
		openTray();
		assertEquals("demo", ((TextView) files.findViewById(R.id.filescreen_id_user_name)).getText().toString());
		assertNotNull(((ImageView) files.findViewById(R.id.filescreen_id_head_portrait)).getDrawable());
		assertEquals(Arrays.asList("C", "Share", "Videos", "Pictures", "Documents", "Music", "我的下载"),
				AppHarness.texts(find(files.getWindow().getDecorView(), ListView.class)));
		// Entering a folder replaces the grid's cells with its contents, and back returns one
		// level at a time.
		assertEquals(Arrays.asList("Users"), cells());
		click(cell("Users"));
		assertEquals(Arrays.asList("Public", "demo"), cells());
		click(cell("demo"));
		assertEquals(Arrays.asList("Desktop", "Documents", "Downloads", "Music", "Pictures", "Videos"), cells());
		back();
		assertEquals(Arrays.asList("Public", "demo"), cells());
		back();
		assertEquals(Arrays.asList("Users"), cells());
		// Back at the top level finishes the activity instead of going up.
		back();
		assertTrue(files.isFinishing());
	}

	@Test
	public void categoryListsItsFoldersThenFilesFoldersFirst() {
		openTray();
		tray("Pictures");
		assertEquals(Arrays.asList("My pictures"), cells());
		click(cell("My pictures"));
		// Folders come first and keep the folder icon, checked by the resource the drawable was
		// made from.
		assertEquals(Arrays.asList("2024", "beach"), cells());
		assertEquals(R.drawable.file_content_floder, icon(cell("2024")));
		tray("Videos");
		click(cell("Public videos"));
		assertEquals(Arrays.asList("welcome"), cells());
		assertEquals(R.drawable.file_content_video, icon(cell("welcome")));
	}

	@Test
	public void emptyFolderSaysSo() {
		openTray();
		tray("Music");
		// The empty marker is hidden while the grid has cells and shown once an empty folder
		// opens.
		assertEquals(View.INVISIBLE, files.findViewById(R.id.fillscreen_id_file_null).getVisibility());
		click(cell("Public music"));
		assertEquals(View.VISIBLE, files.findViewById(R.id.fillscreen_id_file_null).getVisibility());
		assertEquals(Arrays.asList(), cells());
	}

	@Test
	public void downloadFetchesTheFileOnceWithProgressAndPlaysIt() throws Exception {
		openTray();
		tray("Videos");
		click(cell("My videos"));
		cell("holiday").findViewById(R.id.item_filecontent_id_download).performClick();
		assertEquals("Added to My downloads.", ShadowToast.getTextOfLatestToast());
		// A second click on the same file must not queue a duplicate; the count stays 1.
		cell("holiday").findViewById(R.id.item_filecontent_id_download).performClick();
		assertEquals(1, DownloadList.getInstance().getListDownloadItems().size());

		tray("我的下载");
		// The row shows Pause as soon as it is queued, before the service has run.
		assertTrue(AppHarness.texts(cell("holiday")).contains("Pause"));
		runDownloads();
		AppHarness.runUntil(() -> !AppHarness.texts(cell("holiday")).contains("Pause"), 10000);
		assertTrue(AppHarness.texts(cell("holiday")).contains("Play"));
		// The file lands at Download/ plus its server path, here Download/ followed by VIDEOS and
		// holiday.mp4.
		File got = new File(Environment.getExternalStorageDirectory(), "Download/" + VIDEOS + "holiday.mp4");
		assertArrayEquals(served(VIDEOS + "holiday.mp4"), Files.readAllBytes(got.toPath()));
		// Progress reaches exactly 100 once every byte is written.
		assertEquals(100, DownloadList.getInstance().getListDownloadItems().get(0).getnProgress());

		// On a finished video the play button sends ACTION_VIEW with the video/mpeg type and the
		// local file's URI.
		cell("holiday").findViewById(R.id.item_filecontent_id_play).performClick();
		Intent play = shadowOf(AppHarness.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/mpeg", play.getType());
		assertEquals(Uri.fromFile(got), play.getData());
	}

	@Test
	public void pausedDownloadContinuesFromItsBytesAndOpens() throws Exception {
		openTray();
		tray("Music");
		click(cell("My music"));
		cell("song").findViewById(R.id.item_filecontent_id_download_only).performClick();
		tray("我的下载");
		View song = cell("song");
		// Play on a queued row pauses it, so the row offers Continue.
		song.findViewById(R.id.item_filecontent_id_play).performClick();
		assertTrue(AppHarness.texts(cell("song")).contains("Continue"));
		// A paused item is skipped by the service: after 500 ms nothing has been written.
		runDownloads();
		AppHarness.run(500);
		File got = new File(Environment.getExternalStorageDirectory(), "Download/VMDIR/demo/C/Users/demo/Music/song.mp3");
		assertFalse(got.exists());

		// the part it had when paused: zeros, unlike the stand-in's bytes, so the result shows they were kept
		byte[] whole = served("VMDIR/demo/C/Users/demo/Music/song.mp3");
		// A 1000-byte zero-filled part stands for what was fetched before the pause; zeros differ
		// from the served bytes, so the result shows whether they were kept.
		got.getParentFile().mkdirs();
		Files.write(got.toPath(), new byte[1000]);
		// Continue flips the row back to Pause and the next service run resumes the item.
		cell("song").findViewById(R.id.item_filecontent_id_play).performClick();
		assertTrue(AppHarness.texts(cell("song")).contains("Pause"));
		runDownloads();
		AppHarness.runUntil(() -> AppHarness.texts(cell("song")).contains("Open"), 10000);
		byte[] kept = Files.readAllBytes(got.toPath());
		// Resuming appends from the existing length: the first 1000 bytes are still zeros and
		// bytes 1000 to the end match the server's.
		assertEquals(whole.length, kept.length);
		assertArrayEquals(new byte[1000], Arrays.copyOf(kept, 1000));
		assertArrayEquals(Arrays.copyOfRange(whole, 1000, whole.length), Arrays.copyOfRange(kept, 1000, kept.length));

		cell("song").findViewById(R.id.item_filecontent_id_play).performClick();
		Intent open = shadowOf(AppHarness.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("audio/*", open.getType());
		assertEquals(got.getAbsolutePath(), open.getData().getPath());
	}

	@Test
	public void deleteRemovesTheFileAndTheItem() throws Exception {
		openTray();
		tray("Documents");
		click(cell("My documents"));
		cell("notes").findViewById(R.id.item_filecontent_id_download_only).performClick();
		tray("我的下载");
		runDownloads();
		AppHarness.runUntil(() -> AppHarness.texts(cell("notes")).contains("Open"), 10000);
		File got = new File(Environment.getExternalStorageDirectory(), "Download/VMDIR/demo/C/Users/demo/Documents/notes.txt");
		assertTrue(got.exists());
		// On a finished row the download button deletes the item and its file.
		cell("notes").findViewById(R.id.item_filecontent_id_download).performClick();
		AppHarness.run(200);
		assertFalse(got.exists());
		assertEquals(0, DownloadList.getInstance().getListDownloadItems().size());
		assertEquals(View.VISIBLE, files.findViewById(R.id.fillscreen_id_file_null).getVisibility());
		// The downloadnum count in demo's preferences drops to 0; -1 would mean the key was never
		// written.
		assertEquals(0, AppHarness.app().getSharedPreferences("demo", 0).getInt("downloadnum", -1));
	}

	@Test
	public void cloudVideoWithoutPlayerLeadsToThePlugins() {
		openTray();
		tray("Videos");
		click(cell("My videos"));
		// With no player installed, play on a cloud video asks first, and confirming leads to
		// ToolsActivity.
		cell("holiday").findViewById(R.id.item_filecontent_id_play).performClick();
		Dialog hint = AppHarness.latestDialog();
		assertTrue(AppHarness.texts(hint.getWindow().getDecorView()).contains(
				"A video player is needed. Open the plug-in list to install one?"));
		hint.findViewById(R.id.dlg_btn_update).performClick();
		assertEquals(ToolsActivity.class.getName(),
				shadowOf(AppHarness.app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cloudVideoWithPlayerIsViewedFromItsUrl() {
		// A package under this name makes the app view the video from its URL at once instead of
		// asking.
		PackageInfo player = new PackageInfo();
		player.packageName = "com.mxtech.videoplayer.pro";
		player.versionName = "1.0";
		shadowOf(AppHarness.app().getPackageManager()).installPackage(player);
		openTray();
		tray("Videos");
		click(cell("My videos"));
		cell("holiday").findViewById(R.id.item_filecontent_id_play).performClick();
		assertNull(AppHarness.latestDialog());
		Intent view = shadowOf(AppHarness.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The viewer gets the cloud PC's URL on port 8081 followed by the file's path.
		assertEquals("http://pc1.cloudvendor.example:8081/" + VIDEOS + "holiday.mp4", view.getDataString());
	}

	@Test
	public void downloadStopsOfflineOrWithoutStorage() {
		openTray();
		tray("Documents");
		click(cell("My documents"));
		// Without mounted storage the download refuses with a toast; storage is then restored so
		// the network check is reached.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		cell("notes").findViewById(R.id.item_filecontent_id_download_only).performClick();
		assertEquals("The download could not start.", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// null leaves no active network at all.
		network(null);
		cell("notes").findViewById(R.id.item_filecontent_id_download_only).performClick();
		assertEquals("No network connection. Please check your network.", ShadowToast.getTextOfLatestToast());
		// Neither refused attempt adds an item or asks for DownloadService.
		assertEquals(0, DownloadList.getInstance().getListDownloadItems().size());
		assertNull(shadowOf(AppHarness.app()).getNextStartedService());
	}

	@Test
	public void mobileDataAsksBeforeDownloadAndContinue() {
		openTray();
		tray("Documents");
		click(cell("My documents"));
		// A mobile connection makes the app ask before downloading; nothing is queued until
		// Download is pressed.
		network(ConnectivityManager.TYPE_MOBILE);
		cell("notes").findViewById(R.id.item_filecontent_id_download_only).performClick();
		Dialog ask = AppHarness.latestDialog();
		assertEquals(Arrays.asList("You are on mobile data. Download anyway?", "Download", "Later"),
				AppHarness.texts(ask.getWindow().getDecorView()));
		assertEquals(0, DownloadList.getInstance().getListDownloadItems().size());
		ask.findViewById(R.id.dlg_btn_update).performClick();
		assertEquals(1, DownloadList.getInstance().getListDownloadItems().size());

		tray("我的下载");
		// The first click pauses the queued item; the second continues it, which on mobile data
		// asks again.
		cell("notes").findViewById(R.id.item_filecontent_id_play).performClick();
		cell("notes").findViewById(R.id.item_filecontent_id_play).performClick();
		ask = AppHarness.latestDialog();
		assertEquals(Arrays.asList("You are on mobile data. Download anyway?", "Download", "Later"),
				AppHarness.texts(ask.getWindow().getDecorView()));
		ask.findViewById(R.id.dlg_btn_update).performClick();
		assertTrue(AppHarness.texts(cell("notes")).contains("Pause"));
		// Once confirmed, the item's state is 0 and the row shows Pause.
		assertEquals(0, DownloadList.getInstance().getListDownloadItems().get(0).getnState());
	}

	@Test
	public void afterDeletingOneDownloadTheOtherStillShowsItsProgress() {
		openTray();
		tray("Documents");
		click(cell("My documents"));
		cell("notes").findViewById(R.id.item_filecontent_id_download_only).performClick();
		cell("report").findViewById(R.id.item_filecontent_id_download_only).performClick();
		tray("我的下载");
		// Deleting one item of two must leave the other in the list and still able to finish.
		cell("notes").findViewById(R.id.item_filecontent_id_download).performClick();
		AppHarness.run(200);
		assertEquals(Arrays.asList("report"), cells());
		runDownloads();
		AppHarness.runUntil(() -> AppHarness.texts(cell("report")).contains("Open"), 10000);
	}

	@Test
	public void restoredDownloadsShowProgressInTheirOwnRows() {
		// what an earlier run saved: a paused download of 3 GB with a third of its bytes, and one not started
		AppHarness.desks().edit().putString("user_name", "demo").commit();
		for (String name : new String[] {"notes.txt", "report.doc"}) {
			DownloadItem item = new DownloadItem(name, "http://pc1.cloudvendor.example:8081/VMDIR/demo/C/Users/demo/Documents/"
					+ name, "11", new File(Environment.getExternalStorageDirectory(), "Download/VMDIR/demo/C/Users/demo/Documents").getPath());
			item.setnState(DownloadItem.STATE_PAUSE);
			// 3000000000 does not fit an int, so file and downloaded sizes are longs; 1000000000
			// of 3000000000 is a third.
			item.setlFileSize(name.equals("notes.txt") ? 3000000000L : 0);
			item.setlDownloadSize(name.equals("notes.txt") ? 1000000000L : 0);
			DownloadList.getInstance().getListDownloadItems().add(item);
		}
		// Saved and then cleared, so the rows shown can only come from the restored list.
		SaveInfo.saveDownloadList(DownloadList.getInstance().getListDownloadItems(), AppHarness.app());
		DownloadList.getInstance().getListDownloadItems().clear();

		openTray();
		tray("我的下载");
		assertEquals(Arrays.asList("notes", "report"), cells());
		// a row made anew for the paused item, as the grid makes it when the item is shown again
		ProgressBar notes = grid().getAdapter().getView(0, null, grid()).findViewById(R.id.item_filecontent_id_progress_bar);
		// The bar must show about a third, 1/3 within 0.01, whatever its max is.
		assertEquals(1 / 3.0, notes.getProgress() / (double) notes.getMax(), 0.01);
		assertTrue(AppHarness.texts(cell("report")).contains("Continue"));
		// Continuing report must leave notes paused, still offering Continue.
		cell("report").findViewById(R.id.item_filecontent_id_play).performClick();
		runDownloads();
		AppHarness.runUntil(() -> AppHarness.texts(cell("report")).contains("Open"), 10000);
		assertTrue(AppHarness.texts(cell("notes")).contains("Continue"));
	}

	@Test
	public void pausedDownloadIsNotReportedDone() {
		File dir = new File(Environment.getExternalStorageDirectory(), "Download");
		DownloadItem item = new DownloadItem("song.mp3", "http://pc1.cloudvendor.example:8081/VMDIR/demo/C/Users/demo/Music/song.mp3",
				"7", dir.getPath());
		// the user paused while the thread was reading
		item.setnState(DownloadItem.STATE_PAUSE);
		// run is called on this thread, not as a new thread, so the assertions see its finished
		// result.
		new DownLoadFileThread(AppHarness.app(), item).run();
		// An item paused before reading must neither report 100 nor write the whole file, here
		// fewer than 48000 bytes.
		assertNotEquals(100, item.getnProgress());
		assertTrue(new File(dir, "song.mp3").length() < 48000);
	}

	// ---------------------------------------------------------------- the way there, as a user goes

	/** Home screen > Cloud files > log in as demo: the cloud tray screen with its first tray listed. */
	private void openTray() {
		Activity main = AppHarness.launch(MainActivity.class, new Intent());
		// 500 ms lets any dialog shown at launch come up so it can be dismissed.
		AppHarness.run(500);
		if (AppHarness.latestDialog() != null) {
			AppHarness.latestDialog().dismiss();
		}
		// While logged out, the cloud tray entry opens the login dialog, and a successful login
		// starts the files screen.
		main.findViewById(R.id.menuscreen_id_cloudtray).performClick();
		Dialog login = AppHarness.latestDialog();
		((EditText) login.findViewById(R.id.loginscreen_id_account)).setText("demo");
		((EditText) login.findViewById(R.id.loginscreen_id_pwd)).setText("demo1234");
		login.findViewById(R.id.loginscreen_id_login).performClick();
		// peekNextStartedActivity leaves the intent in place so startNext can still take and
		// launch it.
		AppHarness.runUntil(() -> shadowOf(AppHarness.app()).peekNextStartedActivity() != null, 10000);
		files = AppHarness.startNext();
		assertEquals(CloudFileActivity.class, files.getClass());
		settle();
	}

	private static void network(Integer type) {
		ConnectivityManager cm = (ConnectivityManager) AppHarness.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// null means no active network; otherwise a connected network of the given type.
		shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Chooses a row of the tray list by its label. */
	private void tray(String label) {
		ListView list = find(files.getWindow().getDecorView(), ListView.class);
		// Only rows that are laid out are searched, and the row's index serves as both position
		// and id.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppHarness.texts(list.getChildAt(i)).contains(label)) {
				list.performItemClick(list.getChildAt(i), i, i);
				settle();
				return;
			}
		}
		throw new AssertionError("no tray " + label);
	}

	/** Runs until the listing's loading dialog is gone and the grid is laid out. */
	private void settle() {
		// 300 ms gives the loading dialog time to show; without it the wait for no dialog could
		// pass before loading began, and the last 200 ms lets the grid lay out.
		AppHarness.run(300);
		AppHarness.runUntil(() -> AppHarness.latestDialog() == null, 10000);
		AppHarness.run(200);
	}

	private void click(View cell) {
		// The click goes to the cell's file layout, the part that opens folders.
		cell.findViewById(R.id.item_filecontent_id_filelayout).performClick();
		settle();
	}

	private void back() {
		// Down and up are both sent, as a real key press would.
		files.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		files.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
	}

	private GridView grid() {
		// The first GridView found inside filescreen_id_file_content.
		return find(files.findViewById(R.id.filescreen_id_file_content), GridView.class);
	}

	/** The names the grid shows, in order. */
	private List<String> cells() {
		GridView g = grid();
		// Reads only the laid-out children, so cells scrolled out of view are not listed.
		String[] names = new String[g.getChildCount()];
		for (int i = 0; i < names.length; i++) {
			names[i] = ((TextView) g.getChildAt(i).findViewById(R.id.item_filecontent_id_file_name)).getText().toString();
		}
		return Arrays.asList(names);
	}

	private View cell(String name) {
		GridView g = grid();
		for (int i = 0; i < g.getChildCount(); i++) {
			if (((TextView) g.getChildAt(i).findViewById(R.id.item_filecontent_id_file_name)).getText().toString().equals(name)) {
				return g.getChildAt(i);
			}
		}
		// The message lists the current cells to show what was there instead.
		throw new AssertionError("no cell " + name + " in " + cells());
	}

	private static int icon(View cell) {
		// Identifies the icon by the drawable resource it was created from.
		return shadowOf(((ImageView) cell.findViewById(R.id.item_filecontent_id_icon)).getDrawable()).getCreatedFromResId();
	}

	/** Runs DownloadService for the last start the app asked for, as the system would. */
	private static void runDownloads() {
		// getNextStartedService takes the last service start the app asked for and fails if it was
		// not DownloadService.
		Intent start = shadowOf(AppHarness.app()).getNextStartedService();
		assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
		// Builds the service from that intent and delivers one start command with flags 0 and
		// start id 1, which is when downloads run.
		Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
	}

	/** The file's bytes as the stand-in's cloud PC serves them. */
	private static byte[] served(String path) throws Exception {
		// Reads the whole file as the server's cloud PC serves it over HTTP, for comparison with
		// what was saved.
		try (InputStream in = new URL("http://pc1.cloudvendor.example:8081/" + path).openStream()) {
			return in.readAllBytes();
		}
	}

	private static <T extends View> T find(View v, Class<T> cls) {
		// Depth first in child order; the first match wins and null comes back when none is found,
		// which callers do not check.
		if (cls.isInstance(v)) {
			return cls.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), cls);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}
}
