package tasks;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Continuation that ignores its input task and returns a task that completes once every task in
 * the held collection has finished, whatever each one's outcome.
 */
final class CollectAllContinuation implements Continuation<Void, Task<List<Task<?>>>> {
  final Collection<? extends Task<?>> tasks;

  CollectAllContinuation(Collection<? extends Task<?>> collection) {
    tasks = collection;
  }

  @Override
  public final Task<List<Task<?>>> then( Task<Void> task) throws Exception {
    // The collection is copied when the continuation runs, not when it is constructed.
    ArrayList list = new ArrayList();
    list.addAll(tasks);

    return Tasks.whenAllComplete(list);
  }
}
