/*
 * Builds a PosterItem from a JSON object string by copying six known keys, matched
 * case-insensitively, into the item's fields. Invalid JSON yields an item with nothing set from
 * the input instead of an exception. Unknown keys are ignored, and a key whose read throws is
 * logged and skipped while the remaining keys continue.
 */
package com.obderix.hitv.util;

import com.obderix.hitv.comclass.PosterItem;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class FactoryParseJson {
	public static int viewform = -1;
	
	public static PosterItem parseCmdString(String JsonString){
		PosterItem item = new PosterItem();
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(JsonString);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return item;
		}

		// 这里是一个一个转向的
		Iterator<String> iterkeys = jsonObject.keys();
		while (iterkeys.hasNext()) {
			try {

				String key_primary = iterkeys.next();
				// The url key fills onSelect. If two keys differ only in case, whichever the
				// iterator visits last wins.
				if (key_primary.equalsIgnoreCase("name")){
					item.name = jsonObject.getString(key_primary);
				}if (key_primary.equalsIgnoreCase("url")){
					item.onSelect = jsonObject.getString(key_primary);
				}if (key_primary.equalsIgnoreCase("imglink")){
					item.imglink = jsonObject.getString(key_primary);
				}if (key_primary.equalsIgnoreCase("tag")){
					item.tag = jsonObject.getString(key_primary);
				}if (key_primary.equalsIgnoreCase("rectm")){
					item.rectm = jsonObject.getString(key_primary);
				}if (key_primary.equalsIgnoreCase("recseries")){
					item.recseries = jsonObject.getString(key_primary);
				}
				

				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return item;
	}
}
