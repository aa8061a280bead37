/*
 * Holds one process-wide helper, built lazily by getInstance. It owns a single data source and
 * four repositories that share it. The helper registers itself as each repository's listener, so
 * bound listeners need one bindListener call here rather than one per repository.
 */
package com.miveria.utilities;

import com.miveria.BaseApplication;
import com.miveria.common.EventSource;
import com.miveria.data.DataSource;
import com.miveria.data.IPersistable;
import com.miveria.data.Repository;

/**
 * Process-wide access to the app database: one data source on the application context and one
 * repository per table. Every repository change is forwarded to the bound listeners.
 */
public class SCDbHelper implements Repository.DataChangeListener {
    /**
     * Volatile, so a thread that sees a non-null value without taking the lock also sees a fully
     * constructed helper.
     */
    private static volatile SCDbHelper _instance = null;

    private final EventSource<Repository.DataChangeListener> _listeners = new EventSource<>();
    private final DataSource _dataSource;
    private final ContactRepository _contacts;
    private final CallHistoryRepository _callHistories;
    private final BlockedNumberRepository _blockedNumbers;
    private final MessageRepository _messages;

    private SCDbHelper() {
        // Built on the application context, so the data source is not tied to any activity that
        // first asked for the helper.
        _dataSource = new DataSource(BaseApplication.getContext());
        _contacts = new ContactRepository(_dataSource, this);
        _callHistories = new CallHistoryRepository(_dataSource, this);
        _blockedNumbers = new BlockedNumberRepository(_dataSource, this);
        _messages = new MessageRepository(_dataSource, this);
    }

    public static SCDbHelper getInstance() {
        // Checked twice. The unlocked check keeps later calls cheap. The locked check stops two
        // threads that both saw null from each building a helper.
        if (_instance == null) {
            synchronized (SCDbHelper.class) {
                if (_instance == null) {
                    _instance = new SCDbHelper();
                }
            }
        }

        return _instance;
    }

    public ContactRepository getContacts() {
        return _contacts;
    }

    public CallHistoryRepository getCallHistories() {
        return _callHistories;
    }

    public BlockedNumberRepository getBlockedNumbers() {
        return _blockedNumbers;
    }

    public MessageRepository getMessages() {
        return _messages;
    }

    public void bindListener(Repository.DataChangeListener listener) {
        _listeners.Bind(listener);
    }

    public void unbindListener(Repository.DataChangeListener listener) {
        _listeners.Unbind(listener);
    }

    @Override
    public <T extends IPersistable> void onDataChange(Repository<T> repository) {
        // Each listener gets the repository that changed. It can compare it with getContacts(),
        // getMessages() and the others to tell which table changed.
        for (Repository.DataChangeListener listener : _listeners.GetListeners()) {
            listener.onDataChange(repository);
        }
    }
}
