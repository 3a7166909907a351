// Stand-in for the Facebook SDK's ShareContent: the shared link.
package com.facebook.share.model;

import android.net.Uri;

/**
 * Not Parcelable here, unlike the SDK's ShareContent.
 */
public abstract class ShareContent<P extends ShareContent, E extends ShareContent.Builder<P, E>> {
    private final Uri contentUrl;

    protected ShareContent(Builder<P, E> builder) {
        contentUrl = builder.contentUrl;
    }

    public Uri getContentUrl() {
        return contentUrl;
    }

    public abstract static class Builder<P extends ShareContent, E extends Builder<P, E>> {
        private Uri contentUrl;

        @SuppressWarnings("unchecked")
        public E setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return (E) this;
        }
    }
}
