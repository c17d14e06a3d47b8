/*
 * The home page's tile is found by its text and clicked, which opens a grid whose one focused cell
 * shows the site list dialog on OK; BACK then closes that dialog and leaves the grid showing.
 */
package com.obderix.factory.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.obderix.hitv.activity.HiTVMainActivity;
import com.obderix.hitv.activity.HiTVStart;
import com.obderix.hitv.activity.R;
import com.obderix.hitv.view.MainGridView;
import com.obderix.stubs.site.SiteServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The home page's 我的HiTV tile opens My HiTV: its grid, whose one cell opens the site list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class MyHiTVTest {

	@Test
	public void homeTileOpensMyHiTVGrid() {
		SiteServer.start();
		Activity main = HiTVStart.launch(new Intent(RuntimeEnvironment.getApplication(), HiTVMainActivity.class));
		// Polls up to 20 times, one second of app time each, because find returns null until the
		// home page has drawn the tile's text.
		for (int i = 0; i < 20 && HiTVStart.find(main.getWindow().getDecorView(), TextView.class, t -> t.getText().toString().equals("我的HiTV")) == null; i++)
			HiTVStart.settle(1000);
		// the tile's click, as the remote's OK gives it once the tile has focus
		View tile = HiTVStart.find(main.getWindow().getDecorView(), TextView.class, t -> t.getText().toString().equals("我的HiTV"));
		// The TextView itself is not the clickable view, so the walk climbs to the first ancestor
		// that takes clicks.
		while (!tile.isClickable())
			tile = (View) tile.getParent();
		tile.performClick();
		HiTVStart.settle(20000);

		MainGridView grid = main.findViewById(R.id.gridview);
		assertTrue(grid.isShown());
		assertEquals(1, grid.getCount());
		// Focus lands on the grid only because HiTVStart.launch turned touch mode off.
		assertTrue(grid.hasFocus());
		HiTVStart.press(main, "DPAD_CENTER");
		HiTVStart.settle(20000);
		assertTrue(HiTVStart.texts(main), HiTVStart.texts(main).contains("[dialog] Site list"));
		// BACK closes the list and leaves My HiTV in front
		HiTVStart.press(main, "BACK");
		HiTVStart.settle(20000);
		// The latest dialog is still the site list, and it must no longer be showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(grid.isShown());
	}
}
