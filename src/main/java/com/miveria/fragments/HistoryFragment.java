/*
 * Shows call history entries through a HistoryItemAdapter inside an EmptyRecyclerView, which swaps
 * in an empty layout when there are no entries. The fragment registers with the SCDbHelper
 * singleton as a data change listener when its view is created and unregisters when the view is
 * destroyed, so those two calls must stay paired. A menu choice sets the adapter's filter, and
 * onPrepareOptionsMenu reads that filter back to tick the matching item. Database change callbacks
 * are posted to the UI thread, where they make the adapter reload.
 */
package com.miveria.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.miveria.R;
import com.miveria.adapters.HistoryItemAdapter;
import com.miveria.data.IPersistable;
import com.miveria.data.Repository;
import com.miveria.ui.CallHistoryFilter;
import com.miveria.ui.EmptyRecyclerView;
import com.miveria.utilities.SCDbHelper;

/**
 * Lists the call history, newest first, filtered from the menu, and refreshes whenever the
 * database reports a data change.
 */
public class HistoryFragment extends Fragment implements Repository.DataChangeListener {

    private EmptyRecyclerView _recyclerView;
    private HistoryItemAdapter _dataAdapter;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // Without this call, the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are never
        // invoked, so the filter menu would not appear.
        setHasOptionsMenu(true);

        // Registers for database changes; unbindListener in onDestroyView undoes it so a destroyed
        // view is not refreshed.
        SCDbHelper.getInstance().bindListener(this);
        View rootView = inflater.inflate(R.layout.fragment_history, container, false);

        _recyclerView = (EmptyRecyclerView) rootView.findViewById(R.id.fragment_history_recycler_view);

        // The adapter must exist before setupRecyclerView runs, because that method attaches
        // whatever getAdapter returns.
        _dataAdapter = new HistoryItemAdapter(getActivity(), getFragmentManager());

        setupRecyclerView(rootView, _recyclerView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Unbinds before the superclass tears the view down, matching the bind in onCreateView.
        SCDbHelper.getInstance().unbindListener(this);
        super.onDestroyView();
    }

    private void setupRecyclerView(View rootView, EmptyRecyclerView recyclerView) {
        // No adapter is attached yet at this point, so EmptyRecyclerView shows this layout at
        // once; setAdapter then rechecks it against the adapter's item count.
        recyclerView.setEmptyView(rootView.findViewById(R.id.fragment_history_empty_layout));
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(getAdapter());
    }

    public HistoryItemAdapter getAdapter() {
        return _dataAdapter;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.history_menu, menu);
    }

    /**
     * Ticks the menu item of the filter in use.
     */
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        int itemId;
        // Any filter value other than missed, outgoing or incoming, including NONE, ticks the All
        // item.
        switch (_dataAdapter.getCurrentFilter()) {
            case CallHistoryFilter.MISSED:
                itemId = R.id.history_filter_missed;
                break;
            case CallHistoryFilter.OUTGOING:
                itemId = R.id.history_filter_outgoing;
                break;
            case CallHistoryFilter.INCOMING:
                itemId = R.id.history_filter_incoming;
                break;
            default:
                itemId = R.id.history_filter_all;
                break;
        }

        MenuItem item = menu.findItem(itemId);
        // findItem returns null when the inflated menu has no item with that id, so the check
        // avoids a null dereference.
        if (item != null) {
            item.setChecked(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.history_filter_all:
                _dataAdapter.setCurrentFilter(CallHistoryFilter.NONE);
                break;
            case R.id.history_filter_missed:
                _dataAdapter.setCurrentFilter(CallHistoryFilter.MISSED);
                break;
            case R.id.history_filter_outgoing:
                _dataAdapter.setCurrentFilter(CallHistoryFilter.OUTGOING);
                break;
            case R.id.history_filter_incoming:
                _dataAdapter.setCurrentFilter(CallHistoryFilter.INCOMING);
                break;
            default:
                // Items outside the filter group, such as the Up button, are left to the
                // superclass.
                return super.onOptionsItemSelected(item);
        }

        // Ticks the chosen item at once; onPrepareOptionsMenu repeats this from the adapter's
        // filter the next time the menu is shown.
        item.setChecked(true);
        return true;
    }

    @Override
    public <T extends IPersistable> void onDataChange(Repository<T> repository) {
        // The callback may arrive off the main thread, so the adapter update is posted to the UI
        // thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _dataAdapter.update();
            }
        });
    }
}
