package video.lumi.slidingpanel;

import java.util.List;

import video.lumi.api.data.Topic;
import video.lumi.api.data.User;

/**
 * Pairs a user with topics. The list is stored as given and is taken raw by the constructor.
 */
public class SlidingUpPanelFragment$UserTopicContainer {
    final SlidingUpPanelFragment fragment;
    public final User user;
    public final List<Topic> topics;

    SlidingUpPanelFragment$UserTopicContainer(SlidingUpPanelFragment fragment, User user, List topics) {
        this.fragment = fragment;
        this.user = user;
        this.topics = topics;
    }
}
