/*
 * A file-list screen that gets its transfer API from the current TransferManager instance. When a
 * download finishes, it unlocks rotation, hides progress and closes the adaptive UI with
 * RESULT_OK.
 */
package com.belrazo.binder.ui.transfer;

import android.app.Activity;

import com.belrazo.binder.ui.common.FileBrowserFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.sdk.R;

import java.util.List;

public class DesktopFileListFragment extends TransferFileListFragment {

    @Override
    protected void getApi(Activity activity) {
        // With no current manager, api keeps its previous value. attach runs only when that value
        // is not null.
        if (TransferManager.getCurInstance() != null) {
            api = TransferManager.getCurInstance().getAPI(this);
        }
        if (api != null) {
            api.attach(activity);
        }
    }

    @Override
    public void onDownloadFileComplete(List<String> downloadPaths) {
        AndroidUtils.lockScreenRotation(false, getActivity());
        // Only a null path list, meaning every file downloaded, triggers a redraw of the list; the
        // screen closes either way.
        if (downloadPaths == null) {
            adapter.notifyDataSetChanged();
        }
        hideProgress();

        UIDevice.destroyAdaptiveUIForResult(getActivity(), Activity.RESULT_OK, null);
    }

	@Override
	protected void checkLeftButton() {
		ActionBarView mActionBarView = this.mActionBarView;
		if(mActionBarView != null)
			mActionBarView.showDefaultBackButton(FileBrowserFragment.LeftButtonState.BACK, R.string.Back);
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
}
