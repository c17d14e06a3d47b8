/*
 * Drives the home page's search screen by remote keys alone, through HiTVStart, and checks the
 * hot-word grid, the tips list and the stored history at each step. Each step presses keys and
 * then waits on the joined screen texts before it reads any view, because words and results appear
 * only after the app has run a while. The words helper reads a grid's adapter and the history
 * helper reads the database, so the screen and the storage are checked against each other.
 */
package com.obderix.factory.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.obderix.hitv.activity.HiTVMainActivity;
import com.obderix.hitv.activity.HiTVStart;
import com.obderix.hitv.activity.R;
import com.obderix.hitv.comclass.SearchListItem;
import com.obderix.hitv.databases.HisWordsDBHelper;
import com.obderix.stubs.site.SiteServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Hot search as a viewer reaches it: the home page's search widget opens
 * ContainerHotSearchView, which reads hot words and tips from the stand-in site; a chosen word
 * opens its search results and is kept in the search history, which MENU → clear (9321) empties.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class HotSearchTest {

	/** The catalog's six most popular titles, most popular first. */
	private static final List<String> HOT = Arrays.asList("Tea House Stories", "Mountain Echo", "城市之光", "江湖夜雨",
			"Little Dragon", "Silent Harbor");

	@Test
	public void hotWordsTipsResultsAndHistory() {
		SiteServer.start();
		Activity main = HiTVStart.launch(new Intent(RuntimeEnvironment.getApplication(), HiTVMainActivity.class));
		// The home page counts as loaded once collect() finds "Search" first in drawing order.
		HiTVStart.waitFor(() -> HiTVStart.texts(main).startsWith("Search |"));
		// up to the search widget at the top of the home page, and OK
		HiTVStart.keys(main, "DPAD_UP", "DPAD_CENTER");
		// The search screen is ready once the sixth hot word is the last shown text, so the whole
		// HOT list has been drawn.
		HiTVStart.waitFor(() -> HiTVStart.texts(main).endsWith("Silent Harbor |"));
		// Both views are looked up once and read again after later keys, so their visibility and
		// adapters are checked on the same objects.
		GridView grid = main.findViewById(R.id.history_word_grid);
		GridView tips = main.findViewById(R.id.tips_listview);
		assertEquals(HOT, words(grid));

		// a hot word: tab button, into the grid, second cell
		HiTVStart.keys(main, "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER");
		// The results page puts its page counter first, and "1 / 1" is a single page of results.
		HiTVStart.waitFor(() -> HiTVStart.texts(main).startsWith("1 / 1 |"));
		assertEquals("1 / 1", ((TextView) main.findViewById(R.id.result_page)).getText().toString());
		assertTrue(HiTVStart.texts(main), HiTVStart.texts(main).contains("Mountain Echo"));

		// back on the search screen, up to the edit box and type: the site's tips for "te"
		HiTVStart.keys(main, "BACK", "DPAD_UP", "T", "E");
		// Exact equality proves the grid's words are gone: only the typed text, the two tab labels
		// and the one tip are shown.
		HiTVStart.waitFor(() -> HiTVStart.texts(main).equals("te | Hot searches | Search history | Tea House Stories |"));
		assertEquals(View.VISIBLE, tips.getVisibility());
		assertEquals(View.GONE, grid.getVisibility());
		assertEquals(Arrays.asList("Tea House Stories"), words(tips));

		HiTVStart.keys(main, "DPAD_DOWN", "DPAD_CENTER");
		HiTVStart.waitFor(() -> HiTVStart.texts(main).startsWith("1 / 1 |"));
		assertTrue(HiTVStart.texts(main), HiTVStart.texts(main).contains("Tea House Stories"));
		// The word chosen from the tips comes first because it is newer, and the hot word chosen
		// earlier comes second.
		assertEquals(Arrays.asList("Tea House Stories", "Mountain Echo"), history());

		// back, close the tips, down to the history tab: newest first
		HiTVStart.keys(main, "BACK", "BACK", "DPAD_DOWN", "DPAD_DOWN");
		// The history tab lists the same two words in the same order as the database.
		assertEquals(Arrays.asList("Tea House Stories", "Mountain Echo"), words(grid));

		HiTVStart.keys(main, "MENU");
		assertTrue(HiTVStart.texts(main), HiTVStart.texts(main).contains("[dialog] Clear search history"));
		HiTVStart.keys(main, "DPAD_CENTER");
		// The OK on the clear dialog empties both the grid and the stored history.
		assertEquals(new ArrayList<String>(), words(grid));
		assertEquals(new ArrayList<String>(), history());
	}

	/** The words a shown grid lists, in order. */
	private static List<String> words(GridView grid) {
		List<String> out = new ArrayList<String>();
		// A hidden grid fails here, so an adapter that still holds old words cannot pass.
		assertTrue(grid.isShown());
		ListAdapter adapter = grid.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			out.add(((SearchListItem) adapter.getItem(i)).word);
		return out;
	}

	/** The stored search history, newest first. */
	private static List<String> history() {
		List<SearchListItem> items = new ArrayList<SearchListItem>();
		// query fills items from the database that a new helper of version 1 opens on the
		// application context.
		HisWordsDBHelper.query(new HisWordsDBHelper(RuntimeEnvironment.getApplication(), null, 1).getWritableDatabase(),
				items);
		List<String> out = new ArrayList<String>();
		for (SearchListItem item : items)
			out.add(0, item.word);
		return out;
	}
}
