package video.lumi.findfriends;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Simple helper API for chaining MaterialDialog actions.
 */
class DialogChain extends MaterialDialog.ButtonCallback {

    /**
     * Every argument is a string resource id. Title and content are set along with both button
     * labels.
     */
    static MaterialDialog.Builder createBuilder(Context context, int title, int content,
                                                int positiveText, int negativeText) {
        return new MaterialDialog.Builder(context)
                .aN(title)
                .aO(content)
                .aP(positiveText)
                .aT(negativeText);
    }

    @Override
    public void e(MaterialDialog dialog) {
        // onPositiveClicked runs before onButtonResult(true), so a subclass can act on the choice
        // before the shared result hook.
        super.e(dialog);
        onPositiveClicked();
        onButtonResult(true);
    }

    @Override
    public void f(MaterialDialog dialog) {
        super.f(dialog);
        onButtonResult(false);
    }

    public void onPositiveClicked() {
    }

    public void onButtonResult(boolean positive) {
    }
}
