/*
 * Builds two-button MaterialDialogs and turns their button callbacks into simpler hooks for
 * subclasses to override. A positive click calls onPositiveClicked and then onButtonResult(true);
 * a negative click calls only onButtonResult(false).
 */
package video.lumi.findfriends;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Simple helper API for chaining MaterialDialog actions.
 */
class DialogChain extends MaterialDialog.ButtonCallback {

    /**
     * The builder has no callback set, so callers attach a DialogChain to it themselves.
     */
    static MaterialDialog.Builder createBuilder(Context context, int title, int content,
                                                int positiveText, int negativeText) {
        return new MaterialDialog.Builder(context)
                .title(title)
                .content(content)
                .positiveText(positiveText)
                .negativeText(negativeText);
    }

    @Override
    public void onPositive(MaterialDialog dialog) {
        super.onPositive(dialog);
        onPositiveClicked();
        onButtonResult(true);
    }

    @Override
    public void onNegative(MaterialDialog dialog) {
        super.onNegative(dialog);
        onButtonResult(false);
    }

    /**
     * Does nothing by default and runs before onButtonResult on a positive click.
     */
    public void onPositiveClicked() {
    }

    public void onButtonResult(boolean positive) {
    }
}
