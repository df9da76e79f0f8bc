package video.lumi.swipe;

import android.view.View;

import video.lumi.api.data.Topic;

/**
 * Click listener bound to one Topic. Each instance reports its own topic together with the clicked
 * view.
 */
final class PageFragment$$Lambda$21 implements View.OnClickListener {
    private final PageFragment fragment;
    private final Topic topic;

    private PageFragment$$Lambda$21(PageFragment fragment, Topic topic) {
        this.fragment = fragment;
        this.topic = topic;
    }

    public static View.OnClickListener create(PageFragment fragment, Topic topic) {
        return new PageFragment$$Lambda$21(fragment, topic);
    }

    @Override
    public void onClick(View view) {
        this.fragment.onTopicClicked(this.topic, view);
    }
}
