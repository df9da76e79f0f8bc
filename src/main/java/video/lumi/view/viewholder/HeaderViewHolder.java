/*
 * A header row that shows a single string. createColoredView inflates the same layout as
 * createView and then sets a background colour, so both kinds of header are bound by the same
 * holder.
 */
package video.lumi.view.viewholder;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import video.lumi.R;

public class HeaderViewHolder extends RecyclingViewHolder {
    private TextView mTextView;

    public static View createColoredView(LayoutInflater inflater, ViewGroup viewGroup, int backgroundColor) {
        View header = HeaderViewHolder.createView(inflater, viewGroup);
        // backgroundColor is a colour value passed to setBackgroundColor, not a resource ID.
        header.setBackgroundColor(backgroundColor);
        return header;
    }

    public static View createView(LayoutInflater inflater, ViewGroup viewGroup) {
        return inflater.inflate(R.layout.brick_grid_header, viewGroup, false);
    }

    public HeaderViewHolder(View v, Activity activity) {
        super(v, activity);
        mTextView = (TextView) v.findViewById(R.id.header_text);
    }

    @Override
    public void bind(Object item) {
        // A null item passes the cast and goes to setText as null.
        bindText((String) item);
    }

    public void bindText(String headerText) {
        mTextView.setText(headerText);
    }
}
