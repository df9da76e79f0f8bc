/*
 * Keeps the list of bricks and maps each adapter position to a view type and a brick index, and
 * rebuilds that map lazily whenever its size no longer matches the brick count. Every position is
 * built as type 0, an article brick, pointing at the brick with the same index. The adapter reads
 * types, counts and bricks through this class, creates and binds holders with it, and removes
 * bricks through removeBrick.
 */
package video.lumi.fragment.bricklist;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import video.lumi.R;
import video.lumi.api.TimelineType;
import video.lumi.api.data.Brick;

public class BrickList {

    protected final List<Brick> bricks;
    /**
     * The map is replaced as a whole list rather than edited in place, so a reader sees either the
     * old map or the fully built new one.
     */
    protected volatile List<BrickPosition> brickPositions;

    public BrickList() {
        bricks = new ArrayList<>();
        brickPositions = new ArrayList<>();
    }

    public int getType(int position) {
        rebuildPositions();
        return brickPositions.get(position).type;
    }

    protected int getBrickIndex(int position) {
        rebuildPositions();
        return brickPositions.get(position).index;
    }

    public int size() {
        rebuildPositions();
        return brickPositions.size();
    }

    public List<Brick> getBricks() {
        return bricks;
    }

    public Brick getBrick(int position) {
        // Type 0 is an article brick
        if (getType(position) != 0) return null;
        return bricks.get(getBrickIndex(position));
    }

    /**
     * Removes a brick and returns the position from which it was removed
     *
     * @param brick the {@link Brick} to be removed
     * @return the position from which the {@link Brick} was removed, or null if it was not in the list
     */
    public Integer removeBrick(Brick brick) {
        // The lookup below uses the map before it is rebuilt. brickPositions still has the old
        // size, so the removed brick's index is still listed there, and the next size or type call
        // sees the count mismatch and rebuilds. Example: with bricks A, B and C, removing B gives
        // index 1 and returns position 1.
        int index = bricks.indexOf(brick);
        if (index > -1) {
            bricks.remove(index);
            for (int i = 0; i < brickPositions.size(); i++) {
                BrickPosition brickPos = brickPositions.get(i);
                if (brickPos.type == 0
                        && brickPos.index == index) {
                    return i;
                }
            }
            throw new RuntimeException("Couldn't find the article brick specified within mBrickPositions");
        }
        return null;
    }

    public BrickViewHolder createViewHolder(ViewGroup parent, int viewType, Activity activity,
                                            ImageManager imageManager,
                                            final BrickListRecyclerAdapter adapter,
                                            TimelineType timelineType) {

        View v;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 0:
                v = inflater.inflate(R.layout.item_article, parent, false);
                return new BrickViewHolder(v, adapter, activity, imageManager, timelineType);
            default:
                throw new IllegalArgumentException("Invalid view type");
        }
    }

    public void bindViewHolder(BrickViewHolder holder, int position) {
        holder.bind(bricks.get(getBrickIndex(position)),
                position);
    }

    protected void rebuildPositions() {
        // Only a change in count triggers a rebuild, so replacing bricks without changing their
        // number keeps the same map; this works because each entry is (0, i).
        if (brickPositions.size() != bricks.size()) {
            final List<BrickPosition> brickPositions = new ArrayList<>();

            for (int i = 0; i < bricks.size(); i++) {
                // Convert brick to position data
                brickPositions.add(new BrickPosition(0, i));
            }

            // Swap the new position list in
            this.brickPositions = brickPositions;
        }
    }

    public static class BrickPosition {

        public int type;
        public int index;

        public BrickPosition(int type, int index) {
            this.type = type;
            this.index = index;
        }

    }

}
