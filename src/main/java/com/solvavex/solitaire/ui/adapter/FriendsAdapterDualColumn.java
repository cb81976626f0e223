/*
 * Pairs friends into rows: getCount halves the list rounded up, and getView fills a reused
 * two-column row, with mapColumn hiding a column whose index falls past the list. The parent
 * adapter's initView and mapView bind each friend, mapView getting the ViewHolder kept as the
 * column's tag.
 */
package com.solvavex.solitaire.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.solvavex.solitaire.R;
import com.solvavex.solitaire.social.facebook.SelectableFriend;

import java.util.List;

/**
 * The invite list in landscape: two friends per row, the left one at an even index of the data.
 */
public class FriendsAdapterDualColumn extends FriendsAdapter {

    private final List<SelectableFriend> data;

    public FriendsAdapterDualColumn(final List<SelectableFriend> data, final LayoutInflater inflater, final Fragment fragment) {
        super(data, inflater, fragment);
        this.data = data;
    }

    @Override
    public int getCount() {
        // Adding one before halving rounds up: 5 friends give 3 rows, the last with only a left
        // friend; null data gives no rows.
        return data != null ? (data.size() + 1) / 2 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Columns are set up only when the row is first inflated; recycled rows keep their
        // holders.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_invite_friend_dual, parent, false);
            initView(convertView.findViewById(R.id.friendLeft));
            initView(convertView.findViewById(R.id.friendRight));
        }
        // E.g. row 2 shows the friends at index 4 and 5.
        mapColumn(parent.getContext(), convertView.findViewById(R.id.friendLeft), position * 2);
        mapColumn(parent.getContext(), convertView.findViewById(R.id.friendRight), position * 2 + 1);
        return convertView;
    }

    /**
     * A right column past the end of the data stays empty.
     */
    private void mapColumn(Context context, View column, int index) {
        if (index < data.size()) {
            // A recycled row may have hidden this column before, so it is made visible again each
            // time.
            column.setVisibility(View.VISIBLE);
            mapView(context, column, (ViewHolder) column.getTag(), data.get(index), index);
        } else {
            // INVISIBLE, unlike GONE, keeps the empty column's space, so the left friend keeps its
            // place in the row.
            column.setVisibility(View.INVISIBLE);
        }
    }
}
