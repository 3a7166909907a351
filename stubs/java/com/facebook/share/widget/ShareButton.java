// Stand-in for the Facebook SDK's ShareButton: a plain button reading "Share"; a click opens an
// ACTION_SEND chooser with the link content's URL as text and its title as subject.
package com.facebook.share.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;

public class ShareButton extends Button {
    private ShareContent shareContent;

    public ShareButton(Context context) {
        this(context, null);
    }

    public ShareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Share");
    }

    public void setShareContent(ShareContent shareContent) {
        this.shareContent = shareContent;
    }

    /** Runs the app's own click listener, if any, then opens the chooser. */
    @Override
    public boolean performClick() {
        super.performClick();
        // Only link content works here, while the SDK's button also shares other content types.
        ShareLinkContent content = (ShareLinkContent) shareContent;
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, String.valueOf(content.getContentUrl()))
                .putExtra(Intent.EXTRA_SUBJECT, content.getContentTitle());
        getContext().startActivity(Intent.createChooser(intent, "Share"));
        return true;
    }
}
