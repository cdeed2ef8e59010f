package databinding;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.evrizo.engine.sdk.Call;

/**
 * Binding of the call chosen for a transfer: the two places of the screen that show it.
 */
public abstract class TransferBinding extends ViewDataBinding {
    public CallLayout firstCallLayout;
    public CallLayout secondCallLayout;

    protected TransferBinding(@Nullable DataBindingComponent bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
    }

    /**
     * A part of the screen that shows one call.
     */
    public interface CallLayout {
        void setCall(@Nullable Call call);
    }
}
