package video.lumi.swipe;

import android.view.View;

import video.lumi.api.data.Site;

/**
 * Click listener bound to one Site. It passes the fragment, that site and the clicked view to
 * PageFragment.access$7700.
 */
final class PageFragment$$Lambda$9 implements View.OnClickListener {
    private final PageFragment fragment;
    private final Site site;

    private PageFragment$$Lambda$9(PageFragment fragment, Site site) {
        this.fragment = fragment;
        this.site = site;
    }

    public static View.OnClickListener create(PageFragment fragment, Site site) {
        return new PageFragment$$Lambda$9(fragment, site);
    }

    @Override
    public void onClick(View view) {
        PageFragment.access$7700(this.fragment, this.site, view);
    }
}
