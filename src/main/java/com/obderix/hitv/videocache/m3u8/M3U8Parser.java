package com.obderix.hitv.videocache.m3u8;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser runs synchronously on the caller's thread. It returns false when the playlist cannot be
 * fetched or has no segments. Otherwise it is prepared on return, with a LocalHLS for an #EXTM3U
 * (type 0) or #HISIPLAY (type 1) playlist, or with no LocalHLS when the URL is no playlist, so the
 * caller downloads it as one file.
 */
public class M3U8Parser {
	private static final String TAG = "M3U8Parser";
	private static final int HEAD_SIZE = 64;

	private String m_VideoPath = "";
	private Boolean m_Prepared = false;
	public LocalHLS m_LocalHLS = null;
	
	public Boolean Parser(String videopath){
		m_VideoPath = videopath;
		try {
			List<String> lines = new ArrayList<String>();
			URL base = Fetch(videopath, lines);
			if (base == null) {
				// not a playlist: the caller downloads the URL itself
				SetResult(null);
				return true;
			}
			LocalHLS hls = ParseMedia(lines, base);
			if (hls.m_list.size() == 0) {
				Log.e(TAG, "Parser no segment! URL=" + videopath);
				return false;
			}
			hls.m_NetURL = videopath;
			SetResult(hls);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Parser fail! URL=" + videopath);
		}
		return false;
	}
	
	public void Close(){
		
	}
	
	/**
	 * Synchronized so callers on other threads see the latest state.
	 */
	synchronized public boolean GetPrepared(){
		return m_Prepared;
	}
	
	synchronized public LocalHLS GetLocalHLS() {
		return m_LocalHLS;
	}
	
	synchronized private void SetResult(LocalHLS hls) {
		m_LocalHLS = hls;
		m_Prepared = true;
	}
	
	/**
	 * Reads the playlist at url into lines (trimmed, BOM removed) and returns the URL it came from
	 * after redirects, for resolving relative entries. Returns null without reading further when
	 * the body does not start with #EXTM3U or #HISIPLAY.
	 */
	private URL Fetch(String url, List<String> lines) throws Exception {
		URLConnection ucon = new URL(url).openConnection();
		ucon.setConnectTimeout(10000);
		ucon.setReadTimeout(15000);
		ucon.setUseCaches(false);
		InputStream is = ucon.getInputStream();
		try {
			byte[] head = new byte[HEAD_SIZE];
			int n = 0;
			while (n < HEAD_SIZE) {
				int r = is.read(head, n, HEAD_SIZE - n);
				if (r < 0) {
					break;
				}
				n += r;
			}
			String start = new String(head, 0, n, "UTF-8").replace("\uFEFF", "").trim();
			if (!start.startsWith("#EXTM3U") && !start.startsWith("#HISIPLAY")) {
				return null;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new SequenceInputStream(new ByteArrayInputStream(head, 0, n), is), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.replace("\uFEFF", "").trim();
				if (line.length() > 0) {
					lines.add(line);
				}
			}
			return ucon.getURL();
		} finally {
			is.close();
		}
	}
	
	/**
	 * One item per URI line, with the duration of the #EXTINF or #HISIPLAY_STREAM line before it.
	 * Start times run on from the previous segment.
	 * Local names are the segment index plus the URL's extension, so they are unique and stay
	 * inside the download directory.
	 */
	private static LocalHLS ParseMedia(List<String> lines, URL base) throws Exception {
		Pattern duration = Pattern.compile("^#(?:EXTINF|HISIPLAY_STREAM):\\s*([0-9.]+)");
		Pattern extension = Pattern.compile("(\\.[A-Za-z0-9]{1,5})$");
		LocalHLS hls = new LocalHLS();
		hls.m_playlist_type = lines.get(0).startsWith("#HISIPLAY") ? 1 : 0;
		int start = 0;
		int total = 0;
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			if (line.startsWith("#")) {
				Matcher m = duration.matcher(line);
				if (m.find()) {
					total = Math.round(Float.parseFloat(m.group(1)) * 1000.0F);
				}
				continue;
			}
			LocalHLSItem item = new LocalHLSItem();
			URL segment = new URL(base, line);
			item.m_url = segment.toString();
			item.m_start_time = start;
			item.m_total_time = total;
			String path = segment.getPath();
			Matcher ext = extension.matcher(path.substring(path.lastIndexOf('/') + 1));
			item.SetName(String.format(Locale.US, "%04d", hls.m_list.size()) + (ext.find() ? ext.group(1) : ".ts"));
			hls.m_list.add(item);
			start += total;
			total = 0;
		}
		hls.m_hls_segment_nb = hls.m_list.size();
		return hls;
	}
}
