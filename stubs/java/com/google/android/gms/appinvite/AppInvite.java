// Stand-in for Google Play services' AppInvite: the API to build a GoogleApiClient with and the
// AppInviteApi that reads an invitation from the launch intent.
package com.google.android.gms.appinvite;

import com.google.android.gms.common.api.Api;

public final class AppInvite {
    public static final Api<Void> API = new Api<>("AppInvite.API");

    public static final AppInviteApi AppInviteApi = new AppInviteApi();

    private AppInvite() {
    }
}
