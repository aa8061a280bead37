/*
 * Keeps an optional empty view in step with the adapter. setAdapter moves a single observer from
 * the old adapter to the new one, and each change notification the observer receives recomputes
 * the empty view's visibility.
 */
package com.miveria.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A RecyclerView that shows its empty view while the adapter has no items.
 */
public class EmptyRecyclerView extends RecyclerView {
    private View _emptyView;

    /**
     * Only whole-data changes, inserts and removals are watched; item changes and moves leave the
     * count as it was, so they cannot change emptiness.
     */
    private final AdapterDataObserver _observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEmptyView(View emptyView) {
        _emptyView = emptyView;
        updateEmptyView();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter oldAdapter = getAdapter();

        // Unregistering first stops the replaced adapter from driving this view's empty state.
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(_observer);
        }

        super.setAdapter(adapter);

        if (adapter != null) {
            adapter.registerAdapterDataObserver(_observer);
        }

        updateEmptyView();
    }

    private void updateEmptyView() {
        if (_emptyView != null) {
            // A missing adapter counts as empty, so the empty view stays visible until an adapter
            // with items is attached.
            boolean isEmpty = getAdapter() == null || getAdapter().getItemCount() == 0;
            _emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }
    }
}
