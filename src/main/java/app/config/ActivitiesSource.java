package app.config;

import com.evrizo.mobile.android.rx.services.configuration.model.ActivitiesDTO;

import reactive.ObservableSource;

/**
 * Adds no members; only binds the observable source to ActivitiesDTO.
 */
class ActivitiesSource implements ObservableSource<ActivitiesDTO> {
}
