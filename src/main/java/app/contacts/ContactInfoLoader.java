/*
 * Combines a contact with its vCard and photo by chaining ContactApi streams. Each loader starts
 * from one or more ContactDTOs, then zips in the dependent fetches using the contact's vcard and
 * image values as cache versions. Failed vCard or photo fetches are replaced with an empty
 * VcardDTO or the shared placeholder bitmap. The combining functions then turn those fallbacks
 * into null fields. Because fetchContact can deliver a cached and then a refreshed contact,
 * subscribers may receive two results for one uid.
 */
package app.contacts;

import android.content.Context;
import android.graphics.Bitmap;

import com.evrizo.mobile.android.rx.services.contacts.model.CombinedContactInfo;
import com.evrizo.mobile.android.rx.services.contacts.model.ContactDTO;
import com.evrizo.mobile.android.rx.services.contacts.model.ContactWithVCard;
import com.evrizo.mobile.android.rx.services.contacts.model.VcardDTO;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;

public class ContactInfoLoader {

    /**
     * Shared sentinel for failed photo fetches. It is recognised by identity, never by content.
     */
    private static final Bitmap placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

    /**
     * Return the most up to date ContactInfo for contact with uid or empty contactInfo
     *
     * @param context App context
     * @param uid     The unique id of a contact
     */
    public static Observable<CombinedContactInfo> loadCombinedInfo(final Context context, final String uid, boolean forceRefresh) {

        // flatMap runs once per contact emission, so a cached contact and its refreshed copy each
        // produce their own CombinedContactInfo.
        return ContactApi.getInstance(context).fetchContact(uid, forceRefresh)

                .flatMap(new Function<ContactDTO, ObservableSource<CombinedContactInfo>>() {
                    @Override
                    public ObservableSource<CombinedContactInfo> apply(final ContactDTO contactDTO) throws Exception {

                        // zip pairs the first vCard with the single photo and then ends.
                        // fetchPhoto emits at most once, so a second vCard delivery is not used
                        // here.
                        return Observable.zip(
                                ContactApi.getInstance(context).fetchVcard(uid, contactDTO.getVcard() + "").onErrorReturnItem(new VcardDTO()),
                                ContactApi.getInstance(context).fetchPhoto(uid, contactDTO.getImage() + "").onErrorReturnItem(placeholderBitmap),
                                new BiFunction<VcardDTO, Bitmap, CombinedContactInfo>() {
                                    @Override
                                    public CombinedContactInfo apply(VcardDTO vcardDTO, Bitmap bitmap) throws Exception {
                                        // The fallback VcardDTO is recognised by its null
                                        // description and reported as no vCard at all.
                                        VcardDTO contactVcardDto = (vcardDTO.getDescription() == null) ? null : vcardDTO;
                                        // A photo is dropped when the contact has no image
                                        // (getImage() of 0 or less) or when the fetch failed. For
                                        // example, image 3 with a real bitmap keeps the bitmap.
                                        Bitmap contactPhotoBitmap = (contactDTO.getImage() <= 0 || bitmap == placeholderBitmap) ? null : bitmap;

                                        return new CombinedContactInfo(contactDTO, contactVcardDto, contactPhotoBitmap);
                                    }
                                });
                    }
                });
    }

    public static Observable<ContactWithVCard> loadContactWithVcard(final Context context, final String uid, boolean forceRefresh) {
        return ContactApi.getInstance(context).fetchContact(uid, forceRefresh)
                .flatMap(new Function<ContactDTO, ObservableSource<ContactWithVCard>>() {
                    @Override
                    public ObservableSource<ContactWithVCard> apply(final ContactDTO contactDTO) throws Exception {
                        // Zipping with Observable.just(contactDTO) yields exactly one
                        // ContactWithVCard per contact emission, using the first vCard delivery.
                        return Observable.zip(
                                Observable.just(contactDTO),
                                ContactApi.getInstance(context).fetchVcard(uid, contactDTO.getVcard() + "").onErrorReturnItem(new VcardDTO()),
                                new BiFunction<ContactDTO, VcardDTO, ContactWithVCard>() {
                                    @Override
                                    public ContactWithVCard apply(ContactDTO contactDTO, VcardDTO vcardDTO) throws Exception {
                                        VcardDTO contactVcardDto = (vcardDTO.getDescription() == null) ? null : vcardDTO;
                                        return new ContactWithVCard(contactDTO, contactVcardDto);
                                    }
                                });
                    }
                });
    }

    /**
     * Loads the contacts found for query and combines each of them with its vCard and photo.
     *
     * @param applicationContext App context
     * @param query              The contact search query
     */
    public static Observable<CombinedContactInfo> searchCombinedInfo(final Context applicationContext, final String query,
                                                                      boolean forceRefresh) {
        return ContactsManager2.getInstance(applicationContext).getContactList(query, forceRefresh)
                .flatMap(new Function<List<ContactDTO>, ObservableSource<ContactDTO>>() {
                    @Override
                    public ObservableSource<ContactDTO> apply(List<ContactDTO> contactDTOS) throws Exception {
                        // Each contact list is flattened into single contacts. An empty list emits
                        // nothing.
                        return Observable.fromIterable(contactDTOS);
                    }
                })
                .flatMap(new Function<ContactDTO, ObservableSource<CombinedContactInfo>>() {
                    @Override
                    public ObservableSource<CombinedContactInfo> apply(final ContactDTO contactDTO) throws Exception {
                        return Observable.zip(
                                ContactApi.getInstance(applicationContext).fetchVcard(contactDTO.getId(), contactDTO.getVcard() + "").onErrorReturnItem(new VcardDTO()),
                                ContactApi.getInstance(applicationContext).fetchPhoto(contactDTO.getId(), contactDTO.getImage() + "").onErrorReturnItem(placeholderBitmap),
                                new BiFunction<VcardDTO, Bitmap, CombinedContactInfo>() {
                                    @Override
                                    public CombinedContactInfo apply(VcardDTO vcardDTO, Bitmap bitmap) throws Exception {
                                        VcardDTO contactVcardDto = (vcardDTO.getDescription() == null) ? null : vcardDTO;
                                        // Unlike loadCombinedInfo, only the placeholder check
                                        // applies here. The contact's image value is not
                                        // consulted.
                                        Bitmap contactPhotoBitmap = (bitmap == placeholderBitmap) ? null : bitmap;
                                        return new CombinedContactInfo(contactDTO, contactVcardDto, contactPhotoBitmap);
                                    }
                                });
                    }
                });
    }

    public static Observable<Bitmap> loadPhoto(final Context applicationContext, final String contactUid) {
        // Always passes refresh true, so the contact is soft-expired and may be delivered twice.
        return ContactApi.getInstance(applicationContext).fetchContact(contactUid, true)
                .flatMap(new Function<ContactDTO, ObservableSource<Bitmap>>() {
                    @Override
                    public ObservableSource<Bitmap> apply(final ContactDTO contactDTO) throws Exception {
                        if (contactDTO.getImage() > 0) {
                            // combineLatest with a single just() value only passes each photo
                            // through. On failure that includes the placeholder bitmap itself.
                            return Observable.combineLatest(
                                    Observable.just(contactDTO),
                                    ContactApi.getInstance(applicationContext).fetchPhoto(contactUid, contactDTO.getImage() + "").onErrorReturnItem(placeholderBitmap),
                                    new BiFunction<ContactDTO, Bitmap, Bitmap>() {
                                        @Override
                                        public Bitmap apply(ContactDTO contactDTO, Bitmap bitmap) throws Exception {
                                            return bitmap;
                                        }
                                    });
                        } else {
                            // A contact without an image ends the whole stream with an error. This
                            // also cuts off a second, refreshed contact delivery.
                            return Observable.error(new Throwable(""));
                        }
                    }
                });
    }
}
