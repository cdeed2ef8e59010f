package com.belrazo.binder.ui.imagepicker;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * AsyncTaskLoader that keeps the one result it loaded: a restarted loader delivers it again at
 * once instead of loading anew, until the content changes or the loader is reset.
 */
public abstract class AbsSingleDataInstanceAsyncTaskLoader<D> extends AsyncTaskLoader<D> {

    private D data;

    public AbsSingleDataInstanceAsyncTaskLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(D data) {
        if (isReset()) {
            return;
        }
        this.data = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (data != null) {
            deliverResult(data);
        }
        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        data = null;
    }
}
