/*
 * Shows history words exactly as TipsAdapter does; changeData only forwards to ChangeData, which
 * swaps the list and redraws.
 */
package com.obderix.factory.adapter;

import android.content.Context;

import com.obderix.hitv.comclass.SearchListItem;

import java.util.List;

/** The search history words that HisWordsDBHelper keeps. */
public class HistoryWordAdapter extends TipsAdapter
{
    public HistoryWordAdapter(Context context, List<SearchListItem> list) {
        super(context, list);
    }

    public void changeData(List<SearchListItem> list) {
        ChangeData(list);
    }
}
