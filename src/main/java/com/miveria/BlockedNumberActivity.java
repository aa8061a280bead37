/*
 * Lists blocked numbers and lets the user pick some to unblock. Adapters register through a static
 * handler list that outlives any one screen. Choosing select sets SELECTION mode, tells every
 * registered handler, and redraws the menu; choosing unblock asks every handler to remove its
 * ticked numbers. The adapter later calls deactivateSelectionMode to return the toolbar to
 * DEFAULT.
 */
package com.miveria;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.miveria.adapters.BlockedNumbersItemAdapter;
import com.miveria.ui.EmptyRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the blocked numbers. The select item switches the list's handlers into selection mode,
 * where the unblock item asks them to remove the ticked numbers.
 */
public class BlockedNumberActivity extends AppCompatActivity {

    public enum BlockedNumberActivityMode {
        DEFAULT,
        SELECTION
    }

    /**
     * Implemented by the list adapter, which registers itself while its rows are on screen.
     */
    public interface IBlockedNumberActivity {
        void updateMode(BlockedNumberActivityMode mode);
        void removeSelected();
    }

    /**
     * Static, so handlers stay attached across screen instances until they detach themselves.
     */
    private static final List<IBlockedNumberActivity> _handlers = new ArrayList<>();

    /**
     * Decides which toolbar item onPrepareOptionsMenu shows.
     */
    private BlockedNumberActivityMode _mode = BlockedNumberActivityMode.DEFAULT;

    /**
     * A handler already attached is not added twice.
     */
    public static void attachBlockedNumberActivityHandler(IBlockedNumberActivity handler) {
        // Without this check a handler attached twice would get each mode change and removal
        // twice.
        if (!_handlers.contains(handler)) {
            _handlers.add(handler);
        }
    }

    /**
     * Removing a handler that is not attached leaves the list unchanged.
     */
    public static void detachBlockedActivityHandler(IBlockedNumberActivity handler) {
        _handlers.remove(handler);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_number);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        EmptyRecyclerView recyclerView = (EmptyRecyclerView) findViewById(R.id.blocked_numbers_recycler_view);
        recyclerView.setEmptyView(findViewById(R.id.blocked_numbers_empty_layout));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter takes this activity, which lets it call deactivateSelectionMode when a
        // removal is answered.
        recyclerView.setAdapter(new BlockedNumbersItemAdapter(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.blocked_numbers_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * DEFAULT mode offers select, selection mode offers unblock.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Exactly one of the two items is visible at a time.
        boolean isSelection = _mode == BlockedNumberActivityMode.SELECTION;
        menu.findItem(R.id.action_select).setVisible(!isSelection);
        menu.findItem(R.id.action_unblock).setVisible(isSelection);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_select) {
            _mode = BlockedNumberActivityMode.SELECTION;
            // Every attached handler gets the same mode, so all lists switch together.
            for (IBlockedNumberActivity handler : _handlers) {
                handler.updateMode(_mode);
            }
            // Redraws the menu so onPrepareOptionsMenu swaps select for unblock.
            supportInvalidateOptionsMenu();
            return true;
        }

        if (item.getItemId() == R.id.action_unblock) {
            // The mode is not reset here; that waits for deactivateSelectionMode once the adapter
            // has its answer.
            for (IBlockedNumberActivity handler : _handlers) {
                handler.removeSelected();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the adapter once a removal is answered; the adapter resets its own mode.
     */
    public void deactivateSelectionMode() {
        // Only the toolbar state is reset; handlers are not told, since the adapter resets its own
        // mode.
        _mode = BlockedNumberActivityMode.DEFAULT;
        supportInvalidateOptionsMenu();
    }
}
