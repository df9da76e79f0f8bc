package video.lumi.topic;

import video.lumi.api.data.Topic;

/**
 * Pairs a topic with its follow state so rows can flip it.
 */
public class TopicHolder { // why does topic not already have selected state?
    public final Topic topic;
    public boolean selected;

    public TopicHolder(Topic topic, boolean selected) {
        this.topic = topic;
        this.selected = selected;
    }
}
