/*
 * Plays one episode at a time from the episode list of FactoryUtils.series's first tag. onCreate
 * reads the extras and calls Play, which sets the URL and start offset. Each preparation starts a
 * one-second tick on handler that copies the position into rectime and the seek bar. The episode
 * and rate dialogs post back to the same handler, which changes series or rate and calls Play
 * again. finish is reached by BACK, by completion or by a play error, and it turns rectime, series
 * and rate into the result and the stored record.
 */
package com.obderix.hitv.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.Toast;
import android.widget.VideoView;

import com.obderix.factory.util.FactoryUtils;
import com.obderix.hitv.comclass.XMLClass.AlbumVideoItem;
import com.obderix.hitv.databases.ContentProviderOperate;
import com.obderix.hitv.databases.RatesDBHelper;
import com.obderix.hitv.util.Common;
import com.obderix.hitv.util.CommonDefine;
import com.obderix.hitv.view.ChooseSeriesDialog;
import com.obderix.hitv.view.MySeekBar;

import java.util.ArrayList;
import java.util.List;

/**
 * The player. HiTVMainActivity.StartVideoActivity starts it for result with FactoryUtils.series
 * holding only the chosen tag. OK opens the episode list (ChooseSeriesDialog, 1106) and MENU the
 * rate list (oklistDialog, 3). Closing returns VIDEORESULT with rectime (-1 when nothing played),
 * recseries and rate, and stores the play record of FactoryUtils.poster.
 */
public class VideoActivity extends Activity {
	private VideoView videoView;
	private MySeekBar seekBar;
	/**
	 * Episodes of the one tag FactoryUtils.series holds; series and the positions the dialogs send
	 * back index it.
	 */
	private List<AlbumVideoItem> vitem_list;
	/**
	 * Index in vitem_list of the episode playing; the 1106 message replaces it.
	 */
	private int series;
	private int selectTAG;
	private int realSeries;
	/**
	 * Offset in ms that Play seeks to: the rectm extra at first, 0 after an episode change, the
	 * current position after a rate change.
	 */
	private int rectm;
	/**
	 * Index into the episode's m3u list and into the rates list that MENU shows; Play clamps it
	 * when the episode has fewer entries.
	 */
	private int rate;
	/**
	 * Last known position in ms. It stays -1 until the first preparation, which is how finish
	 * knows that nothing played.
	 */
	private int rectime = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoactivity);
		videoView = (VideoView) findViewById(R.id.videoview);
		seekBar = (MySeekBar) findViewById(R.id.seekbar);

		Bundle bundle = getIntent().getExtras();
		// getInt gives 0 for a missing key, so a missing extra means the first episode, tag,
		// offset or rate.
		series = bundle.getInt("series");
		selectTAG = bundle.getInt("selectTAG");
		realSeries = bundle.getInt("realSeries");
		rectm = bundle.getInt("rectm");
		rate = bundle.getInt("rates");
		vitem_list = FactoryUtils.series.TAG.get(0).vitem_list;

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				// The seek bar's maximum and its progress are both in ms, as getDuration and
				// getCurrentPosition give them, so the bar fills exactly at the end.
				Common.setDuration(videoView.getDuration());
				seekBar.setMax(Common.getDuration());
				// Seeding rectime with the start offset means that leaving before the first tick
				// still records where play began. Example: play resumed at 90000 ms and closed
				// within a second gives a rectime of 90000, not -1.
				rectime = rectm;
				// Every Play prepares again and lands here. Removing the pending tick first keeps
				// a single one-second loop, where there would otherwise be one more loop for each
				// episode or rate change.
				handler.removeMessages(1);
				handler.sendEmptyMessage(1);
			}
		});
		// A URL that can't be played closes the player with the app's own text; returning true
		// keeps VideoView's own alert away.
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Toast.makeText(VideoActivity.this, R.string.xml_error_3, Toast.LENGTH_LONG).show();
				finish();
				return true;
			}
		});
		// At the end of the episode the player closes.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		Play();
	}

	/**
	 * Plays the m3u entry of the stored rate, or the last entry when the episode has fewer, from
	 * rectm. An episode without entries gets "", which fails like any unplayable URL.
	 */
	private void Play() {
		List<String> m3u = vitem_list.get(series).m3u;
		// Example: rate 2 on an episode with two entries picks index min(2, 1) = 1, the last one.
		String url = m3u.size() == 0 ? "" : m3u.get(Math.min(rate, m3u.size() - 1));
		videoView.setVideoURI(Uri.parse(url));
		// VideoView keeps a seek asked for before preparation and applies it once prepared, so
		// seekTo then start in this order is enough.
		videoView.seekTo(rectm);
		videoView.start();
	}

	/**
	 * 1 moves the progress every second, 1106 plays the chosen episode and 3 replays the
	 * current one at the chosen rate, which RatesDBHelper keeps for the next play.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Only a playing video updates rectime, so a paused or buffering player keeps its
				// last position. The tick reschedules itself either way until onDestroy removes
				// it.
				if (videoView.isPlaying()) {
					rectime = videoView.getCurrentPosition();
					seekBar.setProgress(rectime);
				}
				sendEmptyMessageDelayed(1, 1000);
				break;
			case 1106:
				// list_position is the episode index chosen in ChooseSeriesDialog; a new episode
				// starts from 0.
				series = msg.getData().getInt("list_position");
				rectm = 0;
				Play();
				break;
			case 3:
				rate = msg.getData().getInt("list_position");
				// The stored rate is deleted and the new one inserted, so the next play starts
				// with it.
				RatesDBHelper dbHelper = new RatesDBHelper(VideoActivity.this, null, 2);
				RatesDBHelper.delete(dbHelper.getWritableDatabase());
				RatesDBHelper.insert(dbHelper.getWritableDatabase(), rate);
				// Replaying from the current position keeps the viewer's place while the stream
				// changes to the new rate's entry.
				rectm = videoView.getCurrentPosition();
				Play();
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
			// Episode names come from vt in list order, so the dialog's position is the vitem_list
			// index that 1106 carries back.
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < vitem_list.size(); i++) {
				names.add(vitem_list.get(i).vt);
			}
			ChooseSeriesDialog dialog = new ChooseSeriesDialog(this, handler, R.style.dialog);
			dialog.setSelect(series);
			dialog.setListData(names);
			dialog.setBackground(12);
			dialog.show();
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The chosen position of the current episode's rates becomes rate, which Play then
			// uses directly as the m3u index.
			oklistDialog dialog = new oklistDialog(this, handler, R.style.dialog);
			dialog.setListData(vitem_list.get(series).rates);
			dialog.setListSelect(rate);
			dialog.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * In cache mode the episode's index in its tag is realSeries, as StartVideoActivity sent it.
	 */
	@Override
	public void finish() {
		int recseries = realSeries >= 0 ? realSeries : series;
		// Nothing is recorded when no video was prepared, but the result is still sent, with
		// rectime -1.
		if (rectime != -1) {
			FactoryUtils.poster.rectm = String.valueOf(rectime);
			FactoryUtils.poster.recseries = String.valueOf(recseries);
			FactoryUtils.poster.tag = String.valueOf(selectTAG);
			// The poster's record is deleted and then inserted again, so the stored row carries
			// the new offset, episode and tag.
			ContentProviderOperate.delete(this, CommonDefine.PLAYREC, FactoryUtils.poster);
			ContentProviderOperate.insert(this, CommonDefine.PLAYREC, FactoryUtils.poster);
		}
		Intent data = new Intent();
		data.putExtra("rectime", rectime);
		data.putExtra("recseries", recseries);
		data.putExtra("rate", rate);
		// The result is set on every exit, a play error included, so the caller always gets
		// rectime, recseries and rate.
		setResult(CommonDefine.VIDEORESULT, data);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Stops the tick first so handler does not touch the view once it is torn down;
		// stopPlayback releases the player.
		handler.removeMessages(1);
		videoView.stopPlayback();
		super.onDestroy();
	}
}
