package video.lumi;

import java.util.ArrayList;
import java.util.List;

import video.lumi.api.data.Brick;

public class BrickListMerger {
    public interface MergeListener {
        void onMoved(int fromPosition, int toPosition);
        void onInserted(int position);
        void onAppended(int firstPosition, int count);
    }

    /**
     * Both lists must be in descending compareKey order. Each change is reported at once, so
     * listener positions match into at that moment. A from item whose key equals the one at the
     * scan position is dropped, and the existing item is kept. from is copied, not modified.
     */
    public static void merge(List<Brick> into, List<Brick> from, MergeListener listener) {
        List<Brick> left = new ArrayList<>(from);

        int scannedInto = 0;

        while (!left.isEmpty() && scannedInto < into.size()) {
            Brick candidate = left.get(0);

            Brick scanned = into.get(scannedInto);

            // The candidate sorts ahead of the scan position. It is moved there if into already
            // holds it (by equals), otherwise inserted. scannedInto then points at it, so the next
            // candidate is compared with it.
            if (isGreater(candidate, scanned)) {
                left.remove(0);
                int fromIndex = into.indexOf(candidate);
                boolean wasFound = fromIndex != -1;
                if (wasFound) {
                    into.remove(fromIndex);
                    // Removing an item ahead of the scan position shifts the scanned item left.
                    if (fromIndex < scannedInto) {
                        scannedInto--;
                    }
                }
                into.add(scannedInto, candidate);

                if (wasFound) {
                    listener.onMoved(fromIndex, scannedInto);
                } else {
                    listener.onInserted(scannedInto);
                }
            } else if (isEqual(candidate, scanned)) {
                left.remove(0);
                scannedInto++;
            } else if (isLess(candidate, scanned)) {
                scannedInto++;
            }
        }


        // What is left sorts after every item in into. It is appended as one batch, without a
        // duplicate check.
        if (!left.isEmpty()) {
            int firstPosition = into.size();
            int count = left.size();
            into.addAll(left);
            listener.onAppended(firstPosition, count);
        }
    }

    private static boolean isGreater(Brick one, Brick two) {
        return one.compareKey(two) > 0;
    }

    private static boolean isLess(Brick one, Brick two) {
        return one.compareKey(two) < 0;
    }

    private static boolean isEqual(Brick one, Brick two) {
        return one.compareKey(two) == 0;
    }
}
