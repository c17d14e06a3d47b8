package com.obderix.factory.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.obderix.factory.childview.HiImageButton;
import com.obderix.factory.childview.MiddleButton;
import com.obderix.factory.util.FactoryUtils;
import com.obderix.hitv.activity.HiTVMainActivity;
import com.obderix.hitv.activity.HiTVStart;
import com.obderix.hitv.activity.VideoActivity;
import com.obderix.stubs.site.SiteServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Browsing against the stand-in site (stubs/site-catalog.txt) with the remote: the home page,
 * a category page, a film's info page and the popular page. Keys go through the window's input
 * stages as on the box, so D-pad keys move focus; the box has no touch screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class BrowseTest {
	private Activity main;

	@Before
	public void setUp() throws Exception {
		SiteServer.start();
		SiteServer.clearRequests();
	}

	/** Starts the app, with the page onSelect opens at start when url is given. */
	private void launch(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HiTVMainActivity.class);
		if (url != null) {
			intent.putExtra("apptype", "TopMovie");
			intent.putExtra("url", url);
		}
		main = HiTVStart.launch(intent);
	}

	private void press(String... names) {
		HiTVStart.keys(main, names);
	}

	private View focus() {
		return main.getWindow().getDecorView().findFocus();
	}

	/** From the start (focus on the search box, or nowhere yet) right to the first tile: play records. */
	private HiImageButton toFirstTile() throws Exception {
		for (int i = 0; i < 2 && !(focus() instanceof HiImageButton); i++)
			press("DPAD_RIGHT");
		assertTrue(String.valueOf(focus()), focus() instanceof HiImageButton);
		assertEquals("播放记录", ((HiImageButton) focus()).vData.title);
		return (HiImageButton) focus();
	}

	private static boolean highlighted(View tile) {
		return tile.findViewById(com.obderix.hitv.activity.R.id.frame).getBackground() != null;
	}

	private String screen() {
		return HiTVStart.texts(main);
	}

	private static boolean requested(String path) {
		for (String r : SiteServer.requests())
			if (r.endsWith(" " + path))
				return true;
		return false;
	}

	@Test
	public void startShowsHomePageFromCatalogAndMovesHighlight() throws Exception {
		launch(null);
		assertTrue(SiteServer.requests().toString(), SiteServer.requests().stream().anyMatch(r -> r.startsWith("GET v.media.example /?ver=")));
		String home = screen();
		for (String text : new String[] { "热门", "播放记录（0）", "收藏（0）", "我的HiTV", "电影", "电视剧", "动漫", "下载" })
			assertTrue(home, home.contains(" " + text + " |"));

		HiImageButton records = toFirstTile();
		assertTrue(highlighted(records));
		press("DPAD_RIGHT");
		assertTrue(String.valueOf(focus()), focus() instanceof HiImageButton);
		assertEquals("收藏", ((HiImageButton) focus()).vData.title);
		assertTrue(highlighted(focus()));
		assertFalse(highlighted(records));
	}

	@Test
	public void categoryPagesGoesToPageAndSorts() throws Exception {
		launch("/movie/1.xml");
		assertTrue(screen(), screen().startsWith("电影 | 电视剧 | 动漫 | 1/1 | "));
		// the last cell of the fixed grid lists every category: 9 films, two pages of 6
		press("DPAD_LEFT", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
		assertTrue(screen(), screen().contains(" 1/2 | "));
		assertTrue(screen(), screen().endsWith("| Tea House Stories | Mountain Echo | 城市之光 | 江湖夜雨 | Little Dragon | Silent Harbor |"));

		press("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_DOWN");
		assertTrue(screen(), screen().contains(" 2/2 | "));
		assertTrue(screen(), screen().endsWith("| Northern Lights | Moon Rabbit | Paper Boats |"));

		press("1", "DPAD_CENTER");
		assertTrue(screen(), screen().contains(" 1/2 | "));
		assertTrue(requested("/cate/all/ps/6/p/1.xml"));

		// MENU, sort order: opening the dialog sorts nothing; the third order sorts by title
		SiteServer.clearRequests();
		press("MENU", "DPAD_CENTER");
		assertFalse(SiteServer.requests().toString(), SiteServer.requests().stream().anyMatch(r -> r.contains("?o=")));
		press("DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
		assertTrue(SiteServer.requests().toString(), requested("/cate/all/ps/6/p/1.xml?o=2"));
		assertTrue(screen(), screen().endsWith("| Little Dragon | Moon Rabbit | Mountain Echo | Northern Lights | Paper Boats | Silent Harbor |"));
	}

	@Test
	public void infoPageShowsDetailSeriesAndSimilarAndPlays() throws Exception {
		launch("/info/201.xml");
		String info = screen();
		assertTrue(info, info.startsWith("Tea House Stories | Director: Lin Feng | "));
		assertTrue(info, info.contains("| Play | Add to favorites | Download | 高清 | 标清 | 1 | 2 | "));
		assertTrue(info, info.contains("| 11 | 12 | "));
		assertTrue(SiteServer.requests().toString(), requested("/similar/201.xml"));

		press("DPAD_CENTER");
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(0, play.getIntExtra("selectTAG", -1));
		assertEquals(0, play.getIntExtra("series", -1));
		assertEquals(12, FactoryUtils.series.TAG.get(0).vitem_list.size());
	}

	/** Issue 7: an episode of tag 1 (the 标清 list, from its include) goes to the player as tag 1's. */
	@Test
	public void episodeOfSecondTagPlaysThatTag() throws Exception {
		launch("/info/201.xml");
		press("DPAD_DOWN", "DPAD_RIGHT", "DPAD_CENTER");
		press("DPAD_CENTER");
		Intent play = shadowOf(main).getNextStartedActivity();
		assertNotNull(play);
		assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(1, play.getIntExtra("selectTAG", -1));
		assertEquals(1, FactoryUtils.series.TAG.size());
		assertEquals("标清", FactoryUtils.series.TAG.get(0).title);
		assertEquals(12, FactoryUtils.series.TAG.get(0).vitem_list.size());
	}

	/** Issue 15: an episode button of the middle series picker turns green as it loses the focus. */
	@Test
	public void middleSeriesButtonMarksEpisodeOnFocusLoss() {
		MiddleButton button = new MiddleButton();
		button.bt = new Button(RuntimeEnvironment.getApplication());
		button.setStatus(2);
		assertEquals(button.bt.getResources().getColor(com.obderix.hitv.activity.R.color.green), button.bt.getCurrentTextColor());
	}

	@Test
	public void popularPageShowsGalleryAndOpensFilm() throws Exception {
		launch(null);
		toFirstTile();
		press("DPAD_LEFT", "DPAD_CENTER");
		assertTrue(requested("/popular.xml"));
		assertTrue(requested("/cate/all/ps/20/p/1.xml"));
		String popular = screen();
		for (String title : new String[] { "Tea House Stories", "Mountain Echo", "城市之光", "江湖夜雨", "Moon Rabbit" })
			assertTrue(popular, popular.contains(title + " |"));

		// the gallery starts on the most popular film; one move right lands on the second
		press("DPAD_RIGHT", "DPAD_CENTER");
		assertTrue(requested("/info/101.xml"));
		assertTrue(screen(), screen().startsWith("Mountain Echo | Director: Lin Feng | "));
	}
}
