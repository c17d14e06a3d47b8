/*
 * Drives VideoActivity under Robolectric with a shared series of three episodes, each with two
 * rate playlists, placed in FactoryUtils before every test. Each test builds the activity through
 * start, which always packs the same extras except the start position. It then reads what the
 * player was given through the shadow of the R.id.videoview view. The checks cover which URL plays
 * and from where, the result and play record left on finish, how the episode and rate dialogs
 * switch the stream, and what a media error does.
 */
package com.obderix.hitv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.VideoView;

import com.obderix.factory.XMLClass.MovieDetail;
import com.obderix.factory.XMLClass.MovieSeriesTAG;
import com.obderix.factory.util.FactoryUtils;
import com.obderix.hitv.comclass.PosterItem;
import com.obderix.hitv.comclass.XMLClass.AlbumVideoItem;
import com.obderix.hitv.databases.ContentProviderOperate;
import com.obderix.hitv.databases.RatesDBHelper;
import com.obderix.hitv.util.CommonDefine;
import com.obderix.hitv.view.ChooseSeriesDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
	private static final String SITE = "http://video.vendor.example";

	/** FactoryUtils.series holds the chosen tag (index 1 of the page), with three episodes. */
	@Before
	public void setUp() {
		// FactoryUtils.series.TAG ends up holding only this tag, so every URL the tests expect
		// comes from it, while the play record still stores the requested tag value 1.
		MovieSeriesTAG tag = new MovieSeriesTAG();
		for (int i = 0; i < 3; i++) {
			AlbumVideoItem item = new AlbumVideoItem();
			item.vt = "ep" + i;
			// The playlist list and the rates list share one index, so m3u.get(r) plays
			// rates.get(r); rate 1 of episode 2 is SITE/t1/ep2/r1.m3u8.
			item.m3u.add(SITE + "/t1/ep" + i + "/r0.m3u8");
			item.m3u.add(SITE + "/t1/ep" + i + "/r1.m3u8");
			item.rates.add("hd");
			item.rates.add("sd");
			tag.vitem_list.add(item);
		}
		// series and poster are static and outlive a test, so they are cleared and refilled each
		// time to keep exactly one tag and a fresh poster.
		FactoryUtils.series.clear();
		FactoryUtils.series.TAG.add(tag);
		FactoryUtils.poster = new PosterItem();
		FactoryUtils.poster.name = "Film";
		// The poster's onSelect is what the stored play record is checked against in the finish
		// test.
		FactoryUtils.poster.onSelect = SITE + "/info/film.xml";
	}

	/** The extras HiTVMainActivity.StartVideoActivity puts, for tag 1, episode 2 and rate 1. */
	private ActivityController<VideoActivity> start(int tm) {
		Bundle bundle = new Bundle();
		// series 2, rates 1 and rectm together select the expected URL and start position;
		// realSeries -1 and cmd are passed as the main activity passes them.
		bundle.putInt("series", 2);
		bundle.putInt("selectTAG", 1);
		bundle.putInt("realSeries", -1);
		bundle.putInt("rectm", tm);
		bundle.putSerializable("detail", new MovieDetail());
		bundle.putInt("rates", 1);
		bundle.putString("cmd", "HiTVMainActivity");
		Intent intent = new Intent();
		intent.putExtras(bundle);
		// setup() runs create through resume, so the activity has already handed its URL to the
		// video view when this returns.
		return Robolectric.buildActivity(VideoActivity.class, intent).setup();
	}

	private ShadowVideoView video(VideoActivity activity) {
		return shadowOf(view(activity));
	}

	private VideoView view(VideoActivity activity) {
		return (VideoView) activity.findViewById(R.id.videoview);
	}

	@Test
	public void playsChosenEpisodeAtRateFromPosition() {
		// start(5000) with episode 2 at rate 1 yields r1 of ep2, seeks to 5000 and requests start.
		VideoActivity activity = start(5000).get();
		ShadowVideoView video = video(activity);
		assertEquals(SITE + "/t1/ep2/r1.m3u8", video.getVideoURIString());
		assertEquals(5000, view(activity).getCurrentPosition());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}

	@Test
	public void finishReturnsResultAndStoresPlayRecord() {
		VideoActivity activity = start(5000).get();
		ShadowVideoView video = video(activity);
		// The shadow never prepares media by itself, so the duration is set and onPrepared is
		// fired by hand before seeking.
		video.setDuration(60000);
		video.getOnPreparedListener().onPrepared(null);
		view(activity).seekTo(7000);
		// Draining the main looper runs whatever the activity posted after the seek, so finish
		// reads the new position.
		shadowOf(Looper.getMainLooper()).idle();
		activity.finish();

		// The result carries the last position 7000, not the 5000 start, together with episode 2
		// and rate 1.
		assertEquals(CommonDefine.VIDEORESULT, shadowOf(activity).getResultCode());
		Intent data = shadowOf(activity).getResultIntent();
		assertEquals(7000, data.getIntExtra("rectime", 0));
		assertEquals(2, data.getIntExtra("recseries", 0));
		assertEquals(1, data.getIntExtra("rate", 0));

		List<PosterItem> recs = new ArrayList<PosterItem>();
		// The record reaches the provider as strings: rectm "7000", recseries "2", and tag "1"
		// taken from selectTAG.
		ContentProviderOperate.query(activity, CommonDefine.PLAYREC, recs);
		assertEquals(1, recs.size());
		assertEquals(SITE + "/info/film.xml", recs.get(0).onSelect);
		assertEquals("7000", recs.get(0).rectm);
		assertEquals("2", recs.get(0).recseries);
		assertEquals("1", recs.get(0).tag);
	}

	@Test
	public void dialogsChangeEpisodeAndKeptRate() {
		VideoActivity activity = start(5000).get();
		// DPAD_CENTER opens the episode dialog; clicking item 0 switches to episode 0, keeps rate
		// 1, and restarts at position 0 instead of the launch position.
		activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null);
		((ChooseSeriesDialog) ShadowDialog.getLatestDialog()).listview.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SITE + "/t1/ep0/r1.m3u8", video(activity).getVideoURIString());
		assertEquals(0, view(activity).getCurrentPosition());

		// MENU opens the rate dialog; item 0 picks rate 0, so the stream becomes r0 of ep0 and the
		// stored rate is expected to read back as 0.
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, null);
		((oklistDialog) ShadowDialog.getLatestDialog()).listview.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SITE + "/t1/ep0/r0.m3u8", video(activity).getVideoURIString());
		assertEquals(0, RatesDBHelper.query(new RatesDBHelper(activity, null, 2).getWritableDatabase()));
	}

	@Test
	public void unplayableUrlShowsErrorAndReturns() {
		// With an unknown media error, the activity is expected to toast xml_error_3, finish with
		// VIDEORESULT and rectime -1, and store no play record.
		VideoActivity activity = start(0).get();
		video(activity).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);

		assertEquals(activity.getString(R.string.xml_error_3), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertEquals(CommonDefine.VIDEORESULT, shadowOf(activity).getResultCode());
		assertEquals(-1, shadowOf(activity).getResultIntent().getIntExtra("rectime", 0));
		List<PosterItem> recs = new ArrayList<PosterItem>();
		ContentProviderOperate.query(activity, CommonDefine.PLAYREC, recs);
		assertEquals(0, recs.size());
	}
}
