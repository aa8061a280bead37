/*
 * Wraps a list of Subscription objects that Gson writes as the JSON array "Transactions"; the list
 * reference is stored and returned as is, so edits made through getTransactions change this
 * object.
 */
package com.miveria.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Transaction {

    @SerializedName("Transactions")
    private ArrayList<Subscription> _transactions;

    public ArrayList<Subscription> getTransactions() {
        return _transactions;
    }

    public void setTransactions(ArrayList<Subscription> _transactions) {
        this._transactions = _transactions;
    }

    public Transaction(ArrayList<Subscription> _transactions) {
        this._transactions = _transactions;
    }
}
