// Stand-in for Google Play services' AppInviteReferral: the deep link is the intent's data URI.
package com.google.android.gms.appinvite;

import android.content.Intent;

public final class AppInviteReferral {
    private AppInviteReferral() {
    }

    public static String getDeepLink(Intent referralIntent) {
        return referralIntent.getDataString();
    }
}
