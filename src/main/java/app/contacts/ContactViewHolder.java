/*
 * Binds one contact row. Each bind compares the new contact's id, image number and vcard number
 * with the previous contact's. It restarts only the avatar and vcard loads that changed, and their
 * results reach the data binding on the main thread. Remote contacts load through ContactApi by
 * id; contacts of type LOCAL load through ContactLoader. bind() hands this holder to the binding
 * through setHolder, and the public getters derive presence text, icon and display name from the
 * bound contact. A long press builds a context menu whose call, transfer and SMS entries depend on
 * the contact type, preferred number and loaded vcard phone list.
 */
package app.contacts;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.sdk.chat.model.Chat;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.CallManager;
import com.evrizo.mobile.android.CallTransferManager;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.IllegalActivityIdException;
import com.evrizo.mobile.android.MenuSettingsLoader;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.UserConfigManager;
import com.evrizo.mobile.android.rx.services.contacts.model.ContactDTO;
import com.evrizo.mobile.android.rx.services.contacts.model.VcardDTO;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import app.chat.settings.BelrazoHelper;
import app.databinding.ContactItemBinding;
import app.ui.UiUtils;
import contactsync.ContactsRepository;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;
import io.reactivex.schedulers.Schedulers;

/*
 * A wrapper class for ContactItemBinding. It handles user clicks on the item and other
 * dynamic updates to the data.
 */
public class ContactViewHolder extends RecyclerView.ViewHolder
        implements View.OnCreateContextMenuListener {

    /**
     * Collects the handles passed to each vcard load's onSubscribe callback. bind() calls clear()
     * on it when the holder switches to a contact with a different id or the vcard value changes.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Holds only the avatar load subscriptions, kept apart from disposables so an image change can
     * cancel the avatar load without dropping a vcard load that is still running, and the other
     * way round.
     */
    private final CompositeDisposable avatarDisposables = new CompositeDisposable();
    /**
     * Null for holders built with the View-only constructor, which the header, footer and
     * permission rows use; bind, the getters and the menu code all dereference it.
     */
    private ContactItemBinding binding;

    /**
     * For rows without a contact binding; such a holder must not be bound, since binding stays
     * null.
     */
    public ContactViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Constructor for real contact rows; the row view is the binding's root, so both refer to the
     * same layout.
     */
    public ContactViewHolder(ContactItemBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }

    /**
     * Tests cell, work, home and fax in that order, so the first matching type wins. An entry
     * flagged both work and fax is labelled work, and one with no known type gets the other label.
     */
    private String phoneTypeLabel(VcardDTO.Description.Tel tel) {
        String label;
        if (tel.hasCellType()) {
            label = itemView.getResources().getString(R.string.detail_cell_title);
        } else if (tel.hasWorkType()) {
            label = itemView.getResources().getString(R.string.detail_work_title);
        } else if (tel.hasHomeType()) {
            label = itemView.getResources().getString(R.string.detail_home_title);
        } else if (tel.hasFaxType()) {
            label = itemView.getResources().getString(R.string.detail_fax_title);
        } else {
            label = itemView.getResources().getString(R.string.detail_other_title);
        }

        return label;
    }

    /**
     * Picks one of three avatar sources. A remote fetch runs when the id is non-null, does not
     * contain "internal", and the image number is positive. The device photo for the preferred
     * number is used when the type is LOCAL. Otherwise only the placeholder is shown. For example,
     * id "abc" with image 3 fetches photo "3" for "abc", while image 0 with type LOCAL falls
     * through to the local loader.
     */
    private void loadAvatar() {

        if (binding.getContact().getId() != null
                && !binding.getContact().getId().contains("internal")
                && binding.getContact().getImage() > 0) {

            // The image number is passed as a string; bind() reloads the avatar only when this
            // number or the id changes.
            ContactApi.getInstance(itemView.getContext()).fetchPhoto(binding.getContact().getId(),
                    "" + binding.getContact().getImage())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Bitmap>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            // Registering the handle lets bind() cancel this load when the row is
                            // reused, so a late bitmap is not delivered to a row now showing
                            // another contact. The placeholder covers the avatar while the fetch
                            // runs.
                            avatarDisposables.add(d);
                            binding.avatar.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_avatar_contacts));
                        }

                        @Override
                        public void onNext(Bitmap bitmap) {
                            binding.avatar.setImageBitmap(bitmap);
                        }

                        // Failures leave the placeholder that was set in onSubscribe.
                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onComplete() {
                        }
                    });

        } else if ("LOCAL".equals(binding.getContact().getType())) {

            // Local contacts get their photo from the device by preferred number, not by id.
            ContactLoader loader = new ContactLoader();
            loader.loadPhoto(itemView.getContext(), binding.getContact().getPreferredNumber())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Bitmap>() {

                        @Override
                        public void onSubscribe(Disposable d) {
                            avatarDisposables.add(d);
                            binding.avatar.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_avatar_contacts));
                        }

                        @Override
                        public void onNext(Bitmap bitmap) {
                            binding.avatar.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Unlike the remote branch, a failure here sets the placeholder again
                            // explicitly.
                            binding.avatar.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_avatar_contacts));
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        } else {
            // Nothing to load, so the generic avatar is shown at once; this also replaces a bitmap
            // left over from the row's previous contact.
            binding.avatar.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_avatar_contacts));
        }
    }

    /**
     * Loads the vcard into the binding: remotely by id and vcard number for non-LOCAL contacts, or
     * from the device by lookup for LOCAL ones. A contact without an id starts no load and keeps
     * whatever vcard the binding already holds.
     */
    private void loadVcard() {
        if (binding.getContact().getId() != null) {
            if (!"LOCAL".equals(binding.getContact().getType())) {
                ContactApi.getInstance(itemView.getContext()).fetchVcard(binding.getContact().getId(),
                        "" + binding.getContact().getVcard())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<VcardDTO>() {

                            @Override
                            public void onSubscribe(Disposable d) {
                                // Tracked so bind() can cancel a stale vcard load before starting
                                // the next one.
                                disposables.add(d);
                            }

                            @Override
                            public void onNext(VcardDTO vcard) {
                                binding.setVcard(vcard);
                            }

                            @Override
                            public void onError(Throwable e) {
                                // A failed load clears the vcard, so the menu entries built from
                                // vcard data, such as SMS, email and the numbered call items, stay
                                // hidden.
                                binding.setVcard(null);
                            }

                            @Override
                            public void onComplete() {
                            }
                        });
            } else {
                ContactLoader loader = new ContactLoader();
                // The LOCAL path identifies the contact by its lookup field rather than its id,
                // though the id must still be non-null to reach this branch.
                loader.loadVcard(itemView.getContext(), binding.getContact().lookup)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<VcardDTO>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                disposables.add(d);
                            }

                            @Override
                            public void onNext(VcardDTO vcardDTO) {
                                binding.setVcard(vcardDTO);
                            }

                            @Override
                            public void onError(Throwable e) {
                                binding.setVcard(null);
                            }

                            @Override
                            public void onComplete() {
                            }
                        });
            }
        }
    }

    /**
     * Each flag is true when there was no previous contact, so the first bind always takes the
     * full path. The new contact's id must be non-null because equals is called on it. Image and
     * vcard numbers are compared with ==. For example, rebinding id "7" from image 2 to image 3
     * clears only avatarDisposables and reloads the avatar, leaving the vcard untouched.
     */
    public void bind(ContactDTO contact) {
        boolean idChanged = !(binding.getContact() != null && contact.getId().equals(binding.getContact().getId()));
        boolean imgChanged = !(binding.getContact() != null && contact.getImage() == binding.getContact().getImage());
        boolean vcardChanged = !(binding.getContact() != null && contact.getVcard() == binding.getContact().getVcard());

        // The contact must be set before any load starts, because loadAvatar and loadVcard read it
        // back from the binding.
        binding.setContact(contact);
        if (idChanged) {
            // Cancels loads for the previous contact first, so their late results cannot overwrite
            // this contact's avatar or vcard.
            disposables.clear();
            avatarDisposables.clear();
            binding.setHolder(this);
            // Drops the old contact's vcard immediately, so a menu opened while the new vcard
            // loads does not list the previous contact's numbers.
            binding.setVcard(null);
            loadAvatar();
            loadVcard();
            // Registered only when the id changes; the listener reads the binding each time the
            // menu opens, so it stays current for the same row.
            itemView.setOnCreateContextMenuListener(this);
        } else {
            if (imgChanged) {
                avatarDisposables.clear();
                loadAvatar();
            }
            if (vcardChanged) {
                disposables.clear();
                loadVcard();
            }
        }
        // Applies the binding now instead of on the next frame, so a recycled row does not briefly
        // show the old contact's values.
        binding.executePendingBindings();

    }


    /**
     * The result is a leading space, the localized "ends" text, a space and the relative time
     * DateFormatter makes from the activity's expiration. It is empty when there is no presence,
     * no activity, a null or empty expiration, or the value "never".
     */
    public String getPresenceEndText() {
        if (binding.getContact().getPresence() != null
                && binding.getContact().getPresence().getActivity() != null
                && binding.getContact().getPresence().getActivity().getExpiration() != null
                && binding.getContact().getPresence().getActivity().getExpiration().length() > 0
                && !binding.getContact().getPresence().getActivity().getExpiration().equals("never")) {

            String endTimeRelative = DateFormatter.formatRelative(
                    DateFormatter.parseDate(binding.getContact().getPresence().getActivity()
                            .getExpiration()), itemView.getContext().getApplicationContext());
            StringBuilder build = new StringBuilder();
            build.append(" ")
                    .append(itemView.getResources().getString(R.string.presence_activity_ends))
                    .append(" ").append(endTimeRelative);
            return build.toString();
        } else {
            return "";
        }
    }

    /**
     * When the presence has an activity, the result is that activity's configured name, or empty
     * if UserConfigManager rejects the id. The company is used only when there is no activity.
     */
    public String getDisplayName() {

        if (binding.getContact().getPresence() != null
                && binding.getContact().getPresence().getActivity() != null) {
            try {
                return UserConfigManager.getInstance()
                        .getActivity(binding.getContact().getPresence().getActivity().getId()).getName();
            } catch (IllegalActivityIdException e) {
                return "";
            }
        }
        return binding.getContact().getCompany();
    }

    /**
     * Personal contacts and contacts whose presence status is NONE get null. Otherwise being in a
     * call takes precedence: an available activity gives green, an unavailable one red, and a
     * presence without an activity gives null.
     */
    public Drawable getPresenceIcon() {

        Drawable icon = null;
        if (!"PERSONAL".equals(binding.getContact().getType()) && hasPresence()) {
            if (binding.getContact().isIncall()) {
                icon = ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_line_state);
            } else if (binding.getContact().getPresence() != null
                    && binding.getContact().getPresence().getActivity() != null
                    && binding.getContact().getPresence().getActivity().isAvailable()) {
                    icon = ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_presence_green);
            } else if (binding.getContact().getPresence() != null
                    && binding.getContact().getPresence().getActivity() != null
                    && !binding.getContact().getPresence().getActivity().isAvailable()) {
                icon = ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_presence_red);
            }
        }
        return icon;
    }

    /**
     * True only when presence exists and its status is not the string NONE.
     */
    public boolean hasPresence() {

        if (binding.getContact().getPresence() != null) {
            return !binding.getContact().getPresence().getStatus().equals("NONE");
        }
        return false;
    }

    /**
     * Same test as hasPresence, but on the line status.
     */
    public boolean hasLineStatus() {

        if (binding.getContact().getPresence() != null) {
            return !binding.getContact().getPresence().getLineStatus().equals("NONE");
        }
        return false;
    }

    /**
     * Non-LOCAL contacts open the in-app detail screen, passing the loaded vcard and the avatar
     * bitmap already on screen. LOCAL contacts open a detail intent built by ContactsRepository
     * from the id and lookup.
     */
    public void openContact() {

        if (!"LOCAL".equals(binding.getContact().getType())) {
            Bitmap imgBitmap = null;

            BitmapDrawable imgDrawable;

            // The avatar may hold a drawable that is not a BitmapDrawable, so a failed cast is
            // caught and treated as no image.
            try {
                imgDrawable = (BitmapDrawable)binding.avatar.getDrawable();
            } catch (Exception e) {
                e.printStackTrace();
                imgDrawable = null;
            }

            // The bitmap is passed only when the contact has an image number above zero, so a
            // placeholder is not sent as the contact's photo.
            if (binding.getContact().getImage() > 0 && imgDrawable != null) {
                imgBitmap = imgDrawable.getBitmap();
            }

            ((MainFragmentActivity) itemView.getContext()).showContactDetails(binding.getContact().getId(),
                    binding.getContact().getFullName(), binding.getContact(), binding.getVcard(), imgBitmap);
        } else {

            ContactsRepository repository = ContactsRepository.getInstance();

            Intent intent = repository.createDetailIntent(binding.getContact().getId(), binding.getContact().lookup);
            itemView.getContext().startActivity(intent);
        }
    }

    /**
     * Inflates contact_context_menu and switches items on with setVisible(true), section by
     * section: call, transfer, chat, SMS, add or remove, share, email and collaboration. Each
     * section reads the bound contact and the vcard loaded so far, so a menu opened before the
     * vcard arrives lacks every vcard-based entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        menu.setHeaderTitle(binding.getContact().getFullName());

        MenuInflater inflater = new MenuInflater(v.getContext());
        inflater.inflate(R.menu.contact_context_menu, menu);
        // Every item's action view carries the contact and vcard as tags, so code handling the
        // chosen item can read them back.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i) != null) {
                menu.getItem(i).getActionView().setTag(R.id.TAG_VIEW_HOLDER, binding.getContact());
                menu.getItem(i).getActionView().setTag(R.id.TAG_VIEW_HOLDER_2, binding.getVcard());
            }
        }

        // Call entries come from the vcard when the contact is LOCAL or has no preferred number.
        // Otherwise only the single call item is shown, without an intent of its own.
        if (TextUtils.equals("LOCAL", binding.getContact().getType()) || TextUtils.isEmpty(binding.getContact().getPreferredNumber())) {
            if (binding.getVcard() != null
                    && binding.getVcard().getDescription().getTel() != null
                    && binding.getVcard().getDescription().getTel().size() > 0) {
                // With more than one number, a submenu gets one entry per phone. Each title is the
                // call text, the type label and the number in parentheses, and each intent carries
                // number and name extras.
                if (binding.getVcard().getDescription().getTel().size() > 1) {
                    menu.findItem(R.id.context_menu_call_multiple_numbers).setVisible(true);
                    for (VcardDTO.Description.Tel tel : binding.getVcard().getDescription().getTel()) {
                        String menuTitle = itemView.getResources().getString(R.string.detail_call)
                                + " " + phoneTypeLabel(tel) + " (" + tel.getValue() + ")";
                        MenuItem item = menu.findItem(R.id.context_menu_call_multiple_numbers)
                                .getSubMenu().add(1, R.id.context_menu_call_multiple_numbers, 0, menuTitle);
                        Intent intent = new Intent();
                        intent.putExtra("number", tel.getValue());
                        intent.putExtra("name", binding.getContact().getFullName());
                        item.setIntent(intent);
                    }

                    // Clears the tags on the submenu parent, so its action view no longer carries
                    // the contact and vcard set in the loop above.
                    menu.findItem(R.id.context_menu_call_multiple_numbers)
                            .getActionView().setTag(R.id.TAG_VIEW_HOLDER, null);
                    menu.findItem(R.id.context_menu_call_multiple_numbers)
                            .getActionView().setTag(R.id.TAG_VIEW_HOLDER_2, null);

                } else {
                    // With exactly one number, that number's intent goes straight onto the single
                    // call item.
                    VcardDTO.Description.Tel tel = binding.getVcard().getDescription().getTel().get(0);
                    // If only single number then there is no need to show a sub-menu
                    menu.findItem(R.id.context_menu_call_single_number).setVisible(true);
                    MenuItem item = menu.findItem(R.id.context_menu_call_single_number);
                    Intent intent = new Intent();
                    intent.putExtra("number", tel.getValue());
                    intent.putExtra("name", binding.getContact().getFullName());
                    item.setIntent(intent);
                }
            }
        } else if (!TextUtils.isEmpty(binding.getContact().getPreferredNumber())) {
            menu.findItem(R.id.context_menu_call_single_number).setVisible(true);
        }

        // Transfer entries appear only while transfer is available. A non-LOCAL contact with a
        // preferred number gets the single transfer item, and gets a blindTransfer intent only
        // while a call is active. Otherwise the vcard numbers drive the entries as in the call
        // section.
        if (CallTransferManager.isTransferAvailable()) {
            if (!"LOCAL".equals(binding.getContact().getType()) && !TextUtils.isEmpty(binding.getContact().getPreferredNumber())) {
                if (!TextUtils.isEmpty(binding.getContact().getPreferredNumber())) {
                    menu.findItem(R.id.context_menu_transfer_single_number).setVisible(true);
                }

                if (CallManager.getInstance().getCurrentCall() != null) {
                    Intent intent = new Intent();
                    intent.setAction("blindTransfer");
                    MenuItem item = menu.findItem(R.id.context_menu_transfer_single_number);
                    item.setIntent(intent);
                }
            } else if (binding.getVcard() != null && binding.getVcard().getDescription().getTel() != null && binding.getVcard().getDescription().getTel().size() > 0) {
                // Same layout as the call submenu, and titled with the call text as well, but
                // placed under the transfer item.
                if (binding.getVcard().getDescription().getTel().size() > 1) {
                    menu.findItem(R.id.context_menu_transfer_multiple_numbers).setVisible(true);
                    for (VcardDTO.Description.Tel tel : binding.getVcard().getDescription().getTel()) {

                        String menuTitle = itemView.getResources().getString(R.string.detail_call)
                                + " " + phoneTypeLabel(tel) + " (" + tel.getValue() + ")";
                        MenuItem item = menu.findItem(R.id.context_menu_transfer_multiple_numbers)
                                .getSubMenu().add(1, R.id.context_menu_transfer_multiple_numbers, 0, menuTitle);
                        Intent intent = new Intent();
                        intent.putExtra("number", tel.getValue());
                        intent.putExtra("name", binding.getContact().getFullName());
                        item.setIntent(intent);
                    }
                    menu.findItem(R.id.context_menu_transfer_multiple_numbers)
                            .getActionView().setTag(R.id.TAG_VIEW_HOLDER, null);
                    menu.findItem(R.id.context_menu_transfer_multiple_numbers)
                            .getActionView().setTag(R.id.TAG_VIEW_HOLDER_2, null);
                } else {
                    VcardDTO.Description.Tel tel = binding.getVcard().getDescription().getTel().get(0);
                    // If only single number then there is no need to show a sub-menu
                    menu.findItem(R.id.context_menu_transfer_single_number).setVisible(true);
                    MenuItem item = menu.findItem(R.id.context_menu_transfer_single_number);
                    Intent intent = new Intent();
                    intent.putExtra("number", tel.getValue());
                    intent.putExtra("name", binding.getContact().getFullName());
                    item.setIntent(intent);
                }
            }
        }

        // Chat is offered only for linked org contacts, and only when menu settings enable the
        // menu_chats item.
        if (ContactUtils.isLinkedOrgContact(binding.getContact())) {
            boolean showChatsMenu = MenuSettingsLoader.getInstance().isMenuItemVisible("menu_chats", itemView.getContext());
            if (showChatsMenu) {
                menu.findItem(R.id.context_menu_chat).setVisible(true);
            }
        }

        // SMS needs SMS support and at least one vcard number. Its titles drop the call prefix and
        // show just the type label and number.
        if (binding.getContact().supportsSms()
                && binding.getVcard() != null && binding.getVcard().getDescription().getTel() != null
                && binding.getVcard().getDescription().getTel().size() > 0) {
            if (binding.getVcard().getDescription().getTel().size() > 1) {
                menu.findItem(R.id.context_menu_sms_multiple_numbers).setVisible(true);
                for (VcardDTO.Description.Tel tel : binding.getVcard().getDescription().getTel()) {

                    String menuTitle = phoneTypeLabel(tel)
                            + " (" + tel.getValue() + ")";
                    MenuItem item = menu.findItem(R.id.context_menu_sms_multiple_numbers)
                            .getSubMenu().add(1, R.id.context_menu_sms_multiple_numbers, 0, menuTitle);
                    Intent intent = new Intent();
                    intent.putExtra("number", tel.getValue());
                    intent.putExtra("name", binding.getContact().getFullName());
                    item.setIntent(intent);
                }
            } else {
                VcardDTO.Description.Tel tel = binding.getVcard().getDescription().getTel().get(0);
                // If only single number then there is no need to show a sub-menu
                menu.findItem(R.id.context_menu_sms_single_number).setVisible(true);
                MenuItem item = menu.findItem(R.id.context_menu_sms_single_number);
                Intent intent = new Intent();
                intent.putExtra("number", tel.getValue());
                intent.putExtra("name", binding.getContact().getFullName());
                item.setIntent(intent);
            }
        }

        // INHERITED contacts get neither add nor remove; other contacts get remove when already in
        // the list and add otherwise.
        if (binding.getContact().isInlist() && !"INHERITED".equals(binding.getContact().getType())) {
            menu.findItem(R.id.context_menu_remove).setVisible(true);
        } else if (!"INHERITED".equals(binding.getContact().getType())) {
            menu.findItem(R.id.context_menu_add).setVisible(true);
        }

        // Share is offered for every non-LOCAL contact and carries the current avatar bitmap, or
        // null without an image number, in a third tag.
        if (!"LOCAL".equals(binding.getContact().getType())) {
            menu.findItem(R.id.context_menu_share).setVisible(true);

            Bitmap imgBitmap = null;
            if (binding.getContact() != null && binding.getContact().getImage() > 0) {
                imgBitmap = ((BitmapDrawable) binding.avatar.getDrawable()).getBitmap();
            }
            menu.findItem(R.id.context_menu_share).getActionView().setTag(R.id.TAG_VIEW_HOLDER_3, imgBitmap);
        }

        // Email needs only a loaded vcard with a non-null email entry.
        if (binding.getVcard() != null && binding.getVcard().getDescription().getEmail() != null) {
            menu.findItem(R.id.context_menu_email).setVisible(true);
        }

        // The collaboration submenu uses ids 99, 100 and 101 with orders 7, 1 and 2, so the create
        // entry sorts before the group chat entries.
        if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureCollaboration, false)) {
            if (ContactUtils.isLinkedOrgContact(binding.getContact())) {
                Intent intent = new Intent();
                intent.putExtra("contact.id", binding.getContact().getId());
                intent.putExtra("name", binding.getContact().getFullName());
                SubMenu groupMenu = menu.addSubMenu(0, 99, 7, itemView.getContext().getString(R.string.stream_title));
                groupMenu.setHeaderTitle(itemView.getContext().getString(R.string.stream_title));
                groupMenu.add(1, 100, 1, itemView.getContext().getString(R.string.create_stream))
                        .setIntent(intent);

                // One entry per group chat from the helper; each intent carries the contact id,
                // name and the chat id as sessionId, so the chosen entry identifies both contact
                // and chat.
                var myChats = BelrazoHelper.getInstance(EvrizoApplication.getInstance()).getGroupChats();
                for (Chat chat : myChats) {
                    MenuItem item = groupMenu.add(1, 101, 2,
                                    itemView.getContext().getString(R.string.collaboration_add_to_group, chat.getTopic()))
                            .setIcon(UiUtils.tintDrawable(itemView.getContext(), itemView.getContext().getDrawable(R.drawable.ic_groupchat), R.color.text_color_evrizo_primary));
                    Intent addContact = new Intent();
                    addContact.putExtra("contact.id", binding.getContact().getId());
                    addContact.putExtra("name", binding.getContact().getFullName());
                    addContact.putExtra("sessionId", chat.getId());
                    item.setIntent(addContact);
                }
            }
        }
    }
}
