/*
 * Base holder for a compact person row. createView inflates item_person_compact without attaching
 * it to the parent. The constructor looks up the name text and avatar views once, so subclasses
 * only fill them in bind. Each holder also gets its own API object from the application, created
 * with the activity and this holder as owner.
 */
package video.lumi.view.viewholder;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.api.LumiApi;
import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.layout.AvatarImageView;

public abstract class PersonCompactViewHolder<T> extends RecyclingViewHolder<T> {

    public static View createView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.item_person_compact, parent, false);
    }

    protected final View mView;
    protected final TextView nameView;
    protected final AvatarImageView avatarView;
    protected final LumiApi api;

    public PersonCompactViewHolder(View view, Activity activity) {
        // Passes a null ImageManager through to the superclass.
        this(view, activity, null);
    }

    public PersonCompactViewHolder(View view, Activity activity, ImageManager imageManager) {
        super(view, activity, imageManager);

        // This uses getActivity() from the superclass, so it must come after the super call.
        this.api = LumiApplication.getApplicationInstance().createApiWithOwner(getActivity(), this);
        mView = view;
        nameView = (TextView) view.findViewById(R.id.userName);
        avatarView = (AvatarImageView) view.findViewById(R.id.avatar);
    }
}
