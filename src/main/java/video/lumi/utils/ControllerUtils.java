/*
 * Base for observer-style controllers that keep a listener list and broadcast through a
 * ListenerRunnable calling the right method on each listener.
 */
package video.lumi.utils;

import java.util.ArrayList;
import java.util.List;

public class ControllerUtils {

    public static interface ListenerRunnable<Listener> {
        void notifyListener(Listener listener);
    }

    public static abstract class Controller<Listener> {
        private List<Listener> mListeners = new ArrayList<Listener>();

        /**
         * No duplicate check: a listener added twice is notified twice, and removeListener drops
         * one entry.
         */
        public void addListener(Listener listener) {
            mListeners.add(listener);
        }

        public void removeListener(Listener listener) {
            mListeners.remove(listener);
        }

        public void unregisterAll() {
            mListeners.clear();
        }

        protected void notifyListeners(ListenerRunnable<Listener> runnable) {
            // Iterates a copy, so a listener may add or remove listeners, itself included,
            // mid-broadcast; changes apply from the next broadcast.
            List<Listener> tempListeners = new ArrayList<Listener>(mListeners);
            for (Listener listener : tempListeners) {
                runnable.notifyListener(listener);
            }
        }
    }
}
