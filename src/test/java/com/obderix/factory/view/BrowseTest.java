/*
 * Drives HiTVMainActivity through HiTVStart, pressing keys by name and reading the screen as one
 * string of texts, while SiteServer serves the pages and logs each request. Some tests build views
 * straight from page XML with FactoryReadXML, as the activity does, to try page shapes given
 * inline. Every test runs on a 1280 by 720 landscape screen.
 */
package com.obderix.factory.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;

import com.obderix.factory.XMLClass.ContentView;
import com.obderix.factory.XMLClass.MovieSeriesTAG;
import com.obderix.factory.childview.HiImageButton;
import com.obderix.factory.childview.MetroFixView;
import com.obderix.factory.childview.MetroFlexibleView;
import com.obderix.factory.childview.MiddleButton;
import com.obderix.factory.childview.PosterGridView;
import com.obderix.factory.childview.PosterView;
import com.obderix.factory.childview.SeriesGridView;
import com.obderix.factory.comclass.GetIncludeTask;
import com.obderix.factory.comclass.SeriesGridItem;
import com.obderix.factory.parseXML.FactoryReadXML;
import com.obderix.factory.util.FactoryUtils;
import com.obderix.hitv.activity.HiTVMainActivity;
import com.obderix.hitv.activity.HiTVStart;
import com.obderix.hitv.activity.VideoActivity;
import com.obderix.hitv.videocache.db.DLManageOperate;
import com.obderix.stubs.site.SiteServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Browsing against the stand-in site (stubs/site-catalog.txt) with the remote: the home page,
 * a category page, a film's info page and the popular page. Keys go through the window's input
 * stages as on the box, so D-pad keys move focus; the box has no touch screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class BrowseTest {
	/**
	 * The activity from the last launch. press, focus and screen all work on it, and tests that
	 * build views directly use it as their context.
	 */
	private Activity main;

	@Before
	public void setUp() throws Exception {
		// Clearing the request log for each test keeps requested() from matching pages that an
		// earlier test fetched.
		SiteServer.start();
		SiteServer.clearRequests();
	}

	/** Starts the app, with the page onSelect opens at start when url is given. */
	private void launch(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HiTVMainActivity.class);
		// apptype TopMovie goes with url; a start on the home page sends neither extra.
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
		// null while nothing has focus, which toFirstTile allows for.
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
		// Only the focused tile's frame gets a background, so a null background means the tile is
		// not highlighted.
		return tile.findViewById(com.obderix.hitv.activity.R.id.frame).getBackground() != null;
	}

	private String screen() {
		// The assertions read it as texts each followed by " |", so " text |" matches a whole text
		// and not part of one.
		return HiTVStart.texts(main);
	}

	/** A page given as its XML, read by the app's page parser. */
	private static ContentView page(String view) throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><HiTV onReturn=\"\">" + view + "</HiTV>";
		return (ContentView) FactoryReadXML.readXML(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "http://v.media.example/info/9.xml");
	}

	/** An info page built as HiTVMainActivity builds it, from a detail and one list of episodes. */
	private ContainerInfoView infoPage(String items) throws Exception {
		// The detail comes before the series because the parser refuses the other order, as
		// PageParsingTest shows; the items form the one HD tag.
		return new ContainerInfoView(main, new Handler(), page("<View type=\"info\"><ChildView type=\"detail\"><title>B</title>"
				+ "<total>1</total><rates><item>HD</item></rates></ChildView><ChildView type=\"series\">"
				+ "<list title=\"HD\" type=\"hd\" ua=\"default\">" + items + "</list></ChildView></View>"), "TopMovie");
	}

	private static boolean requested(String path) {
		// Requests are logged as method, host and path separated by spaces, as the ver check below
		// reads them, so a suffix match on " path" must include any query string, as in
		// /cate/all/ps/6/p/1.xml?o=2.
		for (String r : SiteServer.requests())
			if (r.endsWith(" " + path))
				return true;
		return false;
	}

	@Test
	public void startShowsHomePageFromCatalogAndMovesHighlight() throws Exception {
		launch(null);
		// A start without a url asks for the site root with a ver query.
		assertTrue(SiteServer.requests().toString(), SiteServer.requests().stream().anyMatch(r -> r.startsWith("GET v.media.example /?ver=")));
		String home = screen();
		// The records and favourites tiles carry their counts in the title, 0 on a fresh start.
		for (String text : new String[] { "热门", "播放记录（0）", "收藏（0）", "我的HiTV", "电影", "电视剧", "动漫", "下载" })
			assertTrue(home, home.contains(" " + text + " |"));

		HiImageButton records = toFirstTile();
		assertTrue(highlighted(records));
		// One step right moves the focus and the highlight together to the favourites tile.
		press("DPAD_RIGHT");
		assertTrue(String.valueOf(focus()), focus() instanceof HiImageButton);
		assertEquals("收藏", ((HiImageButton) focus()).vData.title);
		assertTrue(highlighted(focus()));
		assertFalse(highlighted(records));
		// left past the first tile (popular) goes straight into the category grid
		press("DPAD_LEFT", "DPAD_LEFT", "DPAD_LEFT");
		assertTrue(String.valueOf(focus()), focus() instanceof MetroFixView);
	}

	/** An include task run without a handler ends quietly when its download fails. */
	@Test
	public void includeTaskWithoutHandlerFailsQuietly() throws Exception {
		GetIncludeTask task = new GetIncludeTask(0, new MovieSeriesTAG());
		// The path is not served, so the download fails and get returns a nonzero code.
		task.execute("http://v.media.example/series/none.xml");
		assertNotEquals(0, (int) task.get());
		// Settling runs whatever the task posted afterwards; the test passes only if nothing
		// throws there.
		HiTVStart.settle(1000);
	}

	@Test
	public void categoryPagesGoesToPageAndSorts() throws Exception {
		launch("/movie/1.xml");
		// The page opens as page 1 of 1, before the full category list is chosen.
		assertTrue(screen(), screen().startsWith("电影 | 电视剧 | 动漫 | 1/1 | "));
		// the last cell of the fixed grid lists every category: 9 films, two pages of 6
		press("DPAD_LEFT", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
		assertTrue(screen(), screen().contains(" 1/2 | "));
		assertTrue(screen(), screen().endsWith("| Tea House Stories | Mountain Echo | 城市之光 | 江湖夜雨 | Little Dragon | Silent Harbor |"));

		// DOWN from the bottom row turns to the next page, which holds the last three of the nine
		// films.
		press("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_DOWN");
		assertTrue(screen(), screen().contains(" 2/2 | "));
		assertTrue(screen(), screen().endsWith("| Northern Lights | Moon Rabbit | Paper Boats |"));

		// Typing 1 and OK jumps back to page 1, which is fetched from the site again.
		press("1", "DPAD_CENTER");
		assertTrue(screen(), screen().contains(" 1/2 | "));
		assertTrue(requested("/cate/all/ps/6/p/1.xml"));

		// MENU, sort order: opening the dialog sorts nothing; the third order sorts by title
		SiteServer.clearRequests();
		press("MENU", "DPAD_CENTER");
		assertFalse(SiteServer.requests().toString(), SiteServer.requests().stream().anyMatch(r -> r.contains("?o=")));
		// Two steps down choose the third entry, whose index 2 goes into the request as o=2.
		press("DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
		assertTrue(SiteServer.requests().toString(), requested("/cate/all/ps/6/p/1.xml?o=2"));
		assertTrue(screen(), screen().endsWith("| Little Dragon | Moon Rabbit | Mountain Echo | Northern Lights | Paper Boats | Silent Harbor |"));
	}

	@Test
	public void infoPageShowsDetailSeriesAndSimilarAndPlays() throws Exception {
		launch("/info/201.xml");
		String info = screen();
		// The detail texts come first, then the buttons, the two rate tabs and the episode
		// numbers.
		assertTrue(info, info.startsWith("Tea House Stories | Director: Lin Feng | "));
		assertTrue(info, info.contains("| Play | Add to favorites | Download | 高清 | 标清 | 1 | 2 | "));
		assertTrue(info, info.contains("| 11 | 12 | "));
		// The similar titles are fetched with the film's id in the path.
		assertTrue(SiteServer.requests().toString(), requested("/similar/201.xml"));

		// OK on Play starts VideoActivity for the first episode of the first tag.
		// FactoryUtils.series then holds that tag's 12 episodes, which VideoActivity reads as tag
		// 0.
		press("DPAD_CENTER");
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(0, play.getIntExtra("selectTAG", -1));
		assertEquals(0, play.getIntExtra("series", -1));
		assertEquals(12, FactoryUtils.series.TAG.get(0).vitem_list.size());

		// refilled from a longer list, the similar titles keep to their four places
		PosterView similar = HiTVStart.find(main.getWindow().getDecorView(), PosterView.class, v -> true);
		similar.onShow("/cate/all/ps/20/p/1.xml");
		// The long settle lets the fetch of the 20-item list finish before the count is read.
		HiTVStart.settle(20000);
		assertEquals(4, similar.posterGridView.getCount());
	}

	/**
	 * A film whose one episode has no address yet opens, and Download queues nothing;
	 * five-letter episode titles get a grid.
	 */
	@Test
	public void infoPagesOfUnusualEpisodes() throws Exception {
		launch(null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // room for downloads
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
		ContainerInfoView film = infoPage("<item><title>1</title><onPlay></onPlay></item>");
		// Download on an episode without an address must leave the downloaded video list empty.
		film.findViewById(com.obderix.hitv.activity.R.id.download).performClick();
		HiTVStart.settle(5000);
		assertEquals(0, new DLManageOperate(main).QueryVideoList().size());

		String url = "<onPlay><url rate=\"HD\" local=\"\">/hls/b/1/hd.m3u8</url></onPlay>";
		// Two episodes with five-letter titles; the page must still build a SeriesGridView for
		// them.
		ContainerInfoView series = infoPage("<item><title>Ep 01</title>" + url + "</item><item><title>Ep 02</title>" + url + "</item>");
		assertNotNull(HiTVStart.find(series, SeriesGridView.class, v -> true));
	}

	/** LEFT from the first episode (no tag bar) goes round to the last, which stays marked. */
	@Test
	public void leftFromFirstEpisodeGoesToTheLast() throws Exception {
		launch("/info/202.xml");
		// DOWN enters the episodes at the first one, LEFT wraps to the last, and UP leaves the
		// grid, which must keep that selection and its marked status.
		press("DPAD_DOWN", "DPAD_LEFT", "DPAD_UP");
		SeriesGridView grid = HiTVStart.find(main.getWindow().getDecorView(), SeriesGridView.class, v -> true);
		assertEquals(3, grid.getSelectedItemPosition());
		assertEquals(2, ((SeriesGridItem) grid.getAdapter().getItem(3)).status);
	}

	/** Of seven home tiles the sixth goes one step right of the fifth, clear of the third. */
	@Test
	public void sevenHomeTilesEachHaveTheirPlace() throws Exception {
		launch(null);
		StringBuilder items = new StringBuilder();
		for (int i = 1; i <= 7; i++)
			items.append("<item id=\"" + i + "\"><title>T" + i + "</title><pic></pic><onSelect>/popular.xml</onSelect></item>");
		ContentView home = page("<View type=\"content\" bg=\"\" logo=\"\"><ChildView type=\"metro_flexible\"><list layout=\"\">" + items + "</list></ChildView></View>");
		MetroFlexibleView tiles = new MetroFlexibleView(main, new Handler(), home.views.get(0));
		// Tile ids are their indices in the list, so findViewById(i) finds the i-th tile.
		int[] x = new int[7];
		for (int i = 0; i < 7; i++)
			x[i] = ((AbsoluteLayout.LayoutParams) tiles.findViewById(i).getLayoutParams()).x;
		// Example: with tiles 0 and 1 at x 0 and 300, the sixth tile must sit at the fifth's x
		// plus 300.
		assertEquals(x[4] + x[1] - x[0], x[5]);
	}

	/**
	 * Arrow keys inside a grid move within it: LEFT on the third tile of a four-column
	 * fixed grid, DOWN onto a short last row of posters.
	 */
	@Test
	public void arrowKeysStayInsideGrids() throws Exception {
		launch(null);
		press("DPAD_RIGHT"); // out of touch mode, where a grid keeps no selection
		List<Integer> sent = new ArrayList<Integer>();
		// Every message the grids send lands in sent; an empty list means both keys stayed inside
		// their grids.
		Handler handler = new Handler(Looper.getMainLooper(), msg -> sent.add(msg.what));
		List<String> cells = java.util.Arrays.asList("a", "b", "c", "d", "e", "f", "g", "h");

		MetroFixView fixed = new MetroFixView(main);
		fixed.setNumColumns(4);
		fixed.setHandler(handler);
		// Third tile of four columns: LEFT must move to the second tile rather than leave the
		// grid.
		select(fixed, cells, 2).onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));

		PosterGridView posters = new PosterGridView(main);
		posters.setNumColumns(2);
		posters.setHandler(handler);
		posters.setReady(1);
		// Three posters in two columns with the second selected: DOWN has no cell directly below
		// and must still stay in the grid.
		select(posters, cells.subList(0, 3), 1).onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		HiTVStart.settle(1000);
		assertTrue(sent.toString(), sent.isEmpty());
	}

	private GridView select(GridView grid, List<String> cells, int position) {
		grid.setAdapter(new ArrayAdapter<String>(main, android.R.layout.simple_list_item_1, cells));
		// The grid is added to the window with a fixed size, so it lays out its cells and can take
		// a selection.
		main.addContentView(grid, new ViewGroup.LayoutParams(800, 600));
		grid.setSelection(position);
		HiTVStart.settle(1000);
		assertEquals(position, grid.getSelectedItemPosition());
		return grid;
	}

	/** An episode of tag 1 (the 标清 list, from its include) goes to the player as tag 1's. */
	@Test
	public void episodeOfSecondTagPlaysThatTag() throws Exception {
		launch("/info/201.xml");
		// DOWN, RIGHT and OK pick the second tag; the next OK plays its first episode.
		press("DPAD_DOWN", "DPAD_RIGHT", "DPAD_CENTER");
		press("DPAD_CENTER");
		Intent play = shadowOf(main).getNextStartedActivity();
		assertNotNull(play);
		assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(1, play.getIntExtra("selectTAG", -1));
		// Only the chosen tag is handed over, at index 0, while selectTAG keeps its real index 1,
		// which VideoActivity stores as the record's tag.
		assertEquals(1, FactoryUtils.series.TAG.size());
		assertEquals("标清", FactoryUtils.series.TAG.get(0).title);
		assertEquals(12, FactoryUtils.series.TAG.get(0).vitem_list.size());
	}

	/** An episode button of the middle series picker turns green as it loses the focus. */
	@Test
	public void middleSeriesButtonMarksEpisodeOnFocusLoss() {
		MiddleButton button = new MiddleButton();
		button.bt = new Button(RuntimeEnvironment.getApplication());
		// Status 2 is the one that must turn the text green.
		button.setStatus(2);
		assertEquals(button.bt.getResources().getColor(com.obderix.hitv.activity.R.color.green), button.bt.getCurrentTextColor());
	}

	@Test
	public void popularPageShowsGalleryAndOpensFilm() throws Exception {
		launch(null);
		toFirstTile();
		// LEFT from the records tile reaches the popular tile. OK opens the popular page, which
		// also fetches a 20-item list.
		press("DPAD_LEFT", "DPAD_CENTER");
		assertTrue(requested("/popular.xml"));
		assertTrue(requested("/cate/all/ps/20/p/1.xml"));
		String popular = screen();
		for (String title : new String[] { "Tea House Stories", "Mountain Echo", "城市之光", "江湖夜雨", "Moon Rabbit" })
			assertTrue(popular, popular.contains(title + " |"));

		// the gallery starts on the most popular film; one move right lands on the second
		press("DPAD_RIGHT", "DPAD_CENTER");
		// The second film's info page is fetched and shown.
		assertTrue(requested("/info/101.xml"));
		assertTrue(screen(), screen().startsWith("Mountain Echo | Director: Lin Feng | "));
	}
}
