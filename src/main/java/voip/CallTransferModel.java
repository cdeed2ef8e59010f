/*
 * Backs a call-transfer screen through data binding, reading every call and its state from the
 * CallManager singleton instead of keeping its own call list. confirmTransfer takes the first two
 * sorted calls, asks for confirmation when both are incoming, and passes them to transferCalls,
 * which transfers only when neither call is in a blocked state. The only state kept is the
 * transferred flag: transferCalls sets it and notifies bound views, wasTransferred reads it, and
 * resetTransferred clears it. The hold, swap and transferable checks require the call limit to be
 * reached and at least two calls.
 */
package voip;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.databinding.BaseObservable;

import com.evrizo.engine.sdk.Call;
import com.evrizo.mobile.android.CallManager;
import com.evrizo.mobile.android.R;

import java.util.List;

import databinding.TransferBinding;

public class CallTransferModel extends BaseObservable {
    private final TransferBinding binding;
    /**
     * Set only by a successful transferCalls and cleared only by resetTransferred, so it stays
     * true across later queries until reset.
     */
    private boolean transferred;

    public CallTransferModel(TransferBinding binding) {
        this.transferred = false;
        this.binding = binding;
    }

    /**
     * Returns false with zero or one call; otherwise every call must be reported live by
     * isCallLive, e.g. three calls with one not live gives false.
     */
    private boolean areAllCallsHoldable() {
        boolean result = false;
        final List<Call> calls = CallManager.getInstance().getSortedCalls();
        if (calls.size() > 1) {
            boolean[] states = new boolean[calls.size()];
            for (int i = 0; i < calls.size(); i++) {
                Call call = calls.get(i);
                states[i] = CallManager.getInstance().isCallLive(call);
            }
            result = allTrue(states);
        }
        return result;
    }

    private void transferCalls(Call from, Call to) {
        // Both calls are checked, so the transfer is skipped silently, with the flag unchanged, if
        // either call is holding, resuming or attended-transferring.
        if (canBeTransferred(from) && canBeTransferred(to)) {
            from.transferTo(to);
            transferred = true;
            // Property id 6 is sent to data-binding observers so views bound to it refresh after
            // the flag changes.
            notifyPropertyChanged(6);
        }
    }

    /**
     * True only when the call limit is reached, there are at least two calls and one of them is
     * Connected or BlindTransferring; unlike hasTransferableCall, a Resuming call does not count.
     */
    public boolean hasConnectedCallToTransfer() {
        boolean result = false;
        if (isCallLimitReached()) {
            List<Call> calls = CallManager.getInstance().getSortedCalls();
            if (calls.size() > 1) {
                for (final Call call : calls) {
                    if (call.getCallState() == Call.CallStates.Connected
                            || call.getCallState() == Call.CallStates.BlindTransferring) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Null when no call is current, which resumeCurrentCall treats the same as an empty id.
     */
    String getCurrentCallId() {
        final Call call = CallManager.getInstance().getCurrentCall();
        if (call != null) {
            return call.getUniqueId();
        } else {
            return null;
        }
    }

    public boolean hasTransferableCall() {
        boolean result = false;
        if (CallManager.getInstance().isCallLimitReached()) {
            List<Call> calls = CallManager.getInstance().getSortedCalls();
            if (calls.size() > 1) {
                for (final Call call : calls) {
                    if (call.getCallState() == Call.CallStates.Connected
                            || call.getCallState() == Call.CallStates.Resuming
                            || call.getCallState() == Call.CallStates.BlindTransferring) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    public void resumeCurrentCall() {
        // The id is looked up again in the service and the call resumed only if that lookup finds
        // one; below the call limit nothing happens.
        if (isCallLimitReached() && !TextUtils.isEmpty(getCurrentCallId())) {
            final Call currentCall = CallManager.getInstance().getCallFromService(getCurrentCallId());
            if (currentCall != null) {
                currentCall.resume();
            }
        }
    }

    void selectCall(Call call) {
        binding.firstCallLayout.setCall(call);
        binding.secondCallLayout.setCall(call);
        CallManager.getInstance().setCurrentCall(call);
    }

    public void confirmTransfer(Context context) {
        List<Call> calls = CallManager.getInstance().getSortedCalls();
        // With fewer than two calls there is no dialog and no transfer; otherwise the first sorted
        // call is always transferred to the second.
        if (calls.size() > 1) {
            Call firstCall = calls.get(0);
            Call secondCall = calls.get(1);
            // When both calls are incoming the transfer waits for the positive button, and Cancel
            // only dismisses, so the flag stays false; in any other case the transfer runs at
            // once.
            if (firstCall.isIncoming() && secondCall.isIncoming()) {
                String confirmationMessage = context.getString(R.string.transfer_confirmation_message);
                new AlertDialog.Builder(context)
                        .setMessage(confirmationMessage)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                transferCalls(firstCall, secondCall);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            } else {
                transferCalls(firstCall, secondCall);
            }
        }
    }

    /**
     * Resumes the held call if there is one; only when no call is held and a blind transfer is in
     * progress is the current call put on hold. Below the call limit nothing happens.
     */
    public void toggleHold() {
        if (isCallLimitReached()) {
            final Call heldCall = CallManager.getInstance().getHeldCall();
            if (heldCall != null) {
                heldCall.resume();
            } else {
                // Check for blind transfer
                if (CallManager.getInstance().hasBlindTransferInProgress()) {
                    getCurrentCall().hold();
                }
            }
        }
    }

    private boolean allTrue(boolean[] array) {
        for (boolean t : array) {
            if (!t) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every state other than the three listed counts as transferable, e.g. Connected and
     * BlindTransferring return true.
     */
    private boolean canBeTransferred(Call call) {
        switch (call.getCallState()) {
            case AttendedTransferring:
            case Holding:
            case Resuming:
                return false;
            default:
                return true;
        }
    }

    public Call getCurrentCall() {
        return CallManager.getInstance().getCurrentCall();
    }

    /**
     * Swapping needs the call limit reached, at least two calls that are all live, and no
     * conference.
     */
    public boolean canSwapCalls() {
        return isCallLimitReached() && areAllCallsHoldable() && !CallManager.getInstance().hasConference();
    }

    public boolean wasTransferred() {
        return this.transferred;
    }

    public boolean isCallLimitReached() {
        return CallManager.getInstance().isCallLimitReached();
    }

    void resetTransferred() {
        this.transferred = false;
    }
}
