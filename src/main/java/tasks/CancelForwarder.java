package tasks;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.OnTokenCanceledListener;

/**
 * Tells callback that the token was cancelled once the token's completion source succeeds.
 */
final class CancelForwarder implements OnSuccessListener<Void> {
  private final OnTokenCanceledListener callback;

  CancelForwarder(CancellationTokenImpl token, OnTokenCanceledListener callback) {
    this.callback = callback;
  }

  @Override
  public final void onSuccess(Void result) {
    callback.onCanceled();
  }
}
