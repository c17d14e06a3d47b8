/*
 * Each UI test starts the site server and launches HiTVMainActivity through HiTVStart, walks
 * screens with key presses, and reads the visible text with HiTVStart.texts. What the screens show
 * is then compared with what ContentProviderOperate reads back. Home-page tiles are found by the
 * content URI in their onSelect and held across steps, so label counts prove the observers redrew
 * the same tile instance. The helpers play, stored, tile and menu wrap a player run, a provider
 * query, the tile lookup and a click in the MENU dialog.
 */
package com.obderix.hitv.databases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.VideoView;

import com.obderix.factory.XMLClass.MovieDetail;
import com.obderix.factory.XMLClass.MovieSeriesTAG;
import com.obderix.factory.childview.HiImageButton;
import com.obderix.factory.util.FactoryUtils;
import com.obderix.hitv.activity.HiTVMainActivity;
import com.obderix.hitv.activity.HiTVStart;
import com.obderix.hitv.activity.R;
import com.obderix.hitv.activity.VideoActivity;
import com.obderix.hitv.comclass.PosterItem;
import com.obderix.hitv.comclass.XMLClass.AlbumVideoItem;
import com.obderix.hitv.util.CommonDefine;
import com.obderix.hitv.view.MenuDialog;
import com.obderix.stubs.site.SiteServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Play records and favourites through the real screens and the two providers: the home page's
 * tiles (counts kept by the observers), the favourite button on an info page, the favourites and
 * play-records screens with their menus, and the trimming past 50 favourites.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordsAndFavoritesTest {
	/**
	 * Tiles are matched by these URIs held as their onSelect, one for favourites and one for play
	 * records.
	 */
	private static final String FAV_TILE = "content://com.obderix.hitv.databases.PlayRecProvider/fav";
	private static final String REC_TILE = "content://com.obderix.hitv.databases.PlayRecProvider/rec";

	private Context context;

	@Before
	public void setUp() {
		// The site server runs before any launch, since the screens load their pages and info XML
		// by URL.
		SiteServer.start();
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void favouriteFromInfoPageIsCountedListedDeletedAndCleared() {
		HiTVMainActivity main = HiTVStart.launch(new Intent(context, HiTVMainActivity.class));
		HiImageButton tile = tile(main, FAV_TILE);
		// The test assumes an empty favourites table at start; the label shows the count in
		// full-width parentheses.
		assertEquals("收藏（0）", tile.m_str);

		// the first arrow key leaves touch mode on 热门; then 播放记录, 收藏, 电影; the category's first
		// two posters' info pages, each with its favourite button (which, behind the device check,
		// goes back after storing)
		HiTVStart.keys(main, "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER");
		HiTVStart.keys(main, "DPAD_CENTER");
		assertTrue(HiTVStart.texts(main), HiTVStart.texts(main).startsWith("Mountain Echo | "));
		HiTVStart.keys(main, "DPAD_RIGHT", "DPAD_CENTER");
		// The second poster of the category gets the same treatment, so two favourites are stored
		// in order.
		HiTVStart.keys(main, "DPAD_RIGHT", "DPAD_CENTER");
		assertTrue(HiTVStart.texts(main), HiTVStart.texts(main).startsWith("江湖夜雨 | "));
		HiTVStart.keys(main, "DPAD_RIGHT", "DPAD_CENTER");
		HiTVStart.keys(main, "BACK");
		// the home page kept on the stack: its tile was redrawn by the favourites' observer
		assertSame(tile, tile(main, FAV_TILE));
		assertEquals("收藏（2）", tile.m_str);

		// the favourites screen, newest first; the first opens its info page as a favourite
		HiTVStart.keys(main, "DPAD_LEFT", "DPAD_CENTER");
		assertEquals("1 / 1 | 江湖夜雨 | Mountain Echo |", HiTVStart.texts(main));
		HiTVStart.keys(main, "DPAD_CENTER");
		// Opened from the favourites list, the info page offers removal instead of adding.
		assertTrue(HiTVStart.texts(main), HiTVStart.texts(main).contains("| Play | Remove from favorites |"));
		HiTVStart.keys(main, "BACK");

		// menu: delete the selected one, then all
		menu(main, R.id.button1);
		assertEquals("1 / 1 | Mountain Echo |", HiTVStart.texts(main));
		assertEquals("收藏（1）", tile.m_str);
		menu(main, R.id.button2);
		assertEquals("Nothing here yet |", HiTVStart.texts(main));
		assertEquals("收藏（0）", tile.m_str);
		assertEquals(0, stored(CommonDefine.FAVORITE).size());
	}

	@Test
	public void playRecordsFromThePlayerAreListedNewestFirstOpenedAndCleared() {
		HiTVMainActivity main = HiTVStart.launch(new Intent(context, HiTVMainActivity.class));
		HiImageButton tile = tile(main, REC_TILE);
		// Each play stores a record at its closing position; after three plays of two films the
		// label must count 2, with the film played last listed first.
		play("Mountain Echo", "/info/101.xml", 5000);
		play("Silent Harbor", "/info/102.xml", 7000);
		play("Mountain Echo", "/info/101.xml", 9000); // played again: one record, now the newest
		// settle gives the observers time to redraw the tile before its label is read.
		HiTVStart.settle(20000);
		assertEquals("播放记录（2）", tile.m_str);
		// the records have no picture: the tile keeps showing its placeholder, still drawable
		assertFalse(tile.bitmap.isRecycled());
		// DOWN, RIGHT, CENTER moves from the first tile to the play-records tile and opens it.
		HiTVStart.keys(main, "DPAD_DOWN", "DPAD_RIGHT", "DPAD_CENTER");
		assertEquals("1 / 1 | Mountain Echo | Silent Harbor |", HiTVStart.texts(main));

		// the second record reopens its info page, where play continues from the record
		HiTVStart.keys(main, "DPAD_RIGHT", "DPAD_CENTER");
		assertTrue(HiTVStart.texts(main), HiTVStart.texts(main).startsWith("Silent Harbor | "));
		assertTrue(HiTVStart.texts(main), HiTVStart.texts(main).contains("| Continue playing |"));
		// The record's stored position, 7000 from the second play, is copied to
		// FactoryUtils.poster.rectm for Continue playing.
		assertEquals("7000", FactoryUtils.poster.rectm);
		HiTVStart.keys(main, "BACK");

		menu(main, R.id.button2);
		assertEquals("Nothing here yet |", HiTVStart.texts(main));
		assertEquals("播放记录（0）", tile.m_str);
		assertEquals(0, stored(CommonDefine.PLAYREC).size());
	}

	@Test
	public void theFiftyFirstFavouriteDropsTheOldest() {
		// Fifty favourites, Old 0 to Old 49 in insertion order, fill the store before the app
		// starts.
		for (int i = 0; i < 50; i++) {
			PosterItem old = new PosterItem();
			old.name = "Old " + i;
			old.onSelect = "/info/old" + i + ".xml";
			ContentProviderOperate.insert(context, CommonDefine.FAVORITE, old);
		}
		Intent intent = new Intent(context, HiTVMainActivity.class);
		intent.putExtra("apptype", "TopMovie");
		intent.putExtra("url", "/info/103.xml");
		// The apptype and url extras open the info page of 103 directly at launch.
		HiTVMainActivity main = HiTVStart.launch(intent);
		HiTVStart.waitFor(() -> main.findViewById(R.id.favorite) != null);
		main.findViewById(R.id.favorite).performClick();

		List<PosterItem> favourites = stored(CommonDefine.FAVORITE);
		// The store stays at 50: Old 0 is dropped and 103 is appended last, so the provider query
		// lists oldest first, with Old 1 at index 0.
		assertEquals(50, favourites.size());
		assertEquals("Old 1", favourites.get(0).name);
		assertEquals("/info/103.xml", favourites.get(49).onSelect);
	}

	/** The player as HiTVMainActivity starts it for the poster, closed at position ms. */
	private void play(String name, String onSelect, int ms) {
		// A one-episode, one-rate series keeps every index at 0, so the player's URL is that
		// single playlist.
		MovieSeriesTAG tag = new MovieSeriesTAG();
		AlbumVideoItem item = new AlbumVideoItem();
		item.vt = "1";
		item.m3u.add("http://v.media.example/hls/101/1/hd.m3u8");
		item.rates.add("hd");
		tag.vitem_list.add(item);
		FactoryUtils.series.clear();
		FactoryUtils.series.TAG.add(tag);
		FactoryUtils.poster = new PosterItem();
		FactoryUtils.poster.name = name;
		FactoryUtils.poster.onSelect = onSelect;

		// The same extras the main activity passes, with episode, tag, rate and start position all
		// 0.
		Bundle bundle = new Bundle();
		bundle.putInt("series", 0);
		bundle.putInt("selectTAG", 0);
		bundle.putInt("realSeries", -1);
		bundle.putInt("rectm", 0);
		bundle.putSerializable("detail", new MovieDetail());
		bundle.putInt("rates", 0);
		bundle.putString("cmd", "HiTVMainActivity");
		Intent intent = new Intent(context, VideoActivity.class);
		intent.putExtras(bundle);
		ActivityController<VideoActivity> player = Robolectric.buildActivity(VideoActivity.class, intent).setup();
		VideoView video = (VideoView) player.get().findViewById(R.id.videoview);
		// Duration and onPrepared are set by hand so that seekTo takes effect; finish then writes
		// the record at position ms.
		shadowOf(video).setDuration(60000);
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		video.seekTo(ms);
		shadowOf(Looper.getMainLooper()).idle();
		player.get().finish();
	}

	private List<PosterItem> stored(int flags) {
		List<PosterItem> list = new ArrayList<PosterItem>();
		ContentProviderOperate.query(context, flags, list);
		return list;
	}

	/** The home page's tile that opens onSelect. */
	private static HiImageButton tile(Activity activity, String onSelect) {
		// Only shown tiles match, and the expected string is the receiver of equals, so a tile
		// with a null onSelect simply does not match.
		HiImageButton tile = HiTVStart.find(activity.getWindow().getDecorView(), HiImageButton.class,
				b -> b.isShown() && onSelect.equals(b.vData.onSelect));
		// On failure, the message lists the visible texts to show what screen was up.
		assertNotNull(HiTVStart.texts(activity), tile);
		return tile;
	}

	/** Clicks a button (R.id.button1: delete the selected one, button2: delete all) of the menu. */
	private static void menu(Activity activity, int button) {
		HiTVStart.keys(activity, "MENU");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// MENU must have opened a MenuDialog that is still showing before one of its buttons is
		// clicked.
		assertTrue(dialog instanceof MenuDialog && dialog.isShowing());
		dialog.findViewById(button).performClick();
		// settle lets the deletion and the observer redraw finish before the caller asserts.
		HiTVStart.settle(20000);
	}
}
