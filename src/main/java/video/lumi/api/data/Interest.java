package video.lumi.api.data;

/**
 * Base type for things shown to the user with a priority and a name.
 */
public abstract class Interest {

    /**
     * The priority of this interest.
     * @return Priority
     */
    public abstract int getPriority();

    /**
     * The text for the user to see that binds to this interest.
     * @return The display name
     */
    public abstract String getDisplayName();

}
