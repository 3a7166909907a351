/*
 * Exercises a camera photo upload, listing, posting and removing comments, rating, and reporting a
 * shop against the test server, as a signed-in user or as a guest. Sign-in is simulated by storing
 * a Profile under AppConfig.defaultUserName. The helpers chain the real UI steps: typing, tapping
 * send, answering the star-rating dialog, and waiting for the next alert dialog that is not a
 * progress dialog. Several tests reopen the same screen to see what the server kept, so server
 * state carries from one step to the next within a test.
 */
package co.tortevo.gooutz;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import co.tortevo.gooutz.model.Profile;
import co.tortevo.gooutz.util.AppConfig;
import co.tortevo.gooutz.util.PrefsHelper;

/** Posting a photo, comments, reporting a shop, and the comment rules. */
public class PostJobsTest extends AppTest {

    /**
     * The Robolectric application, used as the context for the stored profile and for granting the
     * camera permission.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The profile an e-mail login stores: name and user id. */
    private void signIn(String userId, String name) {
        // Only the first name and user id are set; the tests check that this name appears on the
        // user's posts and that only this id's comments get a remove button.
        Profile user = new Profile();
        user.setFirstName(name);
        user.setUserId(userId);
        PrefsHelper.putObject(app, AppConfig.defaultUserName, user);
    }



    /** Waits for a new alert dialog after the given one and returns its message. */
    private static String nextNotice(AlertDialog before) {
        // Compares by identity with the dialog passed in, so a new notice is seen even if its text
        // repeats. Progress dialogs are also alert dialogs and are skipped, so only a message
        // notice counts. Passing null accepts any such dialog.
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Opens the comments of the shop from its details and waits for the given number of rows. */
    private CommentsActivity comments(String shopId, int rows) {
        // Opens the shop details, taps its comment button and starts the comments screen from the
        // resulting intent. The wait counts laid-out child rows, so rows must equal the number of
        // comments visible on screen.
        CommentsActivity c = start(CommentsActivity.class, click(open(shopId), R.id.tv_comment));
        ListView list = c.findViewById(R.id.listview);
        assertTrue(waitFor(() -> list.getChildCount() == rows));
        return c;
    }

    private static List<String> row(CommentsActivity c, int i) {
        return texts(((ListView) c.findViewById(R.id.listview)).getChildAt(i));
    }

    /** Types a comment, gives it stars and sends it; returns the notice that follows. */
    private static String post(CommentsActivity c, String comment) {
        ((EditText) c.findViewById(R.id.edt_comment)).setText(comment);
        // Sending first shows the star-rating dialog; the notice waited for is the one newer than
        // that dialog, so the rating dialog is never taken for the answer.
        c.findViewById(R.id.ll_send).performClick();
        return nextNotice(stars(4));
    }

    /** Gives the stars in the rating dialog that shows and confirms it. */
    private static AlertDialog stars(int n) {
        // Takes the latest alert dialog to be the rating dialog shown by the preceding tap, and
        // returns it so callers can wait for a notice newer than it.
        AlertDialog stars = ShadowAlertDialog.getLatestAlertDialog();
        ((RatingBar) stars.findViewById(R.id.ratingBar)).setRating(n);
        stars.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return stars;
    }

    /** Taps remove on the first row and confirms it. */
    private static void remove(CommentsActivity c) {
        ((ListView) c.findViewById(R.id.listview)).getChildAt(0).findViewById(R.id.close).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static int rows(CommentsActivity c) {
        // Counts laid-out row views, not adapter items.
        return ((ListView) c.findViewById(R.id.listview)).getChildCount();
    }

    @Test
    public void postPhoto() {
        signIn("2", "Ko Min");
        ShopsDetailActivity a = open("105");
        // Camera not granted yet: it is asked for and nothing opens.
        click(a, R.id.ll_camera);
        // The camera permission is not granted yet, so the first tap only requests CAMERA and
        // starts no activity.
        assertArrayEquals(new String[]{CAMERA}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertNull(next(a));
        // Once the permission is granted, the same tap starts the photo post screen.
        shadowOf(app).grantPermissions(CAMERA);
        RecommendPhotoPostActivity p = start(RecommendPhotoPostActivity.class, click(a, R.id.ll_camera));
        Intent camera = click(p, R.id.ll_take_photo);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Feeds the capture result back as a 40x30 bitmap under the "data" extra, the thumbnail
        // key that ACTION_IMAGE_CAPTURE results use.
        shadowOf(p).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        p.findViewById(R.id.ll_post).performClick();
        assertEquals(p.getString(R.string.photo_post_thanks), nextNotice(null));
        // The neutral button closes the thanks notice, after which the post screen must finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(waitFor(p::isFinishing));

        // The shop's photo strip now starts with it, posted by the user.
        ShopsDetailActivity b = open("105");
        RecyclerView strip = b.findViewById(R.id.cardView);
        // The strip must hold three items. The new photo is expected first, with the poster's name
        // and an uploads image URL.
        assertTrue(waitFor(() -> strip.getChildCount() == 3));
        strip.getChildAt(0).findViewById(R.id.coverImageView).performClick();
        Intent full = next(b);
        assertEquals("Ko Min", full.getStringExtra(FullImageActivity.NAME_EXTRA));
        assertTrue(full.getStringExtra(FullImageActivity.URL_EXTRA).contains("/images/uploads/"));
    }

    @Test
    public void commentsListAndPost() {
        signIn("2", "Ko Min");
        // Shop 561 starts with one comment by another user, so that row's remove button is hidden.
        CommentsActivity c = comments("561", 1);
        assertEquals(View.INVISIBLE, c.findViewById(R.id.no_comment).getVisibility());
        assertTrue(row(c, 0).containsAll(List.of("Aye Aye", "Great view at sunset.")));
        assertEquals(View.INVISIBLE, ((ListView) c.findViewById(R.id.listview)).getChildAt(0).findViewById(R.id.close).getVisibility());

        assertEquals("Thank you! Your comment will show after review.", post(c, "Lovely rooftop."));
        // A successful post clears the input.
        assertEquals("", ((EditText) c.findViewById(R.id.edt_comment)).getText().toString());
        // Newest first, with the remove button on the user's own comment.
        CommentsActivity again = comments("561", 2);
        assertTrue(row(again, 0).containsAll(List.of("Ko Min", "Lovely rooftop.")));
        assertEquals(View.VISIBLE, ((ListView) again.findViewById(R.id.listview)).getChildAt(0).findViewById(R.id.close).getVisibility());
    }

    @Test
    public void secondCommentRefusedUntilOwnCommentRemoved() {
        signIn("1", "Aye Aye");
        // User 1 already has a comment on shop 102, so the post is refused and the typed text is
        // kept for a retry.
        CommentsActivity c = comments("102", 2);
        assertEquals("You have already commented on this shop.", post(c, "Still lovely."));
        assertEquals("Still lovely.", ((EditText) c.findViewById(R.id.edt_comment)).getText().toString());

        // Only the user's own comment (the older one) can be removed: confirm, then it is gone.
        ListView list = c.findViewById(R.id.listview);
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.close).getVisibility());
        // Remembers the latest alert dialog so the removal notice can be told apart from earlier
        // notices.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        list.getChildAt(1).findViewById(R.id.close).performClick();
        // The confirmation is a support-library AlertDialog, not the framework class, so it is
        // fetched through ShadowDialog and cast to that type.
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Your comment has been removed.", nextNotice(before));
        assertTrue(waitFor(() -> list.getChildCount() == 1));
        assertTrue(row(c, 0).contains("Ko Min"));

        // The server forgot it too, and a new comment is taken.
        CommentsActivity again = comments("102", 1);
        // With the old comment gone on the server, the same text is now accepted.
        assertEquals("Thank you! Your comment will show after review.", post(again, "Still lovely."));
    }

    @Test
    public void noCommentsOrFailedRequestsCloseTheLoadingDialog() {
        signIn("2", "Ko Min");
        // Opened directly with the shop id extra instead of through the details screen. Shop 104
        // has no comments, so the empty view must show once loading ends.
        Intent open = new Intent(app, CommentsActivity.class).putExtra(CommentsActivity.SHOP_ID_EXTRA, "104");
        CommentsActivity c = start(CommentsActivity.class, open);
        loaded();
        assertEquals(View.VISIBLE, c.findViewById(R.id.no_comment).getVisibility());

        // From here requests fail. The list load, and then a send rated 3 stars, must each still
        // end their loading.
        failRequests();
        c = start(CommentsActivity.class, open);
        loaded();
        assertEquals(View.VISIBLE, c.findViewById(R.id.no_comment).getVisibility());
        ((EditText) c.findViewById(R.id.edt_comment)).setText("Tasty.");
        c.findViewById(R.id.ll_send).performClick();
        stars(3);
        loaded();
        // An answer that is no JSON: the user is told, the text stays.
        malformedReplies();
        assertEquals("Could not connect. Please try again.", post(c, "Tasty."));
        assertEquals("Tasty.", ((EditText) c.findViewById(R.id.edt_comment)).getText().toString());
    }

    @Test
    public void guestSeesCommentsButMustLogInToCommentOrRate() {
        // No profile is stored, so the screen runs as a guest. The list still loads, but no row
        // gets a remove button.
        CommentsActivity c = comments("102", 2);
        assertEquals(View.INVISIBLE, ((ListView) c.findViewById(R.id.listview)).getChildAt(1).findViewById(R.id.close).getVisibility());
        assertEquals("Please log in first.", post(c, "Nice."));
        ShopsDetailActivity a = open("104");
        // Rating from the shop details goes through the same star dialog and is refused the same
        // way.
        a.findViewById(R.id.tv_rate).performClick();
        assertEquals("Please log in first.", nextNotice(stars(5)));
    }

    @Test
    public void removeActsOnTheTappedScreenAsTheServerAnswers() {
        signIn("2", "Ko Min");
        // Two screens on the same shop, each showing the user's single comment.
        CommentsActivity a = comments("103", 1), b = comments("103", 1);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        remove(a);
        assertEquals("Your comment has been removed.", nextNotice(before));
        assertTrue(waitFor(() -> rows(a) == 0));
        // Removing on screen a leaves screen b's list as it was; only the tapped screen updates.
        assertEquals(1, rows(b));
        // The other screen still shows it; the server has nothing left to remove and says so.
        before = ShadowAlertDialog.getLatestAlertDialog();
        remove(b);
        assertEquals("No comment to remove.", nextNotice(before));
        // Gives any late update time to land, then checks that the refusal did not drop b's row.
        settle(200);
        assertEquals(1, rows(b));
        // With failing requests, the removal must still end its loading.
        failRequests();
        remove(b);
        loaded();
    }

    @Test
    public void reportShop() {
        signIn("1", "Aye Aye");
        Intent intent = click(open("106"), R.id.report_shop);
        // The report button's intent carries the shop id as a string extra.
        assertEquals("106", intent.getStringExtra(ReportActivity.SHOP_ID_EXTRA));
        ReportActivity r = start(ReportActivity.class, intent);
        r.findViewById(R.id.rl_wrong_address).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You want to submit for Wrong address", shadowOf(confirm).getMessage().toString());
        // Choosing a reason only asks for confirmation; the screen stays open until the
        // confirmation is accepted.
        assertTrue(!r.isFinishing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(r::isFinishing));
    }
}
