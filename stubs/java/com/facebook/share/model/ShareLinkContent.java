// Stand-in for the Facebook SDK's ShareLinkContent: a link to post.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent extends ShareContent {
    private ShareLinkContent(Uri contentUrl) {
        super(contentUrl);
    }

    @Override
    public String toString() {
        return "ShareLinkContent{" + getContentUrl() + "}";
    }

    /**
     * Sets only the link. The SDK's builder also takes a quote.
     */
    public static final class Builder {
        private Uri contentUrl;

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(contentUrl);
        }
    }
}
