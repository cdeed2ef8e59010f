package com.evrizo.mobile.android.ui.fragments;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.UserConfigManager;

public class AboutFragment extends BaseFragment
{
    /**
     * Inflated once and reused for the fragment's lifetime, so the texts and visibilities set in
     * onViewCreated overwrite those of the previous pass.
     */
    private View aboutView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (aboutView != null)
        {

            // A cached view may still be attached to a parent that is running a removal
            // transition; ending that transition lets the view be returned and placed in the new
            // container.
            if (aboutView.getParent() != null)
            {
                ((ViewGroup) aboutView.getParent()).endViewTransition(aboutView);
            }
            return aboutView;
        }
        aboutView = inflater.inflate(R.layout.about, container, false);
        return aboutView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Stays "unknown" when the package lookup throws, because every exception is swallowed so
        // the rest of the screen is still filled.
        String version = "unknown";
        try
        {
            PackageInfo pInfo = EvrizoApplication.getInstance().getPackageManager().getPackageInfo(EvrizoApplication.getInstance().getPackageName(), 0);
            version = pInfo.versionName;
        }
        catch (Exception anException)
        {

        }
        TextView versionLabel = getView().findViewById(R.id.about_version);
        // Gives text of the form "<about_version>: <versionName> [<build info>]", for example
        // "Version: 2.3 [build]" when the resource string is "Version".
        versionLabel.setText(getResources().getString(R.string.about_version) + ": " + version + " [" + DateFormatter.getBuildInfo()
                + "]");
        TextView copyrightLabel = getView().findViewById(R.id.about_copyright);
        Linkify.addLinks(copyrightLabel, Linkify.WEB_URLS);
        // A link row is handled only when the layout has that view. An empty or null URL hides the
        // row. Otherwise its text becomes an HTML anchor labelled from a string resource, and
        // LinkMovementMethod makes the anchor clickable.
        if (getView().findViewById(R.id.legal) != null)
        {
            if (!TextUtils.isEmpty(UserConfigManager.getInstance().getLegalUrl()))
            {
                getView().findViewById(R.id.legal).setVisibility(View.VISIBLE);
                String legalUrlString = "<a href='" + UserConfigManager.getInstance().getLegalUrl() + "'>" + getString(R.string.legal_information) + "</a>";
                ((TextView)getView().findViewById(R.id.legal)).setText(Html.fromHtml(legalUrlString, Html.FROM_HTML_MODE_LEGACY));
                ((TextView)getView().findViewById(R.id.legal)).setMovementMethod(LinkMovementMethod.getInstance());
            }
            else
            {
                getView().findViewById(R.id.legal).setVisibility(View.GONE);
            }
        }
        // Same handling as the legal row, using the privacy URL and the privacy_policy label.
        if (getView().findViewById(R.id.privacy) != null)
        {
            if (!TextUtils.isEmpty(UserConfigManager.getInstance().getPrivacyUrl()))
            {
                getView().findViewById(R.id.privacy).setVisibility(View.VISIBLE);
                String privacyUrlString = "<a href='" + UserConfigManager.getInstance().getPrivacyUrl() + "'>" + getString(R.string.privacy_policy) + "</a>";
                ((TextView)getView().findViewById(R.id.privacy)).setText(Html.fromHtml(privacyUrlString, Html.FROM_HTML_MODE_LEGACY));
                ((TextView)getView().findViewById(R.id.privacy)).setMovementMethod(LinkMovementMethod.getInstance());
            }
            else
            {
                getView().findViewById(R.id.privacy).setVisibility(View.GONE);
            }
        }
    }
}
