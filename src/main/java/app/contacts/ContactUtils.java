/*
 * Static helpers that decide whether a contact counts as a linked-organisation contact and compare
 * email domains. extractDomain takes the text after the first '@', and isSameDomain compares it to
 * a domain ignoring case.
 */
package app.contacts;

import android.text.TextUtils;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.MenuSettingsLoader;
import com.evrizo.mobile.android.rx.services.contacts.model.ContactDTO;

public class ContactUtils {

    /**
     * True only when the contact is reachable for the user's domain (default "") under the
     * linked-org feature flag (default false), and a team or chats menu also exists.
     */
    public static boolean isLinkedOrgContact(ContactDTO contact) {
        String domain = AppSettings.getInstance().getString(AppSettings.SettingKey.UserDomain, "");
        return contact.isReachable(domain, AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureLinkedOrgCollaboration, false))
                && MenuSettingsLoader.getInstance().hasTeamOrChatsMenu();
    }

    public static String extractDomain(String emailAddress) {
        if (!TextUtils.isEmpty(emailAddress) && emailAddress.contains("@")) {
            int atInd = emailAddress.indexOf("@");
            if (atInd > 0 && ++atInd < emailAddress.length()) {
                return emailAddress.substring(atInd);
            }
        }
        return null;
    }

    public static boolean isSameDomain(String email, String domain) {
        String fromDomain = extractDomain(email);
        // Returns false if either side is null or empty. The comparison ignores case.
        return (!TextUtils.isEmpty(fromDomain) && !TextUtils.isEmpty(domain) && fromDomain.equalsIgnoreCase(domain));
    }

}
