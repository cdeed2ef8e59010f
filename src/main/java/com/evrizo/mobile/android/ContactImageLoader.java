package com.evrizo.mobile.android;

import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import app.contacts.ContactInfoLoader;

import com.evrizo.mobile.android.rx.services.contacts.model.CombinedContactInfo;

/**
 * Fills an ImageView from contact info, falling back to placeholderImage.
 */
public class ContactImageLoader {

    /**
     * A null or empty address does nothing, and the view keeps its current image. disposables may
     * be null.
     */
    public static void loadContactImage(String userAddress, ImageView imageView, int placeholderImage, qb.a_2 disposables) {
        if (!TextUtils.isEmpty(userAddress))
            ContactInfoLoader.loadCombinedInfo(EvrizoApplication.getInstance(), userAddress, true)
                    .M(cc.a_2.b())
                    .B(ob.b_2.c())
                    .e(new pb.i_2<CombinedContactInfo>() {
                        @Override
                        public void b(qb.b_2 d) {
                            // The handle is added to disposables only when a container was given.
                            if (disposables != null) {
                                disposables.c(d);
                            }
                        }

                        @Override
                        public void a(Throwable e) {
                            if (imageView.getContext() != null) {
                                imageView.setImageDrawable(ContextCompat.getDrawable(imageView.getContext(), placeholderImage));
                                imageView.invalidate();
                                imageView.postInvalidate();

                            }
                        }

                        @Override
                        public void d(CombinedContactInfo combinedContactInfo) {
                            // A photo id of -1 or 0 means there is no photo, so the placeholder is
                            // shown.
                            if (combinedContactInfo.contactDTO.getPhotoId() != -1 && combinedContactInfo.contactDTO.getPhotoId() != 0) {
                                imageView.setImageBitmap(combinedContactInfo.bitmap);
                            } else {
                                imageView.setImageDrawable(ContextCompat.getDrawable(imageView.getContext(), placeholderImage));
                            }

                            imageView.invalidate();
                            imageView.postInvalidate();

                        }

                        @Override
                        public void c() {

                        }
                    });

    }
}
