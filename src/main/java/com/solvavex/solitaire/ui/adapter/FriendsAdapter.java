/*
 * Backs a list of selectable friend rows, keeping the selection state on the SelectableFriend
 * items rather than in the views. Rows are inflated only when no recycled view is given and cached
 * in a ViewHolder, then mapView rebinds avatar, name, alternating background and checkbox for each
 * position. A checkbox change or a tap anywhere on the row goes through onSelected, which updates
 * the item, refreshes the list and posts a SelectionEvent for the owning fragment on the global
 * event bus. setAllSelected changes every item without posting events, and getSelected collects
 * the uids of the selected items.
 */
package com.solvavex.solitaire.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.events.SelectionEvent;
import com.solvavex.solitaire.social.facebook.SelectableFriend;
import com.squareup.picasso.Picasso;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FriendsAdapter extends BaseAdapter {

    /**
     * Reads the row position from the checkbox tag that mapView sets; a checkbox without an
     * Integer tag is ignored.
     */
    private CompoundButton.OnCheckedChangeListener onCheckChanged = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            final Object tag = buttonView.getTag();
            if (!(tag instanceof Integer)) {
                return;
            }
            final int position = (Integer) tag;
            // Passes true because this is a user change, so a SelectionEvent is posted.
            onSelected(position, isChecked, true);
        }
    };
    private final List<SelectableFriend> data;
    Fragment fragment;
    LayoutInflater mInflater;

    public FriendsAdapter(final List<SelectableFriend> data, final LayoutInflater inflater, final Fragment fragment) {
        this.data = data;
        this.mInflater = inflater;
        this.fragment = fragment;
    }

    /**
     * Passes notify=false so a bulk change posts no SelectionEvent; a null list does nothing.
     */
    public void setAllSelected(final boolean checked) {
        if (data == null) {
            return;
        }
        for (int i = 0; i < data.size(); i++) {
            onSelected(i, checked, false);
        }
        notifyDataSetChanged();
    }

    public Set<String> getSelected() {
        // Starts with capacity 40. Friends sharing a uid end up as one entry, and a null list
        // gives an empty set.
        Set<String> selection = new HashSet<>(40);
        if (data == null) {
            return selection;
        }
        for (SelectableFriend friend : data) {
            if (friend.isSelected()) {
                selection.add(friend.getUid());
            }
        }
        return selection;
    }

    /**
     * The flag is set before the uid check, so an item with a null uid still changes state but
     * gets no list refresh and no event.
     */
    private void onSelected(final int position, final boolean checked, boolean notify) {
        data.get(position).setSelected(checked);
        final String uid = getUid(position);
        if (uid == null) {
            return;
        }
        notifyDataSetChanged();
        if (notify) {
            GlobalEventBus.get().post(new SelectionEvent(fragment));
        }
    }

    /**
     * Returns null for positions past the end of the list, and for a null list.
     */
    private String getUid(int position) {
        if (data != null && data.size() > position) {
            return data.get(position).getUid();
        }
        return null;
    }

    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public Object getItem(final int position) {
        return position < data.size() ? data.get(position) : null;
    }

    @Override
    public long getItemId(final int position) {
        // Ids are just positions, so they change whenever the list order changes.
        return position;
    }

    /**
     * Looks the child views up once per inflated row and keeps them in the tag; bg stays null in a
     * layout without a container.
     */
    protected View initView(final View convertView) {
        final ViewHolder tag = new ViewHolder();
        tag.name = (TextView) convertView.findViewById(R.id.txtName);
        tag.avatar = (ImageView) convertView.findViewById(R.id.imgPlayer);
        tag.check = (CheckBox) convertView.findViewById(R.id.check);
        tag.bg = convertView.findViewById(R.id.container);
        convertView.setTag(tag);
        return convertView;
    }

    protected void mapView(final Context context, final View convertView, final ViewHolder tag, final SelectableFriend item, final int position) {
        //set avatar
        if (item.getAvatar_uri() != null) {
            // A recycled row always gets either a new load or the default avatar, so it never
            // keeps the previous friend's picture.
            Picasso.with(context).load(Uri.parse(item.getAvatar_uri())).placeholder(R.drawable.avatar_opponent)
                    .into((ImageView) convertView.findViewById(R.id.imgPlayer));
        } else {
            tag.avatar.setImageResource(R.drawable.avatar_opponent);
        }

        if (item.getName() != null) {
            tag.name.setText(item.getName());
        } else {
            // Clears the name left over from a recycled row.
            tag.name.setText("");
        }

        //color rows
        if(tag.bg != null) {
            // Even positions get the light color and odd ones the dark, so rows 0, 1, 2 are light,
            // dark, light.
            tag.bg.setBackgroundColor(context.getResources().getColor(position % 2 == 0 ? R.color.invite_row_friend_light : R.color.invite_row_friend_dark));
        }

        if (tag.check != null) {
            tag.check.setTag(position);
            // The listener is detached before setChecked, so rebinding a recycled row does not
            // fire onSelected with the old row's state; it is reattached afterwards.
            tag.check.setOnCheckedChangeListener(null);
            tag.check.setChecked(item.isSelected());
            tag.check.setOnCheckedChangeListener(onCheckChanged);
        }

        // A tap on the row toggles the checkbox, which in turn fires onCheckChanged.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final CheckBox check = (CheckBox) v.findViewById(R.id.check);
                if (check != null) {
                    check.setChecked(!check.isChecked());
                }
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SelectableFriend item = (SelectableFriend) getItem(position);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_invite_friend, parent, false);
            convertView = initView(convertView);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();

        mapView(parent.getContext(), convertView, holder, item, position);

        return convertView;
    }

    class ViewHolder {
        TextView name;
        ImageView avatar;
        CheckBox check;
        View bg;
    }
}
