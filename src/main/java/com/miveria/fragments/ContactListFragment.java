/*
 * Lists contacts through ContactItemAdapter in an EmptyRecyclerView that is given an empty-state
 * layout. Above the list it shows the local SecureCall number with a share button, and the toolbar
 * gets a search action that filters the adapter. onCreateView binds the fragment as a listener to
 * SCDbHelper and to SecureCallSettings, and onDestroyView unbinds both, so the two calls must stay
 * paired. Both callbacks post their work to the UI thread: data changes refresh the adapter, and
 * settings changes refresh the number text. Search text reaches the adapter on every keystroke and
 * again on submit.
 */
package com.miveria.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.miveria.AddContactActivity;
import com.miveria.R;
import com.miveria.SecureCallSettings;
import com.miveria.adapters.ContactItemAdapter;
import com.miveria.data.IPersistable;
import com.miveria.data.Repository;
import com.miveria.ui.EmptyRecyclerView;
import com.miveria.utilities.SCDbHelper;
import com.miveria.utilities.SharingHelper;
import com.miveria.utilities.Utils;

public class ContactListFragment extends Fragment implements Repository.DataChangeListener, SecureCallSettings.SettingsChangeListener {
    private ContactItemAdapter _dataAdapter;
    private EmptyRecyclerView _recyclerView;
    private TextView _numberTextView;
    private boolean _searchEnabled;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true); // Indicate fragment participates in action bar buttons.

        // Listen for changes in the persistent data and repopulate the list when needed.
        SCDbHelper.getInstance().bindListener(this);
        SecureCallSettings.getInstance().bindListener(this);

        Context context = this.getContext();

        // Inflate the layout and set it as the main layout of the fragment
        View rootView = inflater.inflate(R.layout.fragment_contactlist, container, false);
        _recyclerView = (EmptyRecyclerView) rootView.findViewById(R.id.contact_list_recycler_view);
        // The adapter is given this fragment's FragmentManager along with the context.
        _dataAdapter = new ContactItemAdapter(context, getFragmentManager());

        // Setup floating action button
        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AddContactActivity.class);
                // An empty number extra opens AddContactActivity for a new contact, while
                // ContactActionDialog's edit row passes the existing name, number and notes.
                intent.putExtra("number", "");
                startActivity(intent);
            }
        });

        setupRecyclerView(rootView, _recyclerView);

        _numberTextView = (TextView) rootView.findViewById(R.id.textViewMyNumber);
        String number = SecureCallSettings.getInstance().getLocalSecureCallNumber();
        // The null check lets a layout without this text view still inflate, and
        // onSecureCallSettingsChanged guards the same view in the same way.
        if (_numberTextView != null) {
            _numberTextView.setText(Utils.formatSecureCallNumber(number));
        }

        RelativeLayout sendMyNumberButton = (RelativeLayout) rootView.findViewById(R.id.share_number_layout);
        sendMyNumberButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SharingHelper.shareMyContact(getActivity());
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Mirrors the two binds in onCreateView; without these calls the singletons would keep
        // calling into this fragment after its views are gone.
        SCDbHelper.getInstance().unbindListener(this);
        SecureCallSettings.getInstance().unbindListener(this);
        super.onDestroyView();
    }

    private void setupRecyclerView(View rootView, EmptyRecyclerView recyclerView) {
        recyclerView.setEmptyView(rootView.findViewById(R.id.fragment_contactlist_empty_layout));
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        // getAdapter() returns _dataAdapter, so this must run after onCreateView has created the
        // adapter.
        recyclerView.setAdapter(getAdapter());
    }


    public ContactItemAdapter getAdapter() {
        return _dataAdapter;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.contacts_menu, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.search);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // The SearchView is the menu item's action view and takes its searchable info from the
        // hosting activity.
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            // match as type
            @Override
            public boolean onQueryTextChange(String newText) {
                _dataAdapter.setSearchText(newText);
                return true;
            }

            // match as submit
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true marks the submit as handled, so SearchView launches no search
                // intent and filtering stays inside the adapter.
                _dataAdapter.setSearchText(query);
                return true;
            }

        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case R.id.search:
                // Mark search as enabled
                _searchEnabled = true;
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public <T extends IPersistable> void onDataChange(Repository<T> repository) {
        // Trigger UI Update
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _dataAdapter.update();
            }
        });
    }

    @Override
    public void onSecureCallSettingsChanged() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The number is read again inside the runnable, so the latest value is shown even
                // if several changes arrive before it runs.
                SecureCallSettings settings = SecureCallSettings.getInstance();
                if (_numberTextView != null){
                    _numberTextView.setText(Utils.formatSecureCallNumber(settings.getLocalSecureCallNumber()));
                }
            }
        });
    }
}
