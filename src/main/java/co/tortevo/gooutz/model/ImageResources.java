/*
 * Holds two static arrays of four drawable resource ids each; the first and third entries are the
 * same drawables in both arrays.
 */
package co.tortevo.gooutz.model;

import co.tortevo.gooutz.R;

public class ImageResources{

    public static final Integer[] welcomeBackgrounds = {R.drawable.welcome_bg,
            R.drawable.welcome_bg_two,
            R.drawable.welcome_bg_three,
            R.drawable.welcome_bg_four};

    public static final Integer[] searchBackgrounds = {R.drawable.welcome_bg,
        R.drawable.search_two,
        R.drawable.welcome_bg_three,
            R.drawable.search_bar};
}
