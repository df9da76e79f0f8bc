/*
 * Shows a single message string in a list row that is itself a TextView.
 */
package video.lumi.view.viewholder;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import video.lumi.R;

public class NoResultsViewHolder extends RecyclingViewHolder {

    private TextView messageView;

    @Override
    public void bind(Object o) {
        setMessage((String) o);
    }

    public NoResultsViewHolder(View view, Activity activity) {
        super(view, activity);
        // The root view is cast to TextView, so the item_no_results layout's root must be a
        // TextView.
        messageView = (TextView) view;
    }

    public static View inflate(LayoutInflater inflater, ViewGroup parent) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent only supplies
        // the layout params.
        return inflater.inflate(R.layout.item_no_results, parent, false);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }
}
