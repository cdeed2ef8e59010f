/*
 * Abstract base for RxJava sources that emit ActivitiesDTO values; each subclass supplies the
 * subscribe logic.
 */
package app.config;

import com.evrizo.mobile.android.rx.services.configuration.model.ActivitiesDTO;

import io.reactivex.ObservableOnSubscribe;

abstract class ActivitiesSource implements ObservableOnSubscribe<ActivitiesDTO> {
}
