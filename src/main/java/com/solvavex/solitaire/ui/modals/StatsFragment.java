/*
 * Shows the player's game and tournament statistics as a list, loaded from the statistics API and,
 * when the local-stats feature is on, topped up with results recorded on the device.
 * onActivityCreated attaches an empty adapter and starts the load; while it runs, a loading
 * message replaces the list. The API callback either shows an error message or builds one row per
 * StatsApiHelper.StatsKey, inserts a separator row and hands the list to the adapter. The adapter
 * renders statistic rows with alternating backgrounds and separator rows with their own layout.
 */
package com.solvavex.solitaire.ui.modals;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solvavex.async.IOnFinish;
import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.social.parse.Constants;
import com.solvavex.solitaire.statistics.StatsApiHelper;
import com.solvavex.solitaire.tourney.stats.GameResults;
import com.solvavex.solitaire.tourney.stats.GamesDbHelper;
import com.solvavex.solitaire.ui.anim.AnimationUtils;
import com.solvavex.solitaire.ui.anim.BaseAnimator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.zenvevik.android.utils.Logger;

public class StatsFragment extends AnalyticsFragment implements Constants{



    LinearLayout mMessageContainer;
    ListView mListView;
    StatsAdapter mAdapter;



    @Override
    protected int getLayoutId() {
        return R.layout.fragment_statistics;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);


        mMessageContainer = findViewById(R.id.messageContainer, LinearLayout.class);

        mListView = findViewById(R.id.listView, ListView.class);

        mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Both views are inflated from the same header layout; one goes above the rows and one
        // below them.
        View itemHeader =  getNavManager().getLayoutInflater().inflate(R.layout.item_statistics_header, mListView, false);
        View itemFooter = getNavManager().getLayoutInflater().inflate(R.layout.item_statistics_header, mListView, false);
        mListView.addFooterView(itemHeader);
        mListView.addHeaderView(itemFooter);

        final View btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }


    /**
     * The message container and the list are mutually exclusive: exactly one of them is visible.
     */
    protected void showMessage(boolean visible){
        mMessageContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        mListView.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Sets the message text and shows it in place of the list; the loading image is animated only
     * when isLoading is true and is otherwise made invisible, keeping its space.
     */
    protected void showMessage(int resId, boolean isLoading){
        TextView mTxtMessage = (TextView) mMessageContainer.findViewById(R.id.txtMessage);
        mTxtMessage.setText(resId);
        showMessage(true);
        if (isLoading){
            mMessageContainer.findViewById(R.id.imgLoading).setVisibility(View.VISIBLE);
            AnimationUtils.startAnimationDrawable(mMessageContainer.findViewById(R.id.imgLoading));
        } else {
            mMessageContainer.findViewById(R.id.imgLoading).setVisibility(View.INVISIBLE);
        }
    }

    protected void hideMessage(){
        showMessage(false);
    }


    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // The adapter starts with a null list, so getCount is 0 until data arrives; setData relies
        // on that to detect the first fill.
        mAdapter = new StatsAdapter(null, getNavManager().getLayoutInflater());
        mListView.setAdapter(mAdapter);
        doLoadStatistics();
    }


    @Override
    public String getScreenName() {
        return "Statistics";
    }


    /**
     * Local results are read right away, and only when the feature is on; old records are cleaned
     * first, and the results are filtered by the current session id. The final local is captured
     * by the callback.
     */
    protected void doLoadStatistics(){
        showMessage(R.string.com_facebook_loading, true);
        GamesDbHelper dbHelper = null;
        final GameResults gameResults;
        if (Config.enabled(FeatureDef.FT_STATISTICS_LOCAL_STATS)){
            dbHelper = new GamesDbHelper(getNavManager());
            dbHelper.cleanOldRecords();
            gameResults = dbHelper.getGameResults(getNavManager().getUser_2().getSessionId());
        } else {
            gameResults = null;
        }
        StatsApiHelper.make(getNavManager(), new IOnFinish<Map<String, Integer>>() {
            @Override
            public void onFinish(Map<String, Integer> result) {
                // An empty map from the API is treated as stats being unavailable.
                if (result.isEmpty()){
                    showError();
                } else {
                    setData(result, gameResults);
                }
            }
        });
    }

    private void showError() {
        // The callback can arrive after the fragment has left its activity, in which case the
        // message is skipped.
        if (getActivity() == null || !isAdded()){
            return;
        }
        showMessage(R.string.stats_not_available, false);

    }

    private void setData(Map<String, Integer> result, GameResults gameResults) {
        if (result == null){
            showError();
        } else {
            if (result.size() == 0){
                showError();

            } else {

                List<StatisticObject> list = new ArrayList<>();
                StatsApiHelper.StatsKey[] keys = StatsApiHelper.StatsKey.values();
                // Builds one row per key in enum order; a key missing from the result, or a value
                // that fails to read, leaves the count at 0.
                for (StatsApiHelper.StatsKey key:keys){
                    int count = 0;
                    try {
                        if (result.containsKey(key.name())){
                            count = result.get(key.name());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    StatisticObject object = new StatisticObject(key.getResId(), count);
                    if (Config.enabled(FeatureDef.FT_STATISTICS_LOCAL_STATS) && gameResults != null){
                        // add locally recorded results on top of the server values
                        switch (key){

                            // For example, a server games_played of 10 with 3 local games gives a
                            // row score of 13. All tourneys_won variants add the same local
                            // round-3 wins, and all tourneys_played variants add the same local
                            // tourney count.
                            case games_played:
                                object.setScore(gameResults.getPlayedTotal() + count);
                                Logger.d("API Get Stats Request Games played: "+count+" + "+gameResults.getPlayedTotal());
                                break;
                            case games_won:
                                object.setScore(gameResults.wonTotal() + count);
                                Logger.d("API Get Stats Request Games won: "+count+" + "+gameResults.wonTotal());
                                break;
                            case games_won_4k:
                                object.setScore(gameResults.won4kTotal() + count);
                                Logger.d("API Get Stats Request Games won 4k: "+count+" + "+gameResults.won4kTotal());
                                break;
                            case tourneys_won:
                            case tourneys_won_month_0:
                            case tourneys_won_week_0:
                                object.setScore(gameResults.wonRound3() + count);
                                Logger.d("API Get Stats Request tourneys won: "+count+" + "+gameResults.wonRound3());
                                break;
                            case tourneys_played:
                            case tourneys_played_month_0:
                            case tourneys_played_week_0:
                                object.setScore(gameResults.getTourneysPlayed() + count);
                                Logger.d("API Get Stats Request tourneys played: "+count+" + "+gameResults.getTourneysPlayed());
                                break;
                            default://no local stat

                                break;
                        }
                    }

                    list.add(object);
                }
                Logger.d("API Get Stats Request =========================");
                if (list.size() > 0){
                    // Inserts the separator so it follows the first four statistic rows.
                    list.add(4, new StatisticObject());
                }
                // The list fades in only on the first fill; later refreshes swap the data without
                // animating.
                boolean isFirstSet = mAdapter.getCount() == 0;
                mAdapter.setList(list);
                if (isFirstSet){
                    animateList();
                }
                showMessage(false);
            }
        }
    }

    private void animateList() {
        BaseAnimator.get().fadeInView(mListView, 240, null);
    }

    class StatsAdapter extends BaseAdapter {

        List<StatisticObject> mList;
        LayoutInflater mInflater;

        StatsAdapter(List<StatisticObject> list, LayoutInflater inflater){
            mList = list;
            mInflater = inflater;
        }

        /**
         * Replaces the list reference and triggers a redraw.
         */
        public void setList(List<StatisticObject> list){
            mList = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mList != null ? mList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            StatisticObject current = (StatisticObject)getItem(position);
            int resId = R.layout.item_statistics;
            if (current.isSepparator()){
                resId = R.layout.item_statistics_sepparator;
            }

            View view = mInflater.inflate(resId, parent, false);
            if (!current.isSepparator()) {
                TextView title = (TextView) view.findViewById(R.id.txtTitle);
                TextView total = (TextView) view.findViewById(R.id.txtTotal);

                title.setText(getString(current.getDescriptionResId()));
                total.setText(String.valueOf(current.getScore()));

                View container = view.findViewById(R.id.itemContainer);
                if (container != null) {
                    // Row colour alternates by adapter position, which counts the separator row as
                    // well.
                    container.setBackgroundColor(ContextCompat.getColor(getContext(), position % 2 == 0 ? R.color.list_item_bg2 : R.color.list_item_bg1));
                }
            }

            return view;
        }
    }


    /**
     * A list row: either a statistic with a string resource id and score, or a separator with no
     * text.
     */
    class StatisticObject{
        boolean sepparator;
        int descriptionResId;
        int score;


        StatisticObject(int descriptionResId, int score){
            this.descriptionResId = descriptionResId;
            this.score = score;
            this.sepparator = false;
        }

        /**
         * Separator constructor; the resource id and score keep their default of 0 and are not
         * displayed.
         */
        StatisticObject(){
            this.sepparator = true;
        }

        public boolean isSepparator() {
            return sepparator;
        }

        public void setSepparator(boolean sepparator) {
            this.sepparator = sepparator;
        }

        public int getDescriptionResId() {
            return descriptionResId;
        }

        public void setDescriptionResId(int descriptionResId) {
            this.descriptionResId = descriptionResId;
        }

        public int getScore() {
            return score;
        }

        public void setScore(int score) {
            this.score = score;
        }
    }
}
