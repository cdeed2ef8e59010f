package va;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;

import java.util.ArrayList;

import logging.Logger2;

/**
 * Collects operations on the phone's address book and applies them as one batch.
 */
public class BatchOperations {

    private final ContentResolver resolver;
    private final ArrayList<ContentProviderOperation> operations = new ArrayList<>();

    public BatchOperations(ContentResolver resolver) {
        this.resolver = resolver;
    }

    public int size() {
        return operations.size();
    }

    public void add(ContentProviderOperation operation) {
        operations.add(operation);
    }

    /**
     * Applies the collected operations to ContactsContract and starts a new batch. A batch that
     * fails is logged and dropped.
     */
    public void apply() {
        if (operations.isEmpty()) {
            return;
        }
        try {
            resolver.applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (RemoteException | OperationApplicationException e) {
            Logger2.error("BatchOperations", "applying the batch failed: " + e.getMessage());
        }
        operations.clear();
    }
}
