/*
 * Combines the success, failure and cancel listener interfaces so one object observes every task
 * outcome.
 */
package tasks;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

interface CompleteListener<T> extends OnSuccessListener<T>, OnFailureListener, OnCanceledListener {}
