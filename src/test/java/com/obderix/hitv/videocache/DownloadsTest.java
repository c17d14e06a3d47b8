/*
 * Tests the download path from queueing to playback. The info page queues a video row in the
 * download database, startRequestedService creates DLManageService from the intent the app issued,
 * and its threads write segments and a local playlist under CACHE, which the downloads screen
 * later hands to the player. State is shared through that database and the FactoryUtils statics,
 * read back with video() and state(). Because the service works on its own threads, tests poll
 * with waitFor, optionally draining the main looper so posted messages run. Other tests drive
 * single pieces directly: LocalHLS, DownLoadDialog, the grid's polling and the episode picker.
 */
package com.obderix.hitv.videocache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.obderix.factory.XMLClass.ContentView;
import com.obderix.factory.XMLClass.MovieDetail;
import com.obderix.factory.XMLClass.MovieSeries;
import com.obderix.factory.adapter.DownLoadAdapter;
import com.obderix.factory.adapter.DownLoadSeriesGridAdapter;
import com.obderix.factory.childview.DownLoadGridView;
import com.obderix.factory.childview.DownLoadSeriesGridView;
import com.obderix.factory.comclass.DLSubView;
import com.obderix.factory.comclass.SeriesGridItem;
import com.obderix.factory.dialog.DownLoadDialog;
import com.obderix.factory.parseXML.FactoryReadXML;
import com.obderix.factory.util.FactoryUtils;
import com.obderix.hitv.activity.HiTVMainActivity;
import com.obderix.hitv.activity.HiTVStart;
import com.obderix.hitv.activity.R;
import com.obderix.hitv.activity.VideoActivity;
import com.obderix.hitv.comclass.PosterItem;
import com.obderix.hitv.databases.ContentProviderOperate;
import com.obderix.hitv.util.CommonDefine;
import com.obderix.hitv.videocache.data.cProgramData;
import com.obderix.hitv.videocache.data.cVideoData;
import com.obderix.hitv.videocache.db.DLManageOperate;
import com.obderix.hitv.videocache.m3u8.LocalHLS;
import com.obderix.hitv.videocache.m3u8.LocalHLSItem;
import com.obderix.hitv.videocache.network.SingleDownloadThread;
import com.obderix.hitv.videocache.service.DLManageService;
import com.obderix.hitv.videocache.service.DLManageThread;
import com.obderix.hitv.videocache.service.DLVideoThread;
import com.obderix.stubs.site.SiteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * Downloads against the stand-in site: film 101 has one episode whose HLS playlist has three
 * segments. Queued from the film's info page, run by DLManageService, handled on the downloads
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HiTVStart.BoxVideoView.class, HiTVStart.BoxActivity.class })
public class DownloadsTest {
	// The film's lone episode playlist; a queued row must carry it as m_DownloadURL.
	private static final String EPISODE = "http://v.media.example/hls/101/1/hd.m3u8";
	// Cleared before each test, so segments left by an earlier run cannot satisfy
	// assertDownloaded.
	private static final File CACHE = new File("/mnt/sdcard/hitv/video_cache");

	// Kept so tearDown can destroy it; it stays null in tests that never start the service.
	private ServiceController<DLManageService> service;

	@Before
	public void setUp() throws Exception {
		SiteServer.start();
		deleteTree(CACHE);
		// a mounted card with about 2 GB of 4 GB free
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Stats are registered for the external storage directory, so free-space queries there see
		// a mounted card with space to spare.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
	}

	@After
	public void tearDown() throws Exception {
		if (service != null) {
			// The service is destroyed first so its threads are told to stop before the wait
			// below.
			service.destroy();
		}
		// the service's threads end within seconds; none may outlive the test's database
		waitFor(() -> {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				// getAllStackTraces lists only live threads, so this returns true once no download
				// thread of these three kinds remains; otherwise waitFor fails after 30 s.
				if (t instanceof DLManageThread || t instanceof DLVideoThread || t instanceof SingleDownloadThread) {
					return false;
				}
			}
			return true;
		}, true);
	}

	/** Opens the film's info page and presses its download button, as a viewer does. */
	private void queueFromInfoPage() {
		HiTVMainActivity main = launch("/info/101.xml");
		// The info page is built after its XML loads, so the download button may not exist yet and
		// the looper is drained while polling.
		waitFor(() -> main.findViewById(R.id.download) != null, true);
		main.findViewById(R.id.download).performClick();
		// Runs what the click posted before the caller reads the database.
		idle();
	}

	/** The app with the page onSelect opened at start ("videocache" is the downloads screen). */
	private HiTVMainActivity launch(String onSelect) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HiTVMainActivity.class);
		intent.putExtra("apptype", "TopMovie");
		intent.putExtra("url", onSelect);
		HiTVMainActivity main = Robolectric.buildActivity(HiTVMainActivity.class, intent).setup().get();
		idle();
		return main;
	}

	/** Creates the service the app asked to start, as the system would. */
	private void startRequestedService() {
		Intent intent;
		do {
			// Robolectric records startService calls instead of running them; other services the
			// app started are skipped, and running out of requests fails the test.
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertNotNull("DLManageService was not started", intent);
		} while (!DLManageService.class.getName().equals(intent.getComponent().getClassName()));
		// startCommand(0, 1) passes no flags and start id 1, as a first start from the system
		// would.
		service = Robolectric.buildService(DLManageService.class, intent).create().startCommand(0, 1);
	}

	private static cVideoData video() {
		List<cVideoData> videos = new DLManageOperate(RuntimeEnvironment.getApplication()).QueryVideoList();
		// Returns the first row of QueryVideoList, or null when the table is empty.
		return videos.isEmpty() ? null : videos.get(0);
	}

	private static int state() {
		cVideoData v = video();
		// -1 stands for no row, distinct from the states 0, 2, 3 and 4 the tests wait for.
		return v == null ? -1 : v.m_State;
	}

	private static DownLoadGridView grid(HiTVMainActivity main) {
		DownLoadGridView grid = (DownLoadGridView) main.findViewById(R.id.gridview);
		// Every caller expects exactly one program row on the downloads screen.
		assertEquals(1, grid.getAdapter().getCount());
		return grid;
	}

	/** The segments and the local playlist naming them are on disk, as the site serves them. */
	private static void assertDownloaded(cVideoData v) throws Exception {
		File dir = new File(v.GetDownloadDirectory());
		String playlist = new String(Files.readAllBytes(new File(dir, "obderix.m3u8").toPath()), "UTF-8");
		for (int i = 0; i < 3; i++) {
			// %04d names the segments 0000.ts to 0002.ts, and the playlist must name each by its
			// full path under the download directory.
			File segment = new File(dir, String.format("%04d.ts", i));
			assertTrue(playlist, playlist.contains(segment.getPath()));
			try (InputStream in = new URL("http://v.media.example/hls/101/1/hd_" + i + ".ts").openStream()) {
				// Each segment must match byte for byte what the site serves at hd_0.ts to
				// hd_2.ts.
				assertArrayEquals(in.readAllBytes(), Files.readAllBytes(segment.toPath()));
			}
		}
	}

	@Test
	public void queuedEpisodeDownloadsAndPlaysFromItsLocalPlaylist() throws Exception {
		queueFromInfoPage();
		assertEquals(EPISODE, video().m_DownloadURL);
		startRequestedService();
		// its progress, in tenths of a percent, never passes 100%
		int[] most = { 0 };
		waitFor(() -> {
			cVideoData d = video();
			most[0] = Math.max(most[0], d.m_DwonloadPercent);
			// The wait ends on state 3, which the rest of the test treats as a finished download.
			return d.m_State == 3;
		}, true);
		assertTrue("" + most[0], most[0] <= 1000);
		cVideoData v = video();
		assertDownloaded(v);
		// its thread leaves by the normal way out, not by an exception
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof DLVideoThread), true);
		// ShadowLog captures android.util.Log calls by tag, so the thread's error message would
		// show up here.
		assertFalse(ShadowLog.getLogsForTag("DLVideoThread").stream().anyMatch(l -> l.msg.equals("DLVideoThread have an error!")));

		// the finished download, chosen on the downloads screen, goes to the player as its local
		// playlist
		HiTVMainActivity main = launch("videocache");
		// Clicking a finished row starts the player instead of pausing, after setting isVideoCache
		// and replacing the series with the local playlist path.
		grid(main).performItemClick(null, 0, 0);
		idle();
		// The start request is only recorded here; the player is built from it below.
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
		assertTrue(FactoryUtils.poster.isVideoCache);
		assertEquals(new File(v.GetDownloadDirectory(), "obderix.m3u8"),
				new File(FactoryUtils.series.TAG.get(0).vitem_list.get(0).m3u.get(0)));

		// on the box it plays (three 4 s segments), and BACK closes it with a play record
		Activity player = HiTVStart.play(play);
		// HiTVStart.BoxVideoView, installed as a shadow in @Config, is what reports playing and
		// the 12000 ms duration here.
		VideoView view = (VideoView) player.findViewById(R.id.videoview);
		assertTrue(view.isPlaying());
		assertEquals(12000, view.getDuration());
		HiTVStart.keys(player, "BACK");
		assertTrue(player.isFinishing());
		List<PosterItem> records = new ArrayList<PosterItem>();
		ContentProviderOperate.query(main, CommonDefine.PLAYREC, records);
		assertEquals(1, records.size());
		// The play record is keyed by the info page, not by the local playlist path.
		assertEquals("/info/101.xml", records.get(0).onSelect);
	}

	@Test
	public void downloadsScreenPausesResumesAndDeletes() throws Exception {
		queueFromInfoPage();
		startRequestedService();
		// downloading (2); its progress messages wait on the main looper meanwhile
		waitFor(() -> state() == 2, false);
		// The screen opens while the download still runs, so the click below hits a downloading
		// row.
		HiTVMainActivity main = launch("videocache");
		DownLoadGridView grid = grid(main);

		// pause: the video is stopped with state 0 and the manager leaves it so
		grid.performItemClick(null, 0, 0);
		// Once 0 is seen, the state is rechecked for 3 s with the looper drained, so a manager
		// thread restarting the video would fail the test.
		waitFor(() -> state() == 0, true);
		long until = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < until) {
			idle();
			assertEquals(0, state());
		}

		// resume: it goes on to the end
		grid.performItemClick(null, 0, 0);
		waitFor(() -> state() == 3, true);
		cVideoData v = video();
		assertDownloaded(v);

		// delete through the screen's menu
		File dir = new File(v.GetDownloadDirectory());
		// MENU goes to the grid itself, which must consume it and show the dialog whose button1
		// deletes.
		assertTrue(grid.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		((Button) ShadowDialog.getLatestDialog().findViewById(R.id.button1)).performClick();
		// The row and the directory are removed asynchronously, so both are polled.
		waitFor(() -> video() == null && !dir.exists(), true);
	}

	/** A local playlist keeps its decimal point where the box's language writes a comma. */
	@Test
	public void localPlaylistDurationsUseDecimalPoint() throws Exception {
		LocalHLS hls = new LocalHLS();
		LocalHLSItem item = new LocalHLSItem();
		// 2500 ms should be written as 2.5 seconds in the EXTINF line.
		item.m_total_time = 2500;
		item.SetName("0000.ts");
		hls.m_list.add(item);
		hls.m_hls_segment_nb = 1;
		File dir = Files.createTempDirectory("hls").toFile();
		Locale locale = Locale.getDefault();
		// The German locale writes decimals with a comma, so a locale-dependent format would give
		// 2,5; the previous default is restored in finally for later tests.
		Locale.setDefault(Locale.GERMANY);
		try {
			hls.CreateLocalHLS(dir.getPath());
		} finally {
			Locale.setDefault(locale);
		}
		String playlist = new String(Files.readAllBytes(new File(dir, "obderix.m3u8").toPath()), "UTF-8");
		// The temporary directory is removed before asserting, so a failure does not leave it
		// behind.
		deleteTree(dir);
		assertTrue(playlist, playlist.contains("#EXTINF:2.5,"));
	}

	/** Film 101's lone episode is queued as tag 0, episode 0, whatever positions setValue gave. */
	@Test
	public void downloadDialogQueuesLoneEpisodeWhateverSavedPositions() throws Exception {
		ContentView page;
		try (InputStream in = new URL("http://v.media.example/info/101.xml").openStream()) {
			// The page is parsed straight from the site: view 0 holds the MovieDetail and view 1
			// the MovieSeries the dialog needs.
			page = (ContentView) FactoryReadXML.readXML(in, "http://v.media.example/info/101.xml");
		}
		DownLoadDialog dialog = new DownLoadDialog(Robolectric.buildActivity(Activity.class).setup().get(), new Handler(),
				(MovieDetail) page.views.get(0).object, (MovieSeries) page.views.get(1).object, R.style.downloaddialog);
		// Tag 1 and episode 2 do not exist for a one-episode film, yet the row must be queued with
		// m_Notes "0,0".
		dialog.setValue("/info/101.xml", 1, 2);
		dialog.show();
		// The dialog's download button writes the row itself; no service is started here.
		dialog.findViewById(R.id.download).performClick();
		assertEquals(EPISODE, video().m_DownloadURL);
		assertEquals("0,0", video().m_Notes);
	}

	/** Stores a program of film 201 whose episodes have these download states, as the service keeps them. */
	private static void program(int... states) {
		cProgramData data = new cProgramData();
		data.m_ProgramName = "Tea House Stories";
		data.m_InfoKey = "/info/201.xml";
		for (int i = 0; i < states.length; i++) {
			cVideoData v = new cVideoData();
			v.m_ShowName = String.valueOf(i + 1);
			v.m_DownloadURL = "http://v.media.example/hls/201/" + (i + 1) + "/hd.m3u8";
			v.m_State = states[i];
			// m_Notes uses the tag,episode form seen in the dialog test, all in tag 0.
			v.m_Notes = "0," + i;
			data.m_VideoList.add(v);
		}
		new DLManageOperate(RuntimeEnvironment.getApplication()).InsertProgramData(data);
	}

	/** A program row shows downloading when one episode downloads and a later one is paused. */
	@Test
	public void programRowShowsDownloadingOverPausedEpisode() {
		program(2, 0);
		HiTVMainActivity main = launch("videocache");
		DLSubView row = (DLSubView) grid(main).getAdapter().getItem(0);
		assertEquals(1, row.label);
		// the screen's poll sets the row's status from its episodes
		waitFor(() -> row.status != -1, true);
		// An episode in state 2 decides the row even though a later episode is in state 0.
		assertEquals(2, row.status);
	}

	/** A row whose video record is gone (the service deleted it) takes OK without harm. */
	@Test
	public void rowOfDeletedVideoTakesClick() {
		program(0);
		HiTVMainActivity main = launch("videocache");
		DownLoadGridView grid = grid(main);
		DLManageOperate operate = new DLManageOperate(main);
		// Only the video row is deleted; the program row stays on screen with nothing behind it.
		operate.DeleteVideoByID(video().m_ID);
		grid.performItemClick(null, 0, 0);
		idle();
		// The click must not throw, and it queues no user operation for the missing video.
		assertEquals(0, operate.QueryUserOperateList().size());
	}

	/** The downloads screen polls while it is shown, not while another screen replaces it. */
	@Test
	public void downloadsScreenPollsOnlyWhileShown() {
		program(0);
		HiTVMainActivity main = launch("videocache");
		DLSubView row = (DLSubView) grid(main).getAdapter().getItem(0);
		// another screen takes the frame, as the app shows one
		ViewGroup frame = (ViewGroup) main.findViewById(R.id.mainframe);
		// The current screen is the frame's child; detaching it mimics another screen replacing
		// it.
		View screen = frame.getChildAt(0);
		frame.removeAllViews();
		cVideoData v = video();
		v.m_State = 4;
		// The state changes to 4 in the database while the screen is detached, yet row.status must
		// hold at 0 for 3 s.
		new DLManageOperate(main).UpdateVideoByID(v.m_ID, v);
		long until = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < until) {
			idle();
			assertEquals(0, row.status);
		}
		// back on the downloads screen, polling goes on
		frame.addView(screen);
		// Reattached, the screen polls again and picks up the stored 4.
		waitFor(() -> row.status == 4, true);
	}

	/** The download grid inflated from its layout opens the database with its own context. */
	@Test
	public void gridFromLayoutOpensDatabase() {
		// as in a process where the grid is the first to open the download database
		ReflectionHelpers.setStaticField(DLManageOperate.class, "m_context", null);
		Activity activity = Robolectric.setupActivity(Activity.class);
		DownLoadGridView grid = (DownLoadGridView) LayoutInflater.from(activity).inflate(R.layout.factory_downloadview, null, false);
		// an adapter before the first poll, as its screens give it
		grid.setAdapter(new DownLoadAdapter(activity, new ArrayList<DLSubView>(), true, new Handler(Looper.getMainLooper())));
		// DLManageOperate(null) can only query because the grid set m_context first.
		assertNotNull(new DLManageOperate(null).QueryList());
	}

	/** The episode picker's middle layout (two columns) draws its episodes and their status icons. */
	@Test
	public void middleLayoutEpisodePickerDrawsEpisodes() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		List<SeriesGridItem> items = new ArrayList<SeriesGridItem>();
		// Checks 0 and 3 give one episode without and one with a status icon.
		for (int check : new int[] { 0, 3 }) {
			SeriesGridItem item = new SeriesGridItem();
			item.album.vt = "Episode " + (items.size() + 1);
			item.check = check;
			items.add(item);
		}
		DownLoadSeriesGridAdapter adapter = new DownLoadSeriesGridAdapter(activity, items, new Handler(Looper.getMainLooper()), 2);
		FrameLayout parent = new FrameLayout(activity);
		assertEquals(View.GONE, adapter.getView(0, null, parent).findViewById(R.id.image1).getVisibility());
		assertEquals(View.VISIBLE, adapter.getView(1, null, parent).findViewById(R.id.image1).getVisibility());
	}

	/** The episode picker returns to the episode the arrows moved to when focus comes back. */
	@Test
	@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
	public void episodePickerKeepsArrowSelection() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HiTVMainActivity.class);
		intent.putExtra("apptype", "TopMovie");
		intent.putExtra("url", "/info/201.xml");
		HiTVMainActivity main = HiTVStart.launch(intent);
		// Play, Add to favorites, Download: the picker opens on the first of the 12 episodes, five a row
		HiTVStart.keys(main, "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER");
		DownLoadSeriesGridView grid = (DownLoadSeriesGridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridview);
		// With five episodes a row, RIGHT, DOWN, DOWN goes from 0 to 1, 6 and 11, the last of 12.
		HiTVStart.keys(main, "DPAD_RIGHT", "DPAD_DOWN", "DPAD_DOWN");
		assertTrue(grid.hasFocus());
		assertEquals(11, grid.getSelectedItemPosition());
		// down to the Download button: the last episode stays marked; up again: it has the focus
		HiTVStart.keys(main, "DPAD_DOWN");
		assertFalse(grid.hasFocus());
		// The episode the arrows left shows status 2 while the grid lacks focus and 1 once focus
		// returns; episode 0 stays at 0.
		assertEquals(0, ((SeriesGridItem) grid.getAdapter().getItem(0)).status);
		assertEquals(2, ((SeriesGridItem) grid.getAdapter().getItem(11)).status);
		HiTVStart.keys(main, "DPAD_UP");
		assertTrue(grid.hasFocus());
		assertEquals(11, grid.getSelectedItemPosition());
		assertEquals(1, ((SeriesGridItem) grid.getAdapter().getItem(11)).status);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to 30 s, running the main looper's messages meanwhile when idle is set. */
	private static void waitFor(BooleanSupplier condition, boolean idle) {
		// The condition is checked before sleeping, so a condition already true returns at once;
		// after 30 s assertTrue fails with "timed out".
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			if (idle) {
				idle();
			}
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				// Sleeping 50 ms between polls lets the service's threads make progress.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a test failure.
				throw new AssertionError(e);
			}
		}
	}

	private static void deleteTree(File f) {
		// listFiles returns null for a plain or missing file, ending the recursion there; delete
		// results are ignored, so a missing CACHE on the first run is fine.
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteTree(c);
			}
		}
		f.delete();
	}
}
