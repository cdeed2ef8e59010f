/*
 * Shows the user's activities from the "acts" intent extra as a vertical RecyclerView list, with
 * each item bound by ActivityViewHolder. onCreate sets up the layout, the list, the adapter and
 * two spacing decorations. The inner adapter holds the activity list and redraws the rows when
 * that list is replaced. Without the extra the list stays empty.
 */
package com.evrizo.mobile.android.widgets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.decoration.LastItemSpacingDecoration;
import app.decoration.LeadingItemSpacingDecoration;
import app.databinding.ActivityItemBinding;
import app.ui.UiUtils;

import viewholders.ActivityViewHolder;

import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.UserActivity;

import java.util.ArrayList;

public class ActivityDialogNew extends AppCompatActivity {
    private RecyclerView recyclerView;
    private ActivityListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UiUtils.applyStatusBarColor(getWindow(), R.color.actionbar_color);
        setContentView(R.layout.activity_dialog);

        recyclerView = findViewById(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Turning off change animations redraws updated items in place instead of cross-fading
        // them.
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        adapter = new ActivityListAdapter();
        recyclerView.setAdapter(adapter);

        if (getIntent().hasExtra("acts")) {
            ArrayList<UserActivity> activities = getIntent().getParcelableArrayListExtra("acts");
            // Replaces the adapter's list with the one from the intent and refreshes the view.
            adapter.setActivities(activities);
        }

        // add spacing
        LastItemSpacingDecoration spacingDecoration = new LastItemSpacingDecoration(200);
        recyclerView.addItemDecoration(spacingDecoration);
        LeadingItemSpacingDecoration itemDecoration = new LeadingItemSpacingDecoration(20);
        recyclerView.addItemDecoration(itemDecoration);
    }

    private class ActivityListAdapter extends RecyclerView.Adapter<ActivityViewHolder> {

        /**
         * Starts empty, so getItemCount works before setActivities is called.
         */
        private ArrayList<UserActivity> activities = new ArrayList<>();

        @NonNull
        @Override
        public ActivityViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ActivityItemBinding binding = ActivityItemBinding.inflate(LayoutInflater.from(ActivityDialogNew.this), parent, false);
            // The holder receives this activity as its context, along with the inflated binding.
            return new ActivityViewHolder(binding, ActivityDialogNew.this);
        }

        public void setActivities(ArrayList<UserActivity> activities) {
            // The list is kept by reference, not copied. notifyDataSetChanged then rebinds every
            // visible item.
            this.activities = activities;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return activities.size();
        }

        @Override
        public void onBindViewHolder(@NonNull ActivityViewHolder holder, int position) {
            holder.bind(activities.get(position));
        }
    }
}
