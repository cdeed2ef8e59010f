/*
 * Callback contract for batches of chats that were created, updated or deleted.
 */
package app.chat.settings;

import java.util.List;

public interface ChangeListener<V> {

    void onCreated(List<V> chats);

    void onUpdated(List<V> chats);

    void onDeleted(List<V> chats);
}
