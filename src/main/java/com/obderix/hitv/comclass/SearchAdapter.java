/*
 * Shows the hot words in the same text cells as TipsAdapter; changeData forwards to ChangeData,
 * which replaces the list and redraws.
 */
package com.obderix.hitv.comclass;

import android.content.Context;

import com.obderix.factory.adapter.TipsAdapter;

import java.util.List;

/** The site's hot search words. */
public class SearchAdapter extends TipsAdapter
{
    Boolean suggested;

    public SearchAdapter(Context context, List<SearchListItem> list, Boolean suggested) {
        super(context, list);
        this.suggested = suggested;
    }

    public void changeData(List<SearchListItem> list) {
        ChangeData(list);
    }
}
