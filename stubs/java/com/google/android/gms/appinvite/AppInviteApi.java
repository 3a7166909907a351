// Stand-in for Google Play services' AppInviteApi: an invitation is the launch intent when that
// intent carries a data URI; without one the result fails. The deep link is never launched here.
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class AppInviteApi {
    private static final int SUCCESS = 0;
    private static final int ERROR = 13;

    public PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client, Activity activity,
                                                                  boolean autoLaunchDeepLink) {
        Intent intent = activity.getIntent();
        if (intent != null && intent.getData() != null) {
            return new PendingResult<>(new AppInviteInvitationResult(new Status(SUCCESS), intent));
        }
        return new PendingResult<>(new AppInviteInvitationResult(new Status(ERROR), null));
    }
}
