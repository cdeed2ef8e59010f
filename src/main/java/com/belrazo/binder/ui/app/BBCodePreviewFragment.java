/*
 * Full-screen preview of the image behind a BBCode message. onCreateView loads the URL from the
 * arguments with Glide into a fitted ImageView. The action bar offers only a Close button, and its
 * click hands the activity to UIDevice.destroyAdaptiveUI.
 */
package com.belrazo.binder.ui.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.sdk.R;
import com.bumptech.glide.Glide;

/** Shows the image of a BBCode message (argument "img_url") on its own screen. */
public class BBCodePreviewFragment extends MXFragment implements SimpleBarConfigurationFactory, View.OnClickListener {

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Without arguments or a URL the screen shows an empty view. Glide.with(this) ties the
        // load to the fragment's life cycle.
        String url = getArguments() != null ? getArguments().getString("img_url") : null;
        if (url != null) {
            Glide.with(this).load(url).into(imageView);
        }
        setContentView(imageView);
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.showLeftButtonAsNormal(R.string.Close);
            }
        };
    }

    /** The bar's only button is Close. */
    @Override
    public void onClick(View v) {
        // Clicks on anything other than the bar's left text button are ignored.
        if (v.getId() == R.id.btn_left_text) {
            UIDevice.destroyAdaptiveUI(getActivity());
        }
    }
}
