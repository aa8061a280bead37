/*
 * Lists favorites in a vertical list whose adapter refreshes whenever the shared data helper
 * reports a repository change. The fragment registers itself with that helper when its view is
 * created and unregisters when the view is destroyed, so change callbacks arrive only while the
 * list exists. An empty layout is shown in place of the list when it has no items.
 */
package com.miveria.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miveria.R;
import com.miveria.adapters.FavoriteItemAdapter;
import com.miveria.data.IPersistable;
import com.miveria.data.Repository;
import com.miveria.ui.EmptyRecyclerView;
import com.miveria.utilities.SCDbHelper;

public class FavoritesFragment extends Fragment implements Repository.DataChangeListener {

    private EmptyRecyclerView _recyclerView;
    private FavoriteItemAdapter _dataAdapter;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // Paired with unbindListener in onDestroyView. The two must stay balanced so changes stop
        // reaching this fragment once its view is gone.
        SCDbHelper.getInstance().bindListener(this);
        View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);

        _recyclerView = (EmptyRecyclerView) rootView.findViewById(R.id.fragment_favorites_recycler_view);

        // Created before setupRecyclerView, which reads it through getAdapter.
        _dataAdapter = new FavoriteItemAdapter(getActivity(), getFragmentManager());

        setupRecyclerView(rootView, _recyclerView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        SCDbHelper.getInstance().unbindListener(this);
        super.onDestroyView();
    }

    private void setupRecyclerView(View rootView, EmptyRecyclerView recyclerView) {
        recyclerView.setEmptyView(rootView.findViewById(R.id.fragment_favorites_empty_layout));
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(getAdapter());
    }

    public FavoriteItemAdapter getAdapter() {
        return _dataAdapter;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.favorites_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public <T extends IPersistable> void onDataChange(Repository<T> repository) {
        // The adapter update is posted to the UI thread, because the change callback need not
        // arrive on it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _dataAdapter.update();
            }
        });
    }
}
