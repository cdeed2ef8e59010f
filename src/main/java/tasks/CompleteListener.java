package tasks;

/**
 * A single listener type that receives success, failure and cancellation callbacks.
 */
interface CompleteListener<T> extends OnSuccessListener<T>, OnFailureListener, OnCanceledListener {}
