/*
 * Pairs a site with a mutable selected flag for one result row; the flag defaults to false.
 */
package video.lumi.publisher;

import video.lumi.api.data.Site;

public class SiteHolder {
    public final Site site;
    public boolean selected;

    public SiteHolder(final Site site) {
        this.site = site;
    }

    public SiteHolder(final Site site, final boolean selected) {
        this(site);
        this.selected = selected;
    }
}
