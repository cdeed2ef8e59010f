/*
 * Each text change cancels the previous contact query and starts a new one for the current text.
 * ContactsManager2 is queried on the io scheduler, and the results arrive on the main thread at
 * the ContactsAdapter, which is the subscriber. searchDisposable holds the latest query, and
 * onDestroy ends it.
 */
package com.evrizo.mobile.android.ui.voip;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrizo.mobile.android.R;

import app.contacts.ContactsManager2;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import voip.ContactsAdapter;

/**
 * Contact search opened from the call screen: the contacts matching the typed text are listed
 * below the search field.
 */
public class VoipContactSearchActivity extends AppCompatActivity {

    /**
     * Set in doOnSubscribe, before any result arrives, so the next keystroke or onDestroy can
     * cancel the query that is still running.
     */
    private Disposable searchDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voip_search);
        final ContactsAdapter adapter = new ContactsAdapter(this);
        RecyclerView list = findViewById(R.id.contact_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        EditText search = findViewById(R.id.search_text);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Disposing first stops results for older text from replacing the list for newer
                // text.
                if (searchDisposable != null) {
                    searchDisposable.dispose();
                }
                // An empty field still runs a query, with the empty string.
                ContactsManager2.getInstance(VoipContactSearchActivity.this).getContacts(s.toString(), false)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(new Consumer<Disposable>() {
                            @Override
                            public void accept(Disposable d) {
                                searchDisposable = d;
                            }
                        })
                        .subscribe(adapter);
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (searchDisposable != null) {
            searchDisposable.dispose();
        }
        super.onDestroy();
    }
}
