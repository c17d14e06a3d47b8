/*
 * Plays the host around the app. It runs Robolectric's main looper in step with the virtual clock,
 * so posted work runs as time passes, and it delivers remote keys through the front window's view
 * root. It reads the shown texts and draws the screen. It also stands in for the box parts the app
 * leaves to others: the player and its media, the download service and BACK. Tests call launch,
 * then keys or press, then settle or waitFor, before texts or find; start() chains the same calls
 * for keys given as system properties. The played list and the downloads field are static, so they
 * are shared by every call in one run.
 */
package com.obderix.hitv.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.TextView;
import android.widget.VideoView;

import com.obderix.hitv.videocache.service.DLManageService;
import com.obderix.stubs.site.SiteServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a start, and no more: starts the replacement site, launches the real
 * HiTVMainActivity on a TV-sized screen and hands it remote keys one after another. After each
 * key the screen is written to target/screens/ and its texts are printed. Not part of the plain
 * test run; README.md gives the command and its options:
 * -Dkeys=DPAD_DOWN,DPAD_CENTER,... (KeyEvent names; a letter or digit types it),
 * -Dcmd=JSON or -Dextras=apptype=TopMovie;url=... (intent extras as another app sends them),
 * -Dnonet=true (start with the network down).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", shadows = { HiTVStart.BoxVideoView.class, HiTVStart.BoxActivity.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HiTVStart {

	/** Runs the main looper in step with the clock until the app's threads have been quiet a while. */
	public static void settle(long maxMillis) {
		// quiet counts the 100 ms steps in a row in which the looper began idle; five in a row end
		// early. At most maxMillis / 100 steps run, so 20000 allows 200.
		int quiet = 0;
		for (long waited = 0; waited < maxMillis && quiet < 5; waited += 100) {
			try {
				// The real sleep lets the app's own threads make progress; the looper runs only on
				// this thread.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
			// Idleness is sampled before run, so a step that started with queued tasks resets the
			// count even when run drains them all.
			boolean idle = shadowOf(Looper.getMainLooper()).isIdle();
			run(100);
			quiet = idle ? quiet + 1 : 0;
		}
	}

	/**
	 * Runs the main looper through that much of the clock. As on the box, the clock moves while
	 * the app's tasks run (a millisecond each), so a task that reposts itself until a time has
	 * passed (a gallery's move) ends.
	 */
	static void run(long millis) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// end is an absolute uptime, so tasks that push the clock forward shorten the time left in
		// this call.
		long end = SystemClock.uptimeMillis() + millis;
		// A zero next-task time means nothing is queued. A task scheduled after end stays queued
		// for a later call.
		for (Duration next; !(next = looper.getNextScheduledTaskTime()).isZero() && next.toMillis() <= end;) {
			looper.runOneTask();
			ShadowSystemClock.advanceBy(Duration.ofMillis(1));
		}
		// The clock then jumps to end. For example, with run(100) and 30 due tasks, the tasks add
		// 30 ms and the jump adds the remaining 70.
		if (SystemClock.uptimeMillis() < end)
			ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()));
	}

	/**
	 * Delivers one remote key as the box does, through the root of the window in front (the newest
	 * showing dialog, else the activity), which then has the window focus.
	 */
	public static void press(Activity activity, String name) {
		// "dpad_center" becomes KEYCODE_DPAD_CENTER and "T" becomes KEYCODE_T. A name KeyEvent
		// does not know yields KEYCODE_UNKNOWN.
		int code = KeyEvent.keyCodeFromString("KEYCODE_" + name.toUpperCase());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the latest dialog is considered: if it is closed, keys go to the activity even when
		// an older dialog still shows.
		View front = (dialog != null && dialog.isShowing() ? dialog.getWindow() : activity.getWindow()).getDecorView();
		ViewRootImpl root = front.getViewRootImpl();
		// The window must have focus, or its focused view never receives the key.
		if (!front.hasWindowFocus())
			root.windowFocusChanged(true);
		long now = SystemClock.uptimeMillis();
		// Down and up share one timestamp and have no repeat, so each press is one short tap.
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP })
			root.dispatchInputEvent(new KeyEvent(now, now, action, code, 0));
	}

	/** Launches the app as the box does, with no touch mode, and lets its first page load. */
	public static HiTVMainActivity launch(Intent intent) {
		// Touch mode must be off before the activity is built so that its first window focuses a
		// control.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
		// setup() carries the activity through create, start and resume until it is visible.
		HiTVMainActivity activity = Robolectric.buildActivity(HiTVMainActivity.class, intent).setup().get();
		settle(20000);
		return activity;
	}

	/** Remote keys one after another, each let settle. */
	public static void keys(Activity activity, String... names) {
		for (String name : names) {
			press(activity, name);
			settle(20000);
		}
	}

	/** Runs the app until the condition holds; 30 s at most. */
	public static void waitFor(BooleanSupplier condition) {
		// The limit is real time, not app time. The condition is checked first, so one that
		// already holds returns at once.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// Each round gives the app up to 200 ms of its own time before the next check.
			settle(200);
		}
	}

	/** The texts shown on the screen, in drawing order. */
	public static String texts(Activity activity) {
		// The activity's texts come first, then the showing dialog's texts behind "[dialog] ".
		// Each text is followed by " | " and trim drops only the final space, so a result reads
		// like "Search | Silent Harbor |".
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			collect(dialog.getWindow().getDecorView(), out.append("[dialog] "));
		return out.toString().trim();
	}

	/** The first view of that type under view, itself included, that match accepts; else null. */
	public static <T extends View> T find(View view, Class<T> type, Predicate<T> match) {
		// The search is depth-first and checks the view before its children, so the outermost
		// match in tree order wins.
		if (type.isInstance(view) && match.test(type.cast(view)))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type, match);
				if (found != null)
					return found;
			}
		return null;
	}

	private static void collect(View view, StringBuilder out) {
		// isShown is false under any hidden ancestor, so a hidden subtree is skipped whole.
		if (!view.isShown())
			return;
		// Empty texts are left out so they add no stray separators.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append(" | ");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}

	static void screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The size is at least 1×1 because createBitmap rejects a zero width or height, as on a
		// root that has not been laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLACK);
		root.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View d = dialog.getWindow().getDecorView();
			// The dialog is drawn centred over the activity: a 600×400 dialog on a 1280×720 root
			// is shifted by 340, 160.
			canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
		}
		// The path is relative to the working directory of the test run.
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void start() throws Exception {
		// The site must be running before launch, since the first page loads during launch.
		SiteServer.start();
		Context context = org.robolectric.RuntimeEnvironment.getApplication();
		// Boolean.getBoolean reads the system property "nonet", which is true only when it is set
		// to "true".
		if (Boolean.getBoolean("nonet"))
			shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
					.setActiveNetworkInfo(null);
		// the box's storage, mounted, with this machine's disk space
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File disk = new File("/");
		// Disk sizes are given in 4096-byte blocks, so the app sees this machine's total, free and
		// usable space.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), (int) (disk.getTotalSpace() / 4096),
				(int) (disk.getFreeSpace() / 4096), (int) (disk.getUsableSpace() / 4096));
		Intent intent = new Intent(context, HiTVMainActivity.class);
		if (System.getProperty("cmd") != null)
			intent.putExtra("cmd", System.getProperty("cmd"));
		// Each pair is split at its first '=', so a value may itself hold '=':
		// "apptype=TopMovie;url=/a?b=c" gives url the value "/a?b=c". A pair without '=' and the
		// single empty entry of an unset property are ignored.
		for (String pair : System.getProperty("extras", "").split(";"))
			if (pair.contains("="))
				intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		Activity activity = launch(intent);
		// without a network the app polls for half a minute before it says so
		for (long end = System.currentTimeMillis() + 40000; Boolean.getBoolean("nonet")
				&& ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < end;)
			settle(1000);
		screenshot(activity, "00-start");
		System.out.println("[00 start] " + texts(activity));
		// An unset keys property gives one empty entry, which the trim check below skips.
		String[] keys = System.getProperty("keys", "").split(",");
		// host runs once before any key so a player the app started while launching comes to the
		// front.
		Activity front = host(activity, activity);
		for (int i = 0; i < keys.length; i++) {
			if (keys[i].trim().isEmpty())
				continue;
			// The toast count is taken before the key, so only a toast caused by this key is
			// printed.
			int toasts = ShadowToast.shownToastCount();
			press(front, keys[i].trim());
			settle(20000);
			front = host(activity, front);
			// Names are numbered by position in the list, skipped entries included, for example
			// "01-DPAD_DOWN".
			String name = String.format("%02d-%s", i + 1, keys[i].trim());
			screenshot(front, name);
			System.out.println("[" + name + "] " + texts(front));
			// Each played URI is printed once and then removed.
			for (; !played.isEmpty(); played.remove(0))
				System.out.println("[player] " + played.get(0));
			if (ShadowToast.shownToastCount() > toasts)
				System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
		}
	}

	/** The box's VideoView: the framework's own, which plays through the media part below. */
	@Implements(VideoView.class)
	public static class BoxVideoView extends ShadowSurfaceView {
	}

	/**
	 * The box's BACK, when the activity leaves it to the framework: the activity closes through its
	 * own finish(), as the box's framework does for an activity that another started.
	 */
	@Implements(Activity.class)
	public static class BoxActivity extends ShadowActivity {
		/**
		 * Robolectric injects the activity this shadow belongs to.
		 */
		@RealObject
		private Activity activity;

		@Implementation
		protected void onBackPressed() {
			// BACK always finishes the activity, so host sees isFinishing() and hands the player's
			// result back.
			activity.finish();
		}
	}

	/** The URIs the player was given since they were last printed. */
	static final List<String> played = new ArrayList<String>();

	/**
	 * The box's media part: opens the URI the player was given (a file, or http through
	 * stubs/hosts). An HLS playlist is prepared, its duration summed from its #EXTINF lines;
	 * anything else, or an address that can't be opened, is the media error (no media info, which
	 * VideoView reports to the player's error listener).
	 */
	static MediaInfo media(DataSource source) {
		// The URI string is read from DataSource's private field "dataSource" by reflection.
		String uri = ReflectionHelpers.getField(source, "dataSource");
		// The URI is recorded before it is opened, so one that fails to open is still printed.
		played.add(uri);
		// A path beginning with "/" or "file:" is read from disk; any other URI is fetched through
		// URL.openStream.
		try (InputStream in = uri.startsWith("/") || uri.startsWith("file:")
				? new FileInputStream(Uri.parse(uri).getPath()) : new URL(uri).openStream()) {
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// null means no media info, which gives the player its media error.
			if (!body.startsWith("#EXTM3U"))
				return null;
			double seconds = 0;
			for (String line : body.split("\n"))
				if (line.startsWith("#EXTINF:"))
					seconds += Double.parseDouble(line.substring(8).split(",")[0].trim());
			return new MediaInfo((int) (seconds * 1000), 0);
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	/** The download service, once the app has started it. */
	static Service downloads;

	/**
	 * Starts the player the app asked for, with the box's media part (needs the Box shadows):
	 * once the player's window shows, its surface is made and VideoView opens its URI.
	 */
	public static Activity play(Intent intent) {
		// The provider is set before the player is built so the player's first prepare already
		// uses media().
		ShadowMediaPlayer.setMediaInfoProvider(HiTVStart::media);
		Activity player = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
		// The VideoView's shadow is a ShadowSurfaceView only because BoxVideoView is registered in
		// the class's shadows.
		FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(player.findViewById(R.id.videoview)))
				.getFakeSurfaceHolder();
		// The callbacks are copied first so a callback that changes the holder's list cannot break
		// the loop; surfaceCreated is what makes VideoView open its URI.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
			callback.surfaceCreated(holder);
		settle(20000);
		return player;
	}

	/**
	 * The host's part between the app's parts: starts the player the app asks for and hands its
	 * result back when it closes, and creates the download service once; other apps' screens and
	 * services are only named. Returns the activity in front.
	 */
	static Activity host(Activity main, Activity front) {
		// getNextStartedActivity consumes the intent, so each started activity is handled only
		// once.
		Intent started = shadowOf(main).getNextStartedActivity();
		if (started != null && started.getComponent() != null
				&& VideoActivity.class.getName().equals(started.getComponent().getClassName())) {
			front = play(started);
		} else if (started != null)
			System.out.println("[started] " + started);
		// The finished player's result goes to main with the intent that started the player. After
		// a settle, main is in front again.
		if (front != main && front.isFinishing()) {
			shadowOf(main).receiveResult(front.getIntent(), shadowOf(front).getResultCode(), shadowOf(front).getResultIntent());
			settle(20000);
			front = main;
		}
		// The loop drains every started service. Only the first DLManageService intent creates the
		// service; later ones are dropped without a print.
		for (Intent service; (service = shadowOf(main.getApplication()).getNextStartedService()) != null;) {
			boolean ours = service.getComponent() != null
					&& DLManageService.class.getName().equals(service.getComponent().getClassName());
			if (ours && downloads == null)
				downloads = Robolectric.buildService(DLManageService.class, service).create().get();
			else if (!ours)
				System.out.println("[started] " + service);
		}
		return front;
	}
}
