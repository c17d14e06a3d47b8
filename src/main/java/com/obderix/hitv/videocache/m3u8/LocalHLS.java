/*
 * Builds a local playlist file that points at downloaded segments. CreateLocalHLS picks the
 * standard #EXTM3U writer for type 0 and the #HISIPLAY writer for any other type, and both write
 * into the given directory. Both walk the first m_hls_segment_nb items of m_list, turn each item's
 * millisecond duration into seconds with GetEXTINF, and write its local name after the directory.
 * Before writing, the HISIPLAY writer fetches m_NetURL again so it can copy the durations exactly
 * as the remote playlist wrote them. The caller, M3U8Parser, fills the public fields before
 * CreateLocalHLS is called.
 */
package com.obderix.hitv.videocache.m3u8;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalHLS {
	public int m_hls_segment_nb;
	public int m_playlist_type; //0=m3u8, otherwise m3u9
	public String m_NetURL;
	public List<LocalHLSItem> m_list = new ArrayList<LocalHLSItem>();
	
	/**
	 * Downloads m_NetURL again with 2.5 s timeouts and collects, in file order, the number after
	 * each #HISIPLAY_STREAM: prefix as text. On any failure the list holds what was read so far,
	 * which may be empty.
	 */
	private List<String> ParseNetM3U9(){
		String strFile = m_NetURL;
		List<String> lst = new ArrayList<String>();
		try {
			URL myURL = new URL(strFile);
			URLConnection ucon = myURL.openConnection();
			ucon.setConnectTimeout(2500);  
			ucon.setReadTimeout(2500);
			ucon.setDoInput(true);     
			ucon.setDoOutput(false); 
			ucon.setDoInput(true);
			ucon.setUseCaches(false);
			ucon.addRequestProperty("referer", strFile);
			ucon.connect();
			         
			InputStream is = ucon.getInputStream(); 
			if (is != null) {
			    InputStreamReader isr = new InputStreamReader(is);  
			    BufferedReader bufferedReader = new BufferedReader(isr);
			    String line = null;  
			  
			    // The pattern is anchored at line start and lines are not trimmed here, so an
			    // indented tag is not counted.
			    Pattern pattern = Pattern.compile("^#HISIPLAY_STREAM:([0-9.]+)");                    
			    while (true) {  
			    	line = bufferedReader.readLine();
			        if (line == null) {  
		                break;                  
			        }           
			        Matcher matchResult = pattern.matcher(line);      
			        if (matchResult.find()) {                                    
		                lst.add(matchResult.group(1));
			        }
			    }          
			    bufferedReader.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("wxlog", "ParseNetM3U9 fail!!!!!!!!!!!!!!!!!!!!!!!!!!!URL="+strFile);
		}
	    return lst;  
	}
	/**
	 * Overwrites directory/obderix.m3u8 with CRLF line endings; a failure is only logged.
	 */
	private void CreateLocalM3U8(String directory){
		String FileName = directory+"/obderix.m3u8";	
		FileOutputStream fout = null;
		try{
			fout = new FileOutputStream(FileName);
			String str="#EXTM3U";
			fout.write(str.getBytes());
			fout.write("\r\n".getBytes());
			// TARGETDURATION has to be a whole number no shorter than any segment, which is why
			// GetTargetduration rounds up.
			str = "#EXT-X-TARGETDURATION:"+GetTargetduration();
			fout.write(str.getBytes());
			fout.write("\r\n".getBytes());
			str = "#EXT-X-VERSION:3";
			fout.write(str.getBytes());
			fout.write("\r\n".getBytes());
			
			// for each segment listed, do...
			for(int segnum=0; segnum < m_hls_segment_nb; segnum++)
			{
				// Mark a discontinuity where a later segment restarts at time 0
				if(segnum != 0 && m_list.get(segnum).m_start_time==0)
				{
			 		// Indicates a discontinuity between the URI that precedes the tag and the URI that follows the tag.
					str = "#EXT-X-DISCONTINUITY";
					fout.write(str.getBytes());
					fout.write("\r\n".getBytes());
				}
				
				// Write the duration and the path of the segment
				str = "#EXTINF:"+GetEXTINF(m_list.get(segnum).m_total_time)+",";
				fout.write(str.getBytes());
				fout.write("\r\n".getBytes());
				// The local name is appended to directory with no separator added, unlike the
				// playlist file name above.
				str = directory+m_list.get(segnum).GetName();
				fout.write(str.getBytes());
				fout.write("\r\n".getBytes());
			}
			str = "#EXT-X-ENDLIST";
			fout.write(str.getBytes());
			fout.write("\r\n".getBytes());
			
			fout.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("LocalHLS", "CreateLocalHLS fail! directory="+directory);
			try{
				if(fout != null)
					fout.close();
			}catch(Exception e1){
				e1.printStackTrace();
			}
		}
	}
	
	private void CreateLocalM3U9(String directory){	
		String FileName = directory+"/obderix.m3u9";
		List<String> lst = ParseNetM3U9();
		FileOutputStream fout = null;
		try{
			fout = new FileOutputStream(FileName);
			//write the HISIPLAY playlist content
			String str="#HISIPLAY";
			fout.write(str.getBytes());
			fout.write("\r\n".getBytes());

			str="##HISIPLAY_START_SEAMLESS";
			fout.write(str.getBytes());
			fout.write("\r\n".getBytes());
			
			for(int segnum=0; segnum < m_hls_segment_nb; segnum++)
			{
				// Remote durations are used only when their count equals the segment count, so a
				// failed or partial fetch falls back to the stored milliseconds. For example, 3
				// remote values for 4 segments means all 4 use GetEXTINF.
				if(lst.size() == m_hls_segment_nb) {
					str = "#HISIPLAY_STREAM:"+lst.get(segnum)+",";
				}else {
					str = "#HISIPLAY_STREAM:"+GetEXTINF(m_list.get(segnum).m_total_time)+",";
				}
                fout.write(str.getBytes());
                fout.write("\r\n".getBytes());
                fout.write((directory+m_list.get(segnum).GetName()).getBytes());
                fout.write("\r\n".getBytes());
			}

			str = "#HISIPLAY_ENDLIST";
			fout.write(str.getBytes());
			fout.write("\r\n".getBytes());
			

			fout.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("LocalHLS", "CreateLocalHLS fail! directory="+directory);
			try{
				if(fout != null)
					fout.close();
			}catch(Exception e1){
				e1.printStackTrace();
			}
		}	
	}
	/**
	 * The fields must be set before this call: m_list, m_hls_segment_nb, m_playlist_type and, for
	 * type 1, m_NetURL. m_hls_segment_nb must not exceed the size of m_list.
	 */
	public void CreateLocalHLS(String directory) {
		if(m_playlist_type == 0) {
			CreateLocalM3U8(directory);
		}else {
			CreateLocalM3U9(directory);
		}
	}
	/**
	 * Converts milliseconds to seconds with at most three decimals, using a '.' separator because
	 * of Locale.US. For example, 4500 gives 4.5 and 10000 gives 10.
	 */
	private String GetEXTINF(float Duration) {
		DecimalFormat df = new DecimalFormat("####.###", new DecimalFormatSymbols(Locale.US));
		Duration = Duration/1000.0F;
		return df.format(Duration);
	}
	private String GetTargetduration() {
		String value = "";
		int max=0;
		for(int index=0; index< m_hls_segment_nb; index++)
		{
			// get longest segment
			if(m_list.get(index).m_total_time > max)
				max = m_list.get(index).m_total_time;
		}
		// Integer division plus one, so 9500 ms gives 10 and exactly 10000 ms gives 11. With no
		// segments, max stays 0 and the result is 1.
		value += (max/1000+1);

		return value;
	}
}
