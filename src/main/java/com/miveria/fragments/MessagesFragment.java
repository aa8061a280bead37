/*
 * Shows stored messages in a vertical list and offers a button that opens AddContactActivity with
 * an empty number. It registers with the shared data helper while its view exists. On every
 * reported repository change it refreshes the adapter on the UI thread. An empty layout stands in
 * for the list when there are no items.
 */
package com.miveria.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miveria.AddContactActivity;
import com.miveria.R;
import com.miveria.adapters.MessageItemAdapter;
import com.miveria.data.IPersistable;
import com.miveria.data.Repository;
import com.miveria.ui.EmptyRecyclerView;
import com.miveria.utilities.SCDbHelper;

public class MessagesFragment extends Fragment implements Repository.DataChangeListener {

    /**
     * Adapter holding our message items.
     */
    private MessageItemAdapter _dataAdapter;

    /**
     * Recycler view of our messages
     */
    private EmptyRecyclerView _recyclerView;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // Must be matched by unbindListener in onDestroyView, or changes would keep reaching this
        // fragment after its view is gone.
        SCDbHelper.getInstance().bindListener(this);

        Context context = getContext();

        View rootView = inflater.inflate(R.layout.fragment_messages, container, false);

        _recyclerView = (EmptyRecyclerView) rootView.findViewById(R.id.messages_recycler_view);

        // The adapter must exist before setupRecyclerView, which attaches it through getAdapter.
        _dataAdapter = new MessageItemAdapter(context, getFragmentManager());

        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AddContactActivity.class);
                // An empty number is passed here, whereas the dialpad and history screens pass the
                // number at hand.
                intent.putExtra("number", "");
                startActivity(intent);
            }
        });

        setupRecyclerView(rootView, _recyclerView);

        return rootView;
    }

    @Override
    public void onDestroyView() {

        SCDbHelper.getInstance().unbindListener(this);
        super.onDestroyView();
    }

    private void setupRecyclerView(View rootView, EmptyRecyclerView recyclerView) {
        recyclerView.setEmptyView(rootView.findViewById(R.id.fragment_messages_empty_layout));
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(getAdapter());
    }

    public MessageItemAdapter getAdapter() {
        return _dataAdapter;
    }

    @Override
    public <T extends IPersistable> void onDataChange(Repository<T> repository) {
        // Posted to the UI thread because the change callback need not arrive on it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _dataAdapter.update();
            }
        });
    }
}
