package sollerix.lib.navigation;

import java.util.ArrayList;

/**
 * An action queue (FIFO) that accepts objects that have an execute method. Once 5 non persistent items are
 * pending, the oldest non persistent item is dropped without being executed. Away from this, this class has a
 * flush method that will execute all non persistent queue objects and clean the queue.
 * <p/>
 * It may ask for the persistent status as well, so if the item gets a true, it is always kept on the queue and
 * this way it is never dropped on the 5 items limit.
 */
public class ActionQueue {

    public interface Action {
        /**
         * If this gets true, item is added/kept on the queue
         *
         * @return true if the item is persistent
         */
        boolean isPersistent();

        /**
         * Action execution
         */
        public void execute();
    }

    /**
     * Stays null until reset() is called. Every method except clear() reads it without a check, so
     * reset() must run before the first push.
     */
    private static ArrayList<Action> items;

    public static void reset() {
        items = new ArrayList<Action>();
    }

    /**
     * Pushes a new action to the queue. Execution depends on the queue rules
     *
     * @param action
     */
    public static synchronized void push(Action action) {
        // We know we don't want the same items twice together
        if (items.size() > 0 && items.get(items.size() - 1).getClass() == action.getClass()) {
            // Only the newest item is compared, and only by class. A same-class action pushed
            // right after another is dropped without running. The same class can still appear
            // twice if another class sits between them.
            return;
        }

        items.add(action);

        // The persistent action is added before flush, so flush copies it into the new list and it
        // stays queued.
        if (action.isPersistent()) {
            // A persistent item executes all pending non persistent items
            flush();
        } else {
            // This caps the pending count at 4 after every push. With 4 pending, a fifth push
            // counts 5 and the oldest non persistent item is dropped.
            if (countPending() < 5) return;
            dropOldest();
        }
    }

    /**
     * Count of non persistent items on the queue
     *
     * @return the number of non persistent items pending of execution
     */
    public static synchronized int countPending() {
        int result = 0;
        for (Action i : items) {
            if (!i.isPersistent()) result++;
        }
        return result;
    }

    /**
     * Removes the first item of the same class from the queue WITHOUT executing it
     *
     * @param action
     */
    public static synchronized void remove(Action action) {
        int index = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getClass() == action.getClass()) {
                index = i;
                break;
            }
        }
        if (index < 0) return;
        items.remove(index);
    }

    /**
     * Removes the oldest non persistent action WITHOUT executing it
     */
    public static synchronized void dropOldest() {
        int index = -1;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isPersistent()) {
                index = i;
                break;
            }
        }
        if (index < 0) return;
        items.remove(index);
    }

    /**
     * Executes and removes all non-persistent actions
     */
    public static synchronized void flush() {
        ArrayList<Action> newList = new ArrayList<Action>();

        for (int i = 0; i < items.size(); i++) {
            Action action = items.get(i);
            if (action.isPersistent()) newList.add(action);
            else {
                // Actions run in insertion order while the class lock is held.
                action.execute();
            }
        }

        items.clear();
        // Persistent items keep their relative order in the new list.
        items = newList;
    }

    /**
     * Removes all items on the queue.
     */
    public static synchronized void clear() {
        // This lets clear() be called before reset().
        if (items == null) return;
        items.clear();
        items = new ArrayList<Action>();
    }
}
