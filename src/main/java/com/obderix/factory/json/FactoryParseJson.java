/*
 * Turns a JSON text into a PlayJson by reading eight string keys. It returns null for null or
 * empty input, and for text that org.json cannot parse or that lacks any of the keys.
 */
package com.obderix.factory.json;

import org.json.JSONException;
import org.json.JSONObject;

public class FactoryParseJson {
	public static int viewform = -1;
	
	
	public static PlayJson parseJson(String content) {
		PlayJson playJson = null;
		
		if ( null==content ) {
			return playJson;
		}
		if ( content.length()==0 ) {
			return playJson;
		}
		
		playJson = new PlayJson();
		
		try {
			JSONObject 	jsonBody = null;		// 1.총합적인 데이터 객체
			jsonBody = new JSONObject(content);	// 1.초기화
			
			playJson.vid 		= jsonBody.getString("vid");
			playJson.name 		= jsonBody.getString("name");
			playJson.site 		= jsonBody.getString("site");
			playJson.imglink 	= jsonBody.getString("imglink");
			playJson.rectm 		= jsonBody.getString("rectm");
			playJson.recseries 	= jsonBody.getString("recseries");
			playJson.tag 		= jsonBody.getString("tag");
			playJson.url 		= jsonBody.getString("url");
			
		} catch (JSONException e) {
			e.printStackTrace();
			// A partly filled object is dropped, so callers get either every field set or null.
			playJson = null;
		}
		
		return playJson;
		
	}
	
}
