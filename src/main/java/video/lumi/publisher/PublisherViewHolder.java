/*
 * Binds one site row: the logo loads asynchronously with a fallback drawable, beside the display
 * name, the URL, and a follow toggle that mirrors the holder's selected flag. Tapping the toggle
 * flips that flag and calls subscribe or unsubscribe on the shared controller.
 */
package video.lumi.publisher;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import video.lumi.R;
import video.lumi.api.LumiApi;
import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.layout.AsyncRoundedImageView;
import video.lumi.utils.AsyncImageLoader;
import video.lumi.utils.Views;
import video.lumi.view.viewholder.RecyclingViewHolder;

public class PublisherViewHolder extends RecyclingViewHolder {

    private final AsyncRoundedImageView thumbnail;
    private final TextView titleView;
    private final TextView subtitleView;
    protected final ToggleButton toggleButton;
    private final PublisherController controller;

    @Override
    public void bind(Object item) {
        // The cast means any bound item that isn't a SiteHolder throws ClassCastException.
        bind((SiteHolder) item);
    }

    public static View inflate(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.item_publisher, parent, false);
    }

    public PublisherViewHolder(View view, Activity context,
            ImageManager imageManager, PublisherController controller) {
        super(view, context, imageManager);

        thumbnail = Views.findViewInView(view, R.id.site_logo);
        titleView = Views.findViewInView(view, R.id.site_name);
        subtitleView = Views.findViewInView(view, R.id.site_description);
        toggleButton = Views.findViewInView(view, R.id.follow);
        this.controller = controller;
    }

    public void bind(SiteHolder item) {

        AsyncImageLoader.loadImage(thumbnail,
                LumiApi.getSiteLogoUrl(item.site),
                getImageManager(),
                R.drawable.fallback_logo_view);

        titleView.setText(item.site.getDisplayName());
        subtitleView.setText(item.site.getUrl());

        toggleButton.setChecked(item.selected);
        // The holder is recycled, so the listener is replaced on each bind to act on the current
        // item.
        toggleButton.setOnClickListener((v) -> onToggle(item, v));
    }

    private void onToggle(SiteHolder item, View v) {
        // The flag lives on the SiteHolder, so rebinding the same item keeps the new state. The
        // button is then set from the flag rather than left to toggle itself.
        item.selected = !item.selected;
        toggleButton.setChecked(item.selected);
        if (item.selected) {
            controller.subscribe(item.site);
        } else {
            controller.unsubscribe(item.site);
        }
    }
}
