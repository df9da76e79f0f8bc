/*
 * Adds a brick image to the shared story card. The constructor finds the image view once. Each
 * bind lets the base class set up the card, then draws the brick through the application's image
 * manager. A click on the image reports the bound position to the subclass's onItemAction, like
 * the title and skip clicks do.
 */
package video.lumi.timeline;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.api.LumiApi;
import video.lumi.api.TimelineType;
import video.lumi.api.data.Brick;
import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.layout.BrickImageView;
import video.lumi.utils.Views;

abstract class BaseImageStoryViewHolder extends BaseStoryViewHolder {

    private final BrickImageView imageView;

    /**
     * This variant inflates row_story_base rather than the base's row_story_card, and it leaves
     * attaching the row to the RecyclerView.
     */
    static View inflateImageStory(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.row_story_base, parent, false);
    }

    BaseImageStoryViewHolder(Activity activity, LumiApi api, View itemView) {
        super(activity, api, itemView);
        imageView = Views.findViewInView(itemView, R.id.story_image);
    }

    @Override
    void bind(final TimelineType type, final Brick brick, final int position) {
        // The shared views are bound first, and the image is added on top for the same brick.
        super.bind(type, brick, position);
        ImageManager imageManager = LumiApplication.getApplicationInstance().getImageManager();
        imageView.setBrickImage(brick, imageManager, 1.0f);
        // The listener is replaced on every bind, so a recycled view reports the position it was
        // last bound to.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onImageClick(v, position);
            }
        });
    }

    private void onImageClick(View v, int position) {
        onItemAction(position);
    }

}
