/*
 * Shows one binder's transactions as a list of titles, newest update first, and opens a
 * transaction's flow when its row is tapped. The binder id comes from the "binderId" fragment
 * argument. onCreate creates the presenter and initializes it with that id. onViewCreated builds
 * the adapter before handing the view to the presenter, so the presenter's later setListItems and
 * notify calls find an adapter to fill. Creations and updates only count for transactions whose
 * isAssignedToMe() is true, while deletions remove any matching row.
 */
package com.belrazo.binder.ui.transactionlist;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.base.MvpListFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.EnhancedArrayAdapter;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.sdk.R;
import com.belrazo.util.Log;

import java.util.Comparator;
import java.util.List;

public class TransListFragment extends MvpListFragment<TransListContract.Presenter>
        implements TransListContract.View, SimpleBarConfigurationFactory, View.OnClickListener {
    private static final String TAG = TransListFragment.class.getSimpleName();
    private TransactionAdapter adapter;

    /**
     * Sorts by updated time, descending: for times 200 and 100, compare returns -1, so the item
     * updated at 200 comes first. Equal times compare as 0.
     */
    private Comparator<BinderTransaction> updateTimeComparator = new Comparator<BinderTransaction>() {
        @Override
        public int compare(BinderTransaction lhs, BinderTransaction rhs) {
            int ret = 0;
            long lTime = lhs.getUpdatedTime();
            long rTime = rhs.getUpdatedTime();
            if (lTime < rTime) {
                ret = 1;
            } else if (lTime > rTime) {
                ret = -1;
            }
            return ret;
        }
    };

    /**
     * Returns null when the fragment has no arguments; the presenter is then initialized with a
     * null id.
     */
    private String getBinderId() {
        if (super.getArguments() == null) {
            return null;
        }
        return super.getArguments().getString("binderId");
    }

    @Override
    public void notifyTransactionsCreated(List<BinderTransaction> transactions) {
        // Presenter callbacks can arrive after the fragment has left its activity; the change is
        // then dropped, since there is no screen to update.
        if (getActivity() == null) {
            return;
        }

        // Only items whose isAssignedToMe() is true are appended. The list is sorted once at the
        // end, and only if something was added, so a batch with no such items costs no sort.
        if (adapter != null && transactions != null) {
            boolean needSort = false;
            for (BinderTransaction tsn : transactions) {
                if (tsn != null && tsn.isAssignedToMe()) {
                    adapter.add(tsn);
                    needSort = true;
                }
            }

            if (needSort)
                adapter.sort(updateTimeComparator);
        }
    }

    @Override
    public void notifyTransactionsDeleted(List<BinderTransaction> transactions) {
        if (getActivity() == null) {
            return;
        }

        if (adapter != null && transactions != null) {
            // With change notification off, a batch of n removals redraws the list once, through
            // the explicit notifyDataSetChanged below, instead of n times. remove matches rows by
            // equality with the given objects.
            adapter.setNotifyOnChange(false);
            for (BinderTransaction tsn : transactions) {
                if (tsn != null) {
                    adapter.remove(tsn);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void notifyTransactionsUpdated(List<BinderTransaction> transactions) {
        if (getActivity() == null) {
            return;
        }

        // Nothing is added or replaced here. The list is redrawn once if at least one updated item
        // has isAssignedToMe() true, so each row re-reads its title from the object the adapter
        // holds.
        boolean needUpdate = false;
        if (adapter != null) {
            if (transactions != null) {
                for (BinderTransaction tsn : transactions) {
                    if (tsn != null && tsn.isAssignedToMe()) {
                        needUpdate = true;
                        break;
                    }
                }
            }
            if (needUpdate) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the bar's right text button closes the screen; other clicks are ignored.
        if (v.getId() == R.id.btn_right_text) {
            UIDevice.destroyAdaptiveUI(getActivity());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter starts its interactor here, before any view exists; the binder itself is
        // loaded only in onViewCreated.
        mPresenter = new TransListPresenterImpl();
        String binderId = getBinderId();
        Log.i(TAG, "onCreate: binderId={}", binderId);
        mPresenter.initialize(binderId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_trans_list, container, false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Fetching the flow is asynchronous. A null flow or an error leaves the user on the list,
        // with only a log entry for the error.
        final BinderTransaction tsn = adapter.getItem(position);
        if (mPresenter != null) {
            mPresenter.fetchFlow(tsn, new Interactor.Callback<BinderFlow>() {
                @Override
                public void onCompleted(BinderFlow flow) {
                    if (getActivity() == null) {
                        return;
                    }

                    if (flow != null) {
                        Navigator.navigateToFlow(getContext(), flow, false);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "fetchFlow: errorCode={}, message={}", errorCode, errorMsg);
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter has to exist before onViewCreate, because loading leads to setListItems,
        // which does nothing while adapter is null.
        adapter = new TransactionAdapter(getContext());
        setListAdapter(adapter);
        mPresenter.onViewCreate(this);
    }

    @Override
    public void setListItems(List<BinderTransaction> tsnList) {
        // Replaces all rows: clear, add all, then sort newest first. A null list leaves the rows
        // unchanged, while an empty list clears them.
        if (tsnList != null && adapter != null) {
            adapter.clear();
            adapter.addAll(tsnList);
            adapter.sort(updateTimeComparator);
        }
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isLandscape) {
        // The bar looks the same in both orientations; isLandscape is not read.
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBar) {
                actionBar.setTitle(R.string.Title_Transactions);
                actionBar.showRightButtonAsNormal(R.string.Close);
            }
        };
    }

    /**
     * newView builds each row and bindView fills it. The ViewHolder stored as the row's tag keeps
     * the title TextView, so binding needs no findViewById.
     */
    private class TransactionAdapter extends EnhancedArrayAdapter<BinderTransaction> {

        public TransactionAdapter(Context context) {
            super(context);
        }

        @Override
        protected View newView(Context context, int position, ViewGroup parent, int viewType) {
            ViewHolder viewholder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.transaction_list_item, null);
            viewholder.title = view.findViewById(R.id.tv_title);
            view.setTag(viewholder);
            return view;
        }

        @Override
        protected void bindView(View view, Context context, int position) {
            final BinderTransaction tsn = getItem(position);
            ViewHolder viewholder = (ViewHolder)view.getTag();
            viewholder.bindTitle(tsn);
        }

        private class ViewHolder {

            public TextView title;

            void bindTitle(final BinderTransaction tsn) {
                // A null item leaves whatever text the TextView already had.
                if (tsn != null) {
                    title.setText(tsn.getTitle());
                }
            }
        }
    }

}
