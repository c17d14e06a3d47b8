/*
 * Binds a list of SearchListItem to one-line text cells, putting each item's word in the layout's
 * text view. ChangeData swaps the list and tells the attached view to redraw, so getCount, getItem
 * and getView all read the new list from then on.
 */
package com.obderix.factory.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obderix.hitv.activity.R;
import com.obderix.hitv.comclass.SearchListItem;

import java.util.List;

/**
 * Words of a search screen, one text cell each, shown in the order of the list it is given:
 * the callers index that same list on a click.
 */
public class TipsAdapter extends BaseAdapter
{
    private LayoutInflater mInflater;

    /**
     * Held by reference and never copied, so changes a caller makes to it appear only after the
     * next redraw.
     */
    public List<SearchListItem> mList;

    public TipsAdapter(Context context, List<SearchListItem> list) {
        mInflater = LayoutInflater.from(context);
        mList = list;
    }

    public void ChangeData(List<SearchListItem> list) {
        mList = list;
        notifyDataSetChanged();
    }

    public int getCount() {
        return mList.size();
    }

    public SearchListItem getItem(int position) {
        return mList.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow an item across ChangeData.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled cell is reused as it is. Passing parent with false gives the cell its
            // layout params without attaching it, since the list view attaches it itself.
            convertView = mInflater.inflate(R.layout.search_word_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.textview)).setText(mList.get(position).word);
        return convertView;
    }
}
