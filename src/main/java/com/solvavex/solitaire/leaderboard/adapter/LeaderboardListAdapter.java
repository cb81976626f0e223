/*
 * Feeds a leaderboard list view with a short set of rows picked from the server's player array:
 * the top three ranks, the current player, and a small quota of nearest neighbours above and
 * below. set picks those rows into playerList, and the setData overloads call it and then refresh
 * the view or swap two rows. getView binds each row through a cached ViewHolder. mapView chooses
 * each row's name, avatar, medal and colours, and shows Facebook names and pictures only when both
 * the row and the local user have Facebook data.
 */
package com.solvavex.solitaire.leaderboard.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solvavex.android.util.Utils;
import com.solvavex.build.Assert;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.leaderboard.model.LeaderboardPlayer;
import com.solvavex.solitaire.models.Player;
import com.solvavex.solitaire.models.User;
import com.solvavex.solitaire.tourney.avatar.handler.IAvatar;
import com.solvavex.solitaire.tourney.avatar.handler.UserAvatarHandler;
import com.solvavex.solitaire.ui.views.SwappableListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.zenvevik.android.utils.Logger;

public class LeaderboardListAdapter extends SwappableListView.SwappableListAdapter {

    /**
     * Rows shown by the list. set clears and refills this same object, including a list handed
     * over through setData(List).
     */
    List<LeaderboardPlayer> playerList;
    LeaderboardPlayer currentUser;
    /**
     * One handler reused for every row; mapView swaps its player's Facebook id before each load.
     */
    UserAvatarHandler avatarHandler;
    LayoutInflater layoutInflater;
    /**
     * Local user, consulted only to decide whether Facebook names and pictures may be shown.
     */
    User user;

    /**
     * Both positions must already hold rows; the swap changes playerList itself, so the new order
     * holds for later getView calls.
     */
    @Override
    public void swapItems(int position1, int position2) {
        Assert.True(getItem(position1) != null, "first item cannot be obtained ");
        Assert.True(getItem(position2) != null, "second item cannot be obtained ");
        Collections.swap(playerList, position1, position2);
        notifyDataSetChanged();
    }


    /**
     * Position of the first row whose isCurrent is true, or -1 for an empty list or no match;
     * getCount also covers a null playerList.
     */
    public int indexOfCurrent() {
        if (getCount() > 0) {
            int index = 0;
            for(LeaderboardPlayer p : playerList) {
                if(p.isCurrent()) {
                    return index;
                }
                index++;
            }
        }
        return -1;
    }

    public LeaderboardListAdapter(Context context) {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        avatarHandler = new UserAvatarHandler(new Player(), context, IAvatar.ProfileSize.small);
        user = new User(context);
    }

    /**
     * Keeps the caller's list as given, without the row picking that set does.
     */
    public void setData(List<LeaderboardPlayer> data) {
        playerList = data;
        notifyDataSetChanged();
    }
    /**
     * Rebuilds the rows, then swaps oldPos and newPos, which also refreshes the view; null data
     * leaves the rows untouched and skips the swap.
     */
    public void setData(ViewGroup mainView, LeaderboardPlayer[] data, int oldPos, int newPos) {
        if(set(mainView, data)) {
            swapItems(oldPos, newPos);
        }
    }

    public void setData(ViewGroup mainView, LeaderboardPlayer[] data) {
        if(set(mainView, data)) {
            notifyDataSetChanged();
        }
    }

    /**
     * Returns false only for null data, leaving the previous rows in place. With no current-rank
     * player the list ends up empty but true is still returned, so callers refresh. Row order is:
     * top-three ranks (with the current player slotted in at its own rank when it is among them),
     * then neighbours above, then the current player when ranked past 3, then neighbours below.
     */
    private boolean set(ViewGroup mainView, LeaderboardPlayer[] data) {
        if (data == null){
            Logger.d("setting empty data");
            return false;
        }

        if(playerList == null) {
            playerList = new ArrayList<>();
        } else {
            playerList.clear();
        }
        currentUser = null;
        // If several players are marked current, the last one is used.
        for (LeaderboardPlayer p : data) {
            if(p.getRankType() == LeaderboardPlayer.RankType.current) {
                currentUser = p;
            }
        }

        ArrayList<LeaderboardPlayer> neighborAbovePlayers = new ArrayList<>();
        ArrayList<LeaderboardPlayer> neighborBelowPlayers = new ArrayList<>();

        if (currentUser == null) {
             return true;
        }
        int neighborRemainingAbove = 0;
        int neighborRemainingBelow = 0;
        // Counts neighbours outside the top three on each side; the counts only steer the quotas
        // below.
        for (LeaderboardPlayer p : data) {
            if (p.getRank() > 3) {
                if (p.getRank() < currentUser.getRank()) {
                    neighborRemainingAbove++;
                } else if (p.getRank() > currentUser.getRank()) {
                    neighborRemainingBelow++;
                }
            }
        }

        // Moves the two-row neighbour budget to the side that has players. Example: none above and
        // three below gives a below quota of 2; one above and none below gives an above quota of
        // 2; otherwise each side gets one.
        if (neighborRemainingAbove < NEIGHBOR_PLAYER_RANGE) {
            neighborRemainingBelow = NEIGHBOR_PLAYER_RANGE*2 - neighborRemainingAbove;
        } else if (neighborRemainingBelow < NEIGHBOR_PLAYER_RANGE) {
            // not enough below, fill in the rest from above
            neighborRemainingAbove = NEIGHBOR_PLAYER_RANGE*2 - neighborRemainingBelow;
        }else {
            neighborRemainingAbove = NEIGHBOR_PLAYER_RANGE;
            neighborRemainingBelow = NEIGHBOR_PLAYER_RANGE;
        }

        // A current player in the top three has no neighbours above outside the top three, so the
        // extra row goes below.
        if(currentUser.getRank() <= 3) { // top 3 will have one special row
            neighborRemainingBelow++;
        }

        for (LeaderboardPlayer p : data) {
            // The cap counts only top-three rows and the current player added in this loop, since
            // neighbours wait in their buckets until after it.
            if (playerList.size() >= 6) break; // play safe
            // Inserting when the list holds rank-1 rows puts the current player at its own
            // position; for example, rank 2 goes in right after the rank-1 row.
            if (currentUser.getRank() <= 3 && playerList.size() == currentUser.getRank() - 1) playerList.add(currentUser);
            if (p.getRank() <= 3 && p.getRank() != currentUser.getRank()) {
                playerList.add(p);
            }else if (p.getRank() < currentUser.getRank()) {

                // Once the above bucket is full, its entry with the smallest rank is swapped for a
                // closer player, so the bucket ends with those nearest above. Example: current
                // rank 10 and quota 1, with ranks 7, 8 and 9 arriving in turn, leave only 9.
                if(neighborAbovePlayers.size() < neighborRemainingAbove) {
                    neighborAbovePlayers.add(p);
                } else if(neighborAbovePlayers.size() > 0) {
                    LeaderboardPlayer farthest = neighborAbovePlayers.get(0);
                    for(LeaderboardPlayer dp : neighborAbovePlayers) if(dp.getRank() < farthest.getRank()) farthest = dp;

                    if(farthest.getRank() < p.getRank()) {
                        neighborAbovePlayers.remove(farthest);
                        neighborAbovePlayers.add(p);
                    }
                }
            } else if (p.getRank() > currentUser.getRank()) {

                // Mirror of the above bucket: the entry with the largest rank gives way to a
                // closer one, so with quota 1 and ranks 11 then 12 the bucket keeps 11.
                if(neighborBelowPlayers.size() < neighborRemainingBelow) {
                    neighborBelowPlayers.add(p);
                } else if(neighborBelowPlayers.size() > 0) {
                    LeaderboardPlayer farthest = neighborBelowPlayers.get(0);
                    for(LeaderboardPlayer dp : neighborBelowPlayers) if(dp.getRank() > farthest.getRank()) farthest = dp;

                    if(farthest.getRank() > p.getRank()) {
                        neighborBelowPlayers.remove(farthest);
                        neighborBelowPlayers.add(p);
                    }
                }
            }
        }
        // Buckets are appended in their stored order, which stays ascending when data arrives
        // sorted by rank, because replacements go to the end.
        playerList.addAll(neighborAbovePlayers);
        if (currentUser.getRank() > 3) {
            playerList.add(currentUser);
        }
        playerList.addAll(neighborBelowPlayers);
        return true;
    }

    /**
     * Neighbour rows per side in the balanced case; the two sides share twice this value.
     */
    static final int NEIGHBOR_PLAYER_RANGE = 1;

    @Override
    public int getCount() {
        if (playerList != null)
            return playerList.size();
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Gives null for a missing list or an out-of-range position instead of throwing.
        if (playerList != null && position >= 0 && position < playerList.size()) {
            return playerList.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getView((LeaderboardPlayer) getItem(position), convertView, parent);
    }

    /**
     * New rows are inflated once and given a ViewHolder tag, and recycled rows reuse theirs, so
     * only mapView runs on every call.
     */
    private View getView(LeaderboardPlayer player, View v, ViewGroup parent) {
        if (v == null) {
            v = layoutInflater
                    .inflate(R.layout.row_leaderboard_api, parent, false);
            initView(v);
        }
        ViewHolder holder = (ViewHolder) v.getTag();
        mapView(parent.getContext(), v, holder, player);

        return v;
    }

    protected View initView(View v) {
        ViewHolder holder = new ViewHolder();
        holder.txtRank = (TextView) v.findViewById(R.id.txtRank);
        holder.txtName = (TextView) v.findViewById(R.id.txtName);
        holder.txtScore = (TextView) v.findViewById(R.id.txtScore);
        holder.imgPlayer = (ImageView) v.findViewById(R.id.imgPlayer);
        holder.imgMedal = (ImageView) v.findViewById(R.id.imgMedal);
        holder.barBG = v.findViewById(R.id.barBG);
        holder.viewBG = v.findViewById(R.id.item);
        v.setTag(holder);
        return v;
    }

    protected boolean isConnectedToFacebook() {
        return  user != null && user.isFacebookConnected();
    }

    /**
     * Returns true when the row was bound, and false when an exception inside the try was logged.
     */
    protected boolean mapView(Context context, View v, ViewHolder holder, LeaderboardPlayer player) {
        String name = player.getDisplayName();
        String profile = player.getFacebookId();
        int defaultResource;
        Long cid = 0L;
        // A Facebook id counts only when it is non-empty and not "0".
        boolean isFacebookAvatar = ! (TextUtils.isEmpty(profile) || "0".equals(profile));
        String defaultName;

        defaultResource = R.drawable.avatar_player;
        if(player.getUUID() != null) {
            // Absolute hash of the first three UUID characters (fewer for shorter UUIDs), used as
            // the numeric suffix of the default name.
            cid = Math.abs(Utils.hash(player.getUUID().substring(0,  Math.min(3, player.getUUID().length() )) ));
        }
        // The current player gets the anonymous label. Others get "player_name.N" with N taken
        // from cid and formatted with Locale.US, or the bare label when cid is 0.
        if (player.isCurrent()) {
            defaultName = context.getString(R.string.player_name_anonymous);
        }else if(cid != 0){
            defaultName = String.format(Locale.US, "%s.%d", context.getString(R.string.player_name), cid);
        } else {
            defaultName = context.getString(R.string.player_name);
        }

        // The Facebook name and picture are kept only when the row has a Facebook id and a display
        // name and the local user is connected to Facebook; otherwise the default name and avatar
        // are used.
        if ( !isFacebookAvatar || TextUtils.isEmpty(player.getDisplayName())) {
            //facebook info is missing, use default
            name = defaultName;
            profile = null;
        } else if (!isConnectedToFacebook()){
            //user not connected via fb?
             name = defaultName;
             profile = null;
        }

        try {

            if (profile != null) {
                avatarHandler.getPlayer().setFacebookId(profile);
                avatarHandler.load(holder.imgPlayer, null);
            } else {
                holder.imgPlayer.setImageResource(defaultResource);
            }

            // Checked after the defaults are chosen, so a row without a display name shows the
            // opponent label even over a default name.
            if(player.getDisplayName() == null) {
                name = context.getString(R.string.label_opponent);
            }
            int displayScore = player.getScore();
            if(displayScore < 0) displayScore = 0;
            String score = context.getString(R.string.ldb_tourney_wins, displayScore);
            holder.txtName.setText(name);
            holder.txtScore.setText(score);
            // Ranks 1 to 3 get gold, silver and bronze medals, and higher ranks hide the medal
            // while keeping its space; ranks of 0 or below only clear the rank text.
            if(player.getRank() > 0) {
                holder.txtRank.setText(String.valueOf(player.getRank()));
                holder.imgMedal.setVisibility(View.VISIBLE);
                switch ((int) player.getRank()) {
                    case 1:
                        holder.imgMedal.setImageResource(R.drawable.medal_gold);
                        break;
                    case 2:
                        holder.imgMedal.setImageResource(R.drawable.medal_silver);
                        break;
                    case 3:
                        holder.imgMedal.setImageResource(R.drawable.medal_bronze);
                        break;
                    default:
                        holder.imgMedal.setVisibility(View.INVISIBLE);

                }
            } else {
                holder.txtRank.setText(null);
            }

            if(player.getRankType() == LeaderboardPlayer.RankType.current) {
                holder.barBG.setBackgroundResource(R.drawable.leaderboard_player_bar_bg);
            } else {
                holder.barBG.setBackgroundResource(R.drawable.leaderboard_other_bar_bg);
            }

            // Alternates the background by position in playerList; indexOf searches the list on
            // each bind.
            if(playerList.indexOf(player) % 2 == 0) {
                holder.viewBG.setBackgroundColor(ContextCompat.getColor(context, R.color.list_item_bg2));
            } else {
                holder.viewBG.setBackgroundColor(ContextCompat.getColor(context, R.color.list_item_bg1));
            }
            return true;
        } catch (Exception e) {
            AnalyticsHelper.logCrashlyticsException(e);
        }
        return false;
    }

    /**
     * Views looked up once per inflated row and stored in its tag.
     */
    class ViewHolder {
        TextView txtName;
        ImageView imgPlayer;
        TextView txtScore;
        TextView txtRank;
        ImageView imgMedal;
        View barBG, viewBG;
    }
}
