package com.belrazo.binder.ui.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView holder that binds itself by position and hears clicks on its row, passing the
 * holder's current position.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    onItemClick(v, position);
                }
            }
        });
    }

    public abstract void onBindViewHolder(int position);

    public abstract void onItemClick(View view, int position);
}
