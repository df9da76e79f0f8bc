package video.lumi.swipe;

import com.android.volley.Response$ErrorListener;
import com.android.volley.VolleyError;

import video.lumi.api.data.Site;

/**
 * Error listener for a site request. It captures only the Site, so it holds no reference to the
 * fragment.
 */
final class PageFragment$$Lambda$11 implements Response$ErrorListener {
    private final Site site;

    private PageFragment$$Lambda$11(Site site) {
        this.site = site;
    }

    public static Response$ErrorListener create(Site site) {
        return new PageFragment$$Lambda$11(site);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        PageFragment.access$9100(this.site, error);
    }
}
