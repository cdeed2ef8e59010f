/*
 * Shows call recordings from a CallRecordingRepository in a RecyclerView and offers a dashboard
 * item in the options menu. onCreateView builds the view, the repository and the adapter. onResume
 * subscribes to loadRecordings and onPause disposes that subscription, while the adapter reports
 * finished actions back through onActionCompleted, which fetches the list again. Every result
 * passes through showRecordings, which toggles the empty view and adds a header entry before
 * handing the list to the adapter. The dashboard opens either a direct URL from settings or, when
 * the links feature is on, a link requested from ExternalLinksManager and delivered to the
 * main-thread handler.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.event.viewmodel.CallRecordingRepository;
import app.recording.RecordingActionListener;
import app.recording.RecordingsAdapter;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.rx.services.calls.model.CallRecordingDTO;
import com.evrizo.mobile.android.rx.services.externallinks.model.ExternalLink;
import com.evrizo.mobile.android.rx.services.externallinks.model.ExternalLinksIds;

import java.lang.ref.WeakReference;
import java.util.List;

import links.ExternalLinksManager;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

public class CallRecordingsFragment extends BaseFragment implements RecordingActionListener {

    /**
     * Replaced with a fresh set on each resume and cleared on pause; onActionCompleted adds to
     * whichever set is current.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    private RecyclerView      recyclerView;
    private RecordingsAdapter adapter;

    private View rootView;
    private TextView emptyView;

    private CallRecordingRepository dataSource;

    /**
     * Runs from onResume after onPause has cleared the previous set, so replacing the field drops
     * only subscriptions that are already disposed. Results are observed on the main thread
     * because showRecordings touches views.
     */
    private void loadCallRecordings() {
        disposables = new CompositeDisposable();
        disposables.add(dataSource.loadRecordings().observeOn(AndroidSchedulers.mainThread()).subscribe(recordings -> showRecordings(recordings), Throwable::printStackTrace));

        // With the links feature on, the shared ExternalLinksManager holder's handler is set to
        // null here, which replaces the registration made in onCreateView.
        if (AppSettings.getInstance()
                .getBoolean(AppSettings.SettingKey.FeatureLinksAPI,
                        false)) {

            ExternalLinksManager.holder.setHandler(null);
        }
    }

    private void openUrl(String url) {
        Uri siteUri = Uri.parse(url);
        if (siteUri != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW,     siteUri);
            startActivity(intent);
        }
    }

    /**
     * Changes the passed list in place. For a non-empty list, an entry whose id is "header" is put
     * at index 0 unless the list already contains an equal entry, so three recordings reach the
     * adapter as four items. An empty list stays empty and only reveals the empty view.
     */
    private void showRecordings(List<CallRecordingDTO> recordings) {

        if (recordings.size() > 0) {
            CallRecordingDTO record = recordings.get(0);
            emptyView.setVisibility(View.GONE);
            CallRecordingDTO headerDTO = new CallRecordingDTO();
            headerDTO.setId("header");

            if (!recordings.contains(headerDTO))
                recordings.add(0, headerDTO);
        } else {

            emptyView.setVisibility(View.VISIBLE);
        }

        adapter.updateRecordings(recordings);
    }

    /**
     * Called by the adapter through RecordingActionListener. It uses fetchRecordings rather than
     * loadRecordings and adds to the current disposable set, so onPause also cancels a refresh
     * that is still running.
     */
    @Override
    public void onActionCompleted() {
        disposables.add(dataSource.fetchRecordings().observeOn(AndroidSchedulers.mainThread()).subscribe(recordings -> showRecordings(recordings), Throwable::printStackTrace));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.call_recording_fragment_menu, menu);

        MenuItem item = menu.findItem(R.id.menu_dashboard);

        String dashboardUrl = AppSettings.getInstance().getString(AppSettings.SettingKey.AnalyticsPortalUrl, null);
        String dashboardUid = AppSettings.getInstance().getString(AppSettings.SettingKey.LINK_UC_ANALYTICS, null);

        // The item is shown when the links feature is on and a link id is set, or when a direct
        // URL is set; onOptionsItemSelected follows the same precedence.
        if ((AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureLinksAPI, false) && !TextUtils.isEmpty(dashboardUid)) ||
                !TextUtils.isEmpty(dashboardUrl)) {

            item.setVisible(true);
        } else {
            item.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated root is kept when the view is recreated, but the repository, adapter and
        // layout manager are rebuilt on each call.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.call_recordings_layout, container, false);

        emptyView = rootView.findViewById(R.id.empty_view);

        dataSource = new CallRecordingRepository(getActivity());

        recyclerView = rootView.findViewById(R.id.calls_recyclerview);

        // create an Object for Adapter
        adapter = new RecordingsAdapter(getActivity(), dataSource, this); // listener

        // set the adapter object to the Recyclerview
        recyclerView.setAdapter(adapter);

        LinearLayoutManager llm = (new LinearLayoutManager(getActivity()));
        recyclerView.setLayoutManager(llm);

        // Change animations are off, so rows updated in place are redrawn without the cross-fade.
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // Stays visible until showRecordings receives a non-empty list.
        emptyView.setVisibility(View.VISIBLE);


        if (AppSettings.getInstance()
                .getBoolean(AppSettings.SettingKey.FeatureLinksAPI,
                        false)) {

            ExternalLinksManager.holder.setHandler(handler);
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_dashboard) {
            boolean featureEnabled = AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureLinksAPI, false);

            String dashboardUrl = AppSettings.getInstance().getString(AppSettings.SettingKey.AnalyticsPortalUrl, null);
            String dashboardUid = AppSettings.getInstance().getString(AppSettings.SettingKey.LINK_UC_ANALYTICS, null);

            // The link-id path goes first: requestLink hands its result to handler, whose message
            // 1001 opens it. The direct URL is used only when that path is not available, and the
            // event is still passed on to the superclass.
            if (featureEnabled && !TextUtils.isEmpty(dashboardUid)) {
                ExternalLinksManager.holder.requestLink(dashboardUid, handler);
            } else  if (!TextUtils.isEmpty(dashboardUrl)) {
                openUrl(dashboardUrl);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        unsubscribeRecordings();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadCallRecordings();
    }

    private void unsubscribeRecordings() {
        disposables.clear();
    }

    /**
     * Created with the fragment instance, so it already exists when onCreateView registers it and
     * when a menu click passes it to requestLink.
     */
    private final Handler handler = new FragmentHandler(this);

    /**
     * Runs on the main looper so it can touch the menu and start activities. Messages are dropped
     * once the weakly held fragment is gone or detached.
     */
    private class FragmentHandler extends Handler {
        private final WeakReference<CallRecordingsFragment> fragmentRef;

        FragmentHandler(CallRecordingsFragment fragment) {
            super(Looper.getMainLooper());
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        @SuppressWarnings("checkstyle:magicnumber")
        public void handleMessage(Message msg){
            CallRecordingsFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.isAdded()) {
                // getActivity and openUrl here resolve to the enclosing fragment.
                switch (msg.what) {
                    // Message 1000 only rebuilds the options menu, so the dashboard item's
                    // visibility is worked out again from current settings.
                    case 1000: {
                        final ExternalLinksIds linkIds = (ExternalLinksIds) msg.obj;
                        if (getActivity() != null) {
                            getActivity().invalidateOptionsMenu();
                        }
                    }
                    break;
                    case 1001:
                    {
                        // Message 1001 carries the ExternalLink to open; a null payload is
                        // ignored.
                        final ExternalLink link = (ExternalLink) msg.obj;
                        if (link != null) {
                            openUrl(link.getUrl());
                        }
                    }
                }
            }
        }
    }
}
