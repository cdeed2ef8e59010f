/*
 * Loads the combined contact info for an address on the IO scheduler, then switches to the main
 * thread. There it shows the contact's bitmap in the given ImageView, or the placeholder drawable
 * when the contact has no photo or the load fails. The subscription is added to the caller's
 * CompositeDisposable, so the caller can cancel it with its own lifecycle.
 */
package com.evrizo.mobile.android;

import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import app.contacts.ContactInfoLoader;

import com.evrizo.mobile.android.rx.services.contacts.model.CombinedContactInfo;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;
import io.reactivex.schedulers.Schedulers;

public class ContactImageLoader {

    public static void loadContactImage(String userAddress, ImageView imageView, int placeholderImage, CompositeDisposable disposables) {
        // With a null or empty address nothing is subscribed and the view is left unchanged; the
        // placeholder is not set either.
        if (!TextUtils.isEmpty(userAddress))
            ContactInfoLoader.loadCombinedInfo(EvrizoApplication.getInstance(), userAddress, true)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<CombinedContactInfo>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            // With a null container the subscription is not tracked anywhere and
                            // simply runs to completion.
                            if (disposables != null) {
                                disposables.add(d);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // The failure path sets the placeholder only when the view still
                            // reports a context.
                            if (imageView.getContext() != null) {
                                imageView.setImageDrawable(ContextCompat.getDrawable(imageView.getContext(), placeholderImage));
                                imageView.invalidate();
                                imageView.postInvalidate();

                            }
                        }

                        @Override
                        public void onNext(CombinedContactInfo combinedContactInfo) {
                            // An image version of -1 or 0 means no photo, so the placeholder is
                            // shown.
                            if (combinedContactInfo.contactDTO.getImage() != -1 && combinedContactInfo.contactDTO.getImage() != 0) {
                                imageView.setImageBitmap(combinedContactInfo.bitmap);
                            } else {
                                imageView.setImageDrawable(ContextCompat.getDrawable(imageView.getContext(), placeholderImage));
                            }

                            imageView.invalidate();
                            imageView.postInvalidate();

                        }

                        @Override
                        public void onComplete() {

                        }
                    });

    }
}
