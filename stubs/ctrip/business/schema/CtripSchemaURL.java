/** Stand-in for the host app's schema URL reader: page name and URL from an app link Uri. */
package ctrip.business.schema;

import android.net.Uri;

public class CtripSchemaURL {
    private final Uri uri;

    public CtripSchemaURL(Uri uri) {
        this.uri = uri;
    }

    // The whole URL, query kept.
    public String getFormatedURL() {
        return uri.toString();
    }

    // The page is the last path segment: scheme://host/page?query.
    public String getFormatedPageName() {
        return uri.getLastPathSegment();
    }
}
