/*
 * Resolves the api in onAttach through the subclass's getApi and builds a plain list in
 * onCreateView; the adapter starts empty here. A tap starts a TransferDownloadFileTask for that
 * single entry, with this fragment as its listener. A failed download hides the progress and shows
 * the error. When the bar configuration runs, it first stores the action bar and then calls
 * checkLeftButton, so mActionBarView is set by the time a subclass's override runs.
 */
package com.belrazo.binder.ui.transfer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.widget.ActionBarView;

import java.util.Collections;

/**
 * Lists the files a TransferAPI offers; tapping one downloads it into the app's files folder
 * with a progress dialog. Subclasses pick the API (getApi, on attach) and the bar's left button.
 */
public abstract class TransferFileListFragment extends MXFragment
        implements SimpleBarConfigurationFactory, TransferDownloadFileTask.OnTransferDownloadFileListener {

    protected TransferAPI api;
    protected ActionBarView mActionBarView;
    protected ArrayAdapter<TransferFileEntry> adapter;

    /** Sets api for the activity the fragment is attached to. */
    protected abstract void getApi(Activity activity);

    /** Sets up the left button of mActionBarView; none by default. */
    protected void checkLeftButton() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Runs after super.onAttach. If getApi sets nothing, api stays null and taps on entries do
        // nothing.
        getApi(activity);
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        adapter = new ArrayAdapter<TransferFileEntry>(getContext(), android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((android.widget.TextView) view).setText(getItem(position).mFileName);
                return view;
            }
        };
        ListView listView = new ListView(getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                download(adapter.getItem(position));
            }
        });
        setContentView(listView);
    }

    private void download(TransferFileEntry entry) {
        if (api == null) {
            return;
        }
        showProgress();
        // Each tap downloads one entry, wrapped as a one-element list, into the app's private
        // files folder.
        new TransferDownloadFileTask(getContext(), api, getContext().getFilesDir().getAbsolutePath(),
                Collections.singletonList(entry), this, null).execute();
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBarView) {
                mActionBarView = actionBarView;
                checkLeftButton();
            }
        };
    }

    @Override
    public void onDownloadFileFailed(String error) {
        // Clears the progress that download showed before the error text appears.
        hideProgress();
        showError(error);
    }
}
