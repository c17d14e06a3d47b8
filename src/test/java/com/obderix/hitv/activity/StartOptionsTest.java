/*
 * Each test starts the site server, turns touch mode off and launches the main activity through
 * HiTVStart. It then checks dialogs, started intents, stored data or the requests the server
 * recorded. offerVersion2 points the server at a copied catalog with a higher app version;
 * tearDown clears that property and restores touch mode. dialogShowing returns the newest dialog
 * only while it shows, so the tests use it both to wait for a dialog and to check that none is
 * open.
 */
package com.obderix.hitv.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Message;
import android.widget.TextView;

import com.obderix.factory.util.FactoryUtils;
import com.obderix.hitv.comclass.PosterItem;
import com.obderix.hitv.databases.SiteInfoDBHelper;
import com.obderix.hitv.util.CommonDefine;
import com.obderix.stubs.site.SiteServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * The start as the device gives it: the update check, no network, extras from another app, the
 * error report for a page that fails, and the site switch. Keys go to the window in front as on
 * the TV box, which is not in touch mode, so a new window focuses its first control.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class StartOptionsTest {
	/**
	 * Set in setUp before each test.
	 */
	private Context context;

	@Before
	public void setUp() {
		SiteServer.start();
		ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		// Clears any catalog override offerVersion2 set, so the next test reads the default
		// catalog.
		System.clearProperty(SiteServer.CATALOG_PROPERTY);
	}

	private static void offerVersion2() throws Exception {
		// Every "app_version: 1" in the copy becomes "app_version: 2"; if the text holds no such
		// line, the copy is unchanged.
		File catalog = File.createTempFile("catalog", ".txt");
		String text = new String(Files.readAllBytes(new File(SiteServer.DEFAULT_CATALOG).toPath()), StandardCharsets.UTF_8);
		Files.write(catalog.toPath(), text.replace("app_version: 1", "app_version: 2").getBytes(StandardCharsets.UTF_8));
		System.setProperty(SiteServer.CATALOG_PROPERTY, catalog.getPath());
	}

	@Test
	public void updateIsOfferedForANewerVersionAndItsApkGoesToTheInstaller() throws Exception {
		offerVersion2();

		HiTVMainActivity main = HiTVStart.launch(new Intent(context, HiTVMainActivity.class));
		// Only an AlertDialog counts here; a dialog of another class keeps the wait going.
		HiTVStart.waitFor(() -> dialogShowing() instanceof AlertDialog);
		assertTrue(HiTVStart.texts(main), HiTVStart.texts(main).contains("Bug fixes."));
		HiTVStart.keys(main, "DPAD_CENTER"); // 更新: the APK is downloaded, then the install question
		HiTVStart.waitFor(() -> HiTVStart.texts(main).contains("下载完成"));
		HiTVStart.keys(main, "DPAD_CENTER"); // 确定

		// The install intent is the next activity the main activity started, and reading it
		// consumes it.
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The saved file must hold exactly the bytes the APK address serves.
		try (InputStream in = new URL("http://update.vendor.example/apk/HiTV_mvc-2.apk").openStream()) {
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		}
		// Once the installer is started, the main activity finishes.
		assertTrue(main.isFinishing());
	}

	@Test
	public void anUpdateThatCannotBeSavedClosesItsProgress() throws Exception {
		offerVersion2();
		// A directory at the APK's path makes saving the file fail; the test then needs only that
		// every dialog closes.
		new File(Environment.getExternalStorageDirectory(), "HiTV.apk").mkdirs(); // a folder holds the APK's path

		HiTVMainActivity main = HiTVStart.launch(new Intent(context, HiTVMainActivity.class));
		HiTVStart.waitFor(() -> dialogShowing() instanceof AlertDialog);
		HiTVStart.keys(main, "DPAD_CENTER"); // 更新
		// Passes once no dialog shows, and times out after 30 s if the progress dialog stays open.
		HiTVStart.waitFor(() -> dialogShowing() == null);
	}

	@Test
	public void anUpdateAnswerThatIsNotOkOffersNothing() {
		// The updater is built directly on a bare activity, with no app launch and no request to
		// the server.
		ObderixUpdateUtils updater = new ObderixUpdateUtils(Robolectric.buildActivity(Activity.class).setup().get(),
				"com.obderix.hitv.activity", CommonDefine.UPDATEURL, "HiTV.apk", "");
		Message answer = Message.obtain();
		answer.obj = "{\"apk_name\":\"HiTV_mvc\",\"apk_code\":\"2\",\"action\":1,\"status\":\"error\"}";
		// handleMessage runs synchronously on this thread, so the check below follows it at once.
		updater.new myHandler().handleMessage(answer);
		// The answer names a newer apk_code, but its status is "error", so no dialog shows.
		assertEquals(null, dialogShowing());
	}

	@Test
	public void withoutNetworkTheAppOffersTheNetworkSettings() {
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Settings");
		// The settings activity is registered so that starting it resolves.
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(settings);

		HiTVMainActivity main = HiTVStart.launch(new Intent(context, HiTVMainActivity.class));
		// the connectivity change the box reports while the app polls ends the polling
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		HiTVStart.waitFor(() -> dialogShowing() != null);
		assertEquals(context.getString(R.string.netsetting),
				((TextView) dialogShowing().findViewById(R.id.textview)).getText().toString());
		HiTVStart.keys(main, "DPAD_CENTER"); // the first button: network settings

		assertEquals(settings, shadowOf(main).getNextStartedActivity().getComponent());
		assertTrue(main.isFinishing());
	}

	@Test
	public void extrasFromAnotherAppOpenThatPageAndAFailedPageIsReported() throws Exception {
		// a favourite as FactoryUtils hands it to the launcher, which starts the app with key=value
		PosterItem favourite = new PosterItem();
		favourite.name = "Mountain Echo";
		favourite.onSelect = "/info/101.xml";
		favourite.imglink = "/img/poster/101.png";
		// get(0) is the first broadcast in this test, which is the favourite just sent; its key
		// and value extras are copied into the launch intent.
		FactoryUtils.SendInsertFavRecoderBroadcast(context, favourite);
		Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		Intent intent = new Intent(context, HiTVMainActivity.class);
		intent.putExtra(broadcast.getStringExtra("key"), broadcast.getStringExtra("value"));
		// The info page's title and director come first in the shown texts.
		assertTrue(HiTVStart.texts(HiTVStart.launch(intent)).startsWith("Mountain Echo | Director: Lin Feng"));

		intent = new Intent(context, HiTVMainActivity.class);
		intent.putExtra("apptype", "PlayRec");
		intent.putExtra("_id", 1);
		intent.putExtra("name", "Northern Lights");
		intent.putExtra("url", "/info/202.xml");
		intent.putExtra("onSelect", "/info/202.xml");
		intent.putExtra("imglink", "/img/poster/202.png");
		intent.putExtra("recseries", "2");
		intent.putExtra("rectm", "60");
		intent.putExtra("tag", "0");
		assertTrue(HiTVStart.texts(HiTVStart.launch(intent)).startsWith("Northern Lights | Director: Erik Dahl"));

		intent = new Intent(context, HiTVMainActivity.class);
		intent.putExtra("apptype", "TopMovie");
		intent.putExtra("url", "/info/102.xml");
		assertTrue(HiTVStart.texts(HiTVStart.launch(intent)).startsWith("Silent Harbor | Director: Anna Berg"));
		// FactoryUtils.poster is static, so it keeps the last page opened from extras.
		assertEquals("Silent Harbor", FactoryUtils.poster.name); // kept for records and favourites

		intent = new Intent(context, HiTVMainActivity.class);
		intent.putExtra("cmd", "Mountain Echo"); // no JSON: the app still starts
		// A cmd extra that is not JSON leaves the activity running.
		assertFalse(HiTVStart.launch(intent).isFinishing());

		// a link that is no page: an error dialog, and one report to the site
		intent = new Intent(context, HiTVMainActivity.class);
		intent.putExtra("apptype", "TopMovie");
		intent.putExtra("url", "/similar/303.xml");
		HiTVMainActivity main = HiTVStart.launch(intent);
		HiTVStart.waitFor(() -> dialogShowing() != null);
		assertEquals(CommonDefine.getErrorString(10003, main),
				((TextView) dialogShowing().findViewById(R.id.textview)).getText().toString());
		try (InputStream in = new URL("http://stats.vendor.example/st/errors").openStream()) {
			String reports = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// The report text up to "dev=" is fixed, while the rest of the report varies.
			String report = "{url=/similar/303.xml, mac=" + CommonDefine.MACAddress + ", error=3-3, dev=";
			// Splitting with limit -1 keeps empty trailing pieces, so the number of pieces minus
			// one is the number of occurrences: one report gives 2 pieces, which counts as 1.
			assertEquals(reports, 1, reports.split(Pattern.quote(report), -1).length - 1);
		}
	}

	@Test
	public void switchingSiteReloadsTheHomePageFromTheChosenSite() {
		HiTVMainActivity main = HiTVStart.launch(new Intent(context, HiTVMainActivity.class));
		// the update check was answered: the site's version is not newer, so nothing is offered
		HiTVStart.waitFor(() -> SiteServer.requests().contains("POST update.vendor.example /"));
		HiTVStart.settle(20000);
		assertEquals(null, dialogShowing());

		// Only requests from the site switch on are checked.
		SiteServer.clearRequests();
		HiTVStart.keys(main, "MENU", "DPAD_CENTER", "DPAD_DOWN", "DPAD_CENTER"); // switch site, East
		// The helper's query returns 1 after the second entry of the site list was chosen.
		assertEquals(1, SiteInfoDBHelper.query(new SiteInfoDBHelper(context, null, 1).getWritableDatabase()));
		List<String> requests = SiteServer.requests();
		// The home page is fetched again from the chosen site's host, with a version parameter.
		assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.startsWith("GET east.v.videosite.example /?ver=")));
		assertEquals(null, dialogShowing());
		// The home page's tile text is shown again after the reload.
		assertTrue(HiTVStart.texts(main).contains("我的HiTV"));
	}

	private static Dialog dialogShowing() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog that was shown and then closed counts as none.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}
}
