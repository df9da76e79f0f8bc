/*
 * Shows a horizontal row of video items from an array of Brick objects, with an extra padding row
 * before and after them. getItemCount and getItemViewType build the padded layout,
 * onCreateViewHolder turns view type 0 into a VideoViewHolder and 1 into a padding holder, and
 * onBindViewHolder shifts the position by one to reach the brick. setBricks replaces the data and
 * redraws everything unless the first brick is unchanged. Thumbnail loaders handed in through
 * addPlayer are kept so that releasePlayers can release them all at once.
 */
package video.lumi.timeline;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.youtube.player.YouTubeThumbnailLoader;

import java.util.ArrayList;
import java.util.List;

import video.lumi.R;
import video.lumi.api.LumiApi;
import video.lumi.api.data.Brick;

class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity activity;
    private final boolean compact;
    /**
     * Loaders collected through addPlayer; releasePlayers calls release on each of them.
     */
    private List<YouTubeThumbnailLoader> players = new ArrayList<>();
    private Brick[] bricks = new Brick[0];
    private LumiApi api;

    VideoListAdapter(Activity activity, LumiApi api, boolean compact) {
        this.activity = activity;
        this.api = api;
        this.compact = compact;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // View types come from getItemViewType: 0 for a brick row, 1 for a padding row at either
        // end.
        switch (viewType) {
            case 0:
                holder = new VideoViewHolder(
                        activity, api, VideoViewHolder.inflate(inflater, parent), VideoListAdapter.this, compact);
                break;
            case 1:
                holder = new VideoPaddingViewHolder(VideoPaddingViewHolder.inflatePaddingView(inflater, parent));
                break;
            default:
                throw new IllegalArgumentException("Invalid view type");

        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Padding holders have nothing to bind. Brick rows are offset by one because position 0 is
        // the leading padding row, so position 1 shows bricks[0].
        if (holder instanceof VideoViewHolder) {
            ((VideoViewHolder)holder).bind(bricks[position - 1]);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 bricks the count is 5: positions 0 and 4 are padding (type 1) and positions 1 to
        // 3 are bricks (type 0).
        if (position == 0 || position == getItemCount() - 1) { // The first item and the last item
            return 1;
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        // An empty array gives zero rows, so no lone padding rows appear when there is nothing to
        // show.
        if (bricks.length > 0) { // Add padding
            return bricks.length + 2;
        }
        return bricks.length;
    }

    void setBricks(Brick[] bricks) {
        // Only the first elements are compared. A new array that starts with an equal brick is
        // ignored even if the rest differs. When either array is empty, the new one is always
        // taken.
        if (!hasSameFirstBrick(bricks)) {
            this.bricks = bricks;
            notifyDataSetChanged();
        }
    }

    /**
     * Check if both sets has the same item in the first position
     */
    private boolean hasSameFirstBrick(Brick[] bricks) {
        return this.bricks.length > 0 && bricks.length > 0 && this.bricks[0].equals(bricks[0]);
    }

    void releasePlayers() {
        for (YouTubeThumbnailLoader player : players) {
            player.release();
        }
    }

    void addPlayer(YouTubeThumbnailLoader player) {
        players.add(player);
    }

    static class VideoPaddingViewHolder extends RecyclerView.ViewHolder {

        VideoPaddingViewHolder(View itemView) {
            super(itemView);
        }

        static View inflatePaddingView(LayoutInflater inflater, ViewGroup parent) {
            return inflater.inflate(R.layout.view_brick_video_carousel_padding, parent, false);
        }
    }
}
