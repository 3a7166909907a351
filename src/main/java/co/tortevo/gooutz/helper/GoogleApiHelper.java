package co.tortevo.gooutz.helper;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Holds the Google API client that the login screen publishes before sign-in.
 */
public class GoogleApiHelper {
    /**
     * A shared static field that stays null until it is assigned.
     */
    public static GoogleApiClient googleApiClient;
}
