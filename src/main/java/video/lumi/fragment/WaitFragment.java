/*
 * Shows an indeterminate progress bar over a hidden content area that holds a message and an
 * action button, and later swaps to the content. The message and click listener may be set before
 * the view exists; they are kept in fields and applied in onCreateView, which also calls start so
 * the spinner shows first.
 */
package video.lumi.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import video.lumi.R;

public class WaitFragment extends Fragment {

    private ProgressBar progressBar;
    private TextView messageView;
    private String message;
    private View contentView;
    private View.OnClickListener actionListener;
    private Button actionButton;

    public WaitFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_wait, container, false);

        actionButton = (Button) v.findViewById(R.id.wait_action_button);
        contentView = v.findViewById(R.id.wait_content);
        messageView = (TextView) v.findViewById(R.id.wait_message);
        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);

        progressBar.setIndeterminate(true);

        // Applies values given through setMessage or setActionListener before the view was
        // inflated.
        if (message != null) messageView.setText(message);
        if (actionListener != null) actionButton.setOnClickListener(actionListener);

        start();
        return v;
    }

    /**
     * Needs the views assigned in onCreateView; called before that, the fields are still null.
     */
    public void start() {
        progressBar.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.GONE);
    }

    public void stop() {
        progressBar.setVisibility(View.GONE);
    }

    public void setMessage(String message) {
        this.message = message;
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    public void showContent() {
        // Hides the spinner first, then reveals the content that start had set to GONE.
        stop();
        contentView.setVisibility(View.VISIBLE);
    }

    public void setActionListener(View.OnClickListener listener) {
        this.actionListener = listener;
        if (actionButton != null) {
            actionButton.setOnClickListener(listener);
        }
    }
}
