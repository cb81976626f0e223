/*
 * One page of a selectable friend list, backed by a FriendsAdapter or its dual-column variant,
 * which also holds the selection. It talks over GlobalEventBus: it registers in onActivityCreated
 * and unregisters in onDestroy. It takes select-all changes from InviteFriendsFragment senders,
 * and posts VisibilityChangedEvent when shown or hidden and SelectionEvent after every selectAll.
 * setData may come before or after onViewCreated; each initAdapter call builds a new adapter and
 * attaches it once the list view exists.
 */
package com.solvavex.solitaire.ui.modals;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.events.SelectionEvent;
import com.solvavex.solitaire.events.VisibilityChangedEvent;
import com.solvavex.solitaire.ui.BaseFragment;
import com.solvavex.solitaire.ui.adapter.FriendsAdapter;
import com.solvavex.solitaire.ui.adapter.FriendsAdapterDualColumn;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.Set;

public class FriendListFragment extends BaseFragment {

	FriendsAdapter mAdapter;
	ListView mListView;
	LayoutInflater li;
	List data;

    private int position;
    /**
     * Defaults to one column until setData says otherwise.
     */
    private boolean singleColumn=true;

    private boolean mSelectAllEnabled=true;
    public boolean isSelectAllEnabled(){
    	return mSelectAllEnabled;
    }
    public void setSelectAll(boolean selectAll){
    	mSelectAllEnabled=selectAll;
    	// Stores the flag and applies it at once, so the current page is selected or cleared
    	// immediately.
    	selectAll(selectAll);
    }

    public FriendListFragment(){
    }


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        GlobalEventBus.get().register(this);
    }
    @Subscribe
	public void onSelectionModeChanged(SelectionEvent event){
		// Only SelectionEvents whose sender is an InviteFriendsFragment change the select-all
		// flag.
		if(event.sender instanceof InviteFriendsFragment){

			setSelectAll(event.isEnabled());
		}
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
			// Unregister failures are logged through AnalyticsHelper instead of propagating out of
			// onDestroy.
			GlobalEventBus.get().unregister(this);
		}
		catch(Exception e){
        	AnalyticsHelper.logCrashlyticsException(e);
		}
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_invite_list, container, false);

		return view;
	}
	@Override
	public void setMenuVisibility(boolean menuVisible) {
	 super.setMenuVisibility(menuVisible);
	 //notify the parent
		GlobalEventBus.get().post(new VisibilityChangedEvent(this,menuVisible));
	 // A hidden page always clears its selection. A shown page reselects everything only while
	 // select-all is enabled.
	 if(!menuVisible){
		 selectAll(false);
	 }
	 else if(isSelectAllEnabled()){
		 selectAll(true);
	 }

	}
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListView=(ListView)view.findViewById(R.id.list);

        // Uses whatever data and inflater setData stored. Before setData runs, both fields are
        // still null here.
        initAdapter(isSingleColumn());

    }

	public void setData(List data,LayoutInflater li,boolean singleColumn){
		this.data=data;
		this.li=li;
        setSingleColumn(singleColumn);
		initAdapter(singleColumn);

	}


	public Set<String> getSelectedUids() {
		// Needs an adapter, so it only works after setData or onViewCreated has run initAdapter.
		return mAdapter.getSelected();
	}

	private void initAdapter(boolean singleColumn) {

        if (singleColumn) {
            // A new adapter replaces the old one and the selection it held.
            mAdapter = new FriendsAdapter(data, li, this);
        } else {
            mAdapter = new FriendsAdapterDualColumn(data, li, this);
        }
        // Before onViewCreated the list view is null. The adapter built then is replaced when
        // onViewCreated calls initAdapter again.
        if(mListView!=null) {
            mListView.setAdapter(mAdapter);
        }
    }

    public void setPosition(int position){
        this.position=position;
    }
    public int getPosition(){return position;}


	public void selectAll(boolean b) {
		if(mAdapter!=null)
		mAdapter.setAllSelected(b);
        // The event is posted even when there is no adapter yet.
        GlobalEventBus.get().post(new SelectionEvent(this));

	}

    public void setSingleColumn(boolean singleColumn) {
        this.singleColumn = singleColumn;
    }

    public boolean isSingleColumn(){
        return singleColumn;
    }

}
