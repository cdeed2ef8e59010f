package tasks;

/**
 * Marks the holder that a BlockingListener is created for; it has no members.
 */
interface TaskOwner {}
