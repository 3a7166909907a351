/*
 * Shows one shop's comments in a paged list and lets the signed-in user post a rated comment or
 * remove one. onCreate reads the shop id from the launching intent, restores the saved profile,
 * binds the adapter and requests page 1. The scroll listener records list positions so
 * loadNextPage can fetch the following page when scrolling stops at the bottom. Every server call
 * is a form POST to the same base URL, chosen by a method parameter, with a progress dialog while
 * it is pending. Replies update the shared comments list and then hand it to the adapter. Posting
 * goes through showRatingDialog; removal goes through the static confirmRemoveComment, whose
 * context must be a CommentsActivity.
 */
package co.tortevo.gooutz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import co.tortevo.gooutz.adapter.CommentsAdapter;
import co.tortevo.gooutz.api.ApiActions;
import co.tortevo.gooutz.model.Profile;
import co.tortevo.gooutz.model.Venue;
import co.tortevo.gooutz.util.AppConfig;
import co.tortevo.gooutz.util.Logger;
import co.tortevo.gooutz.util.NetworkUtil;
import co.tortevo.gooutz.util.PrefsHelper;
import co.tortevo.gooutz.util.Utils;

import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentsActivity extends Activity {
    /**
     * Intent extra key whose string value becomes shopId; when it is absent, shopId stays empty
     * and the empty text is still sent as shops_id.
     */
    public static String SHOP_ID_EXTRA = "INTENT_EXTRA_SHOP_ID";
    public String TAG = CommentsActivity.class.getSimpleName();
    /**
     * Rows shown by the adapter, one Venue per comment; loadComments appends to this list,
     * removeComment deletes from it by index, and both pass it back to the adapter afterwards.
     */
    List<Venue> comments;
    CommentsAdapter commentsAdapter;
    String shopId = "";
    ListView listView;
    TextView noCommentView;
    /**
     * Profile stored at login, or null when none is stored; postComment refuses to send while it
     * is null.
     */
    Profile user;
    EditText commentInput;
    private LinearLayout closeButton;
    private LinearLayout sendLayout;
    /**
     * Snapshot of the list's visible row count, total row count and first visible position,
     * refreshed on every scroll callback and read by loadNextPage.
     */
    int visibleItemCount;
    int totalItemCount;
    int firstVisibleItem;
    /**
     * Total pages from the last page_count reply; it stays 0 until the first page arrives, which
     * keeps loadNextPage from requesting anything.
     */
    int pageCount = 0;
    /**
     * Page most recently asked for; onCreate loads page 1 with it.
     */
    int currentPage = 1;

    /**
     * Requests the next page only when the last row is on screen and the server has reported that
     * page. For example, with firstVisibleItem 7, visibleItemCount 3 and totalItemCount 10 the sum
     * equals the total, so currentPage goes from 1 to 2; with pageCount 3, page 2 is loaded, and
     * with pageCount 1 nothing is requested.
     */
    private void loadNextPage() {
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            currentPage++;
            if (pageCount >= currentPage) {
                loadComments(currentPage);
            }
        }
    }

    /**
     * @param comment:画面に入力したコメントのテキスト
     * @param rating:ユーザーが選択した評価
     */
    void postComment(final String comment, final int rating) {
        // Nothing is sent without a network connection.
        if (!NetworkUtil.checkNetworkConnected(this)) {
            return;
        }
        // Without a stored profile there is no user_id to send, so the user is asked to log in
        // first.
        if (user == null) {
            Utils.showAlertDialog(this, getString(R.string.login_first));
            return;
        }

        String reqUrl = AppConfig.apiBaseUrl;
        // This dialog is closed in both the success and the error listener.
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage("Loading...");
        pDialog.show();
        StringRequest postRequest = new StringRequest(Request.Method.POST, reqUrl,

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // response
                        Logger.logError("Response", response);
                        pDialog.dismiss();
                        try {
                            JSONObject result = new JSONObject(response);
                            // A success_code equal to the literal "9999" is handled as a refusal
                            // and the server's show_message is shown as is; any other code counts
                            // as accepted.
                            String errorCode = result.getString("success_code");
                            if (errorCode.equalsIgnoreCase("9999")) {
                                String showMessage = result.getString("show_message");
                                Utils.showAlertDialog(CommentsActivity.this, showMessage);
                            } else {
                                // An accepted comment is not added to the list; the user is told
                                // it is under review and the input box is cleared.
                                Utils.showAlertDialog(CommentsActivity.this, getString(R.string.under_review));
                                commentInput.setText("");
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Utils.showAlertDialog(CommentsActivity.this, getString(R.string.connection_error));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        Logger.logError("Error.Response", error.getMessage());
                        // On a network or HTTP error the dialog closes, no message is shown and
                        // the typed comment stays in the box.
                        pDialog.dismiss();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("method", ApiActions.addShopComment);
                params.put("comment", comment);
                params.put("user_id", user.getUserId());
                params.put("shops_id", shopId);
                // The rating is already a whole number of stars, sent as text such as "4".
                params.put("rate", Integer.toString(rating));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(postRequest, "postComment");

    }

    /**
     * Sends a removal request for the user's comment on the shop and, on success, drops the row at
     * position from the screen's list. The reply handler reaches that list through the cast below,
     * so any other kind of Context fails at the cast.
     */
    static void removeComment(final Context context, final String userID, final String shopID, final int position) {
        // The adapter passes the comments screen whose row was tapped.
        final CommentsActivity screen = (CommentsActivity) context;
        String reqUrl = AppConfig.apiBaseUrl;
        final ProgressDialog pDialog = new ProgressDialog(context);
        pDialog.setMessage("Loading...");
        pDialog.show();
        StringRequest postRequest = new StringRequest(Request.Method.POST, reqUrl,

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // response
                        Logger.logError("Response", response);
                        pDialog.dismiss();
                        try {
                            JSONObject result = new JSONObject(response);
                            // Any success_code other than AppConfig.successCodeOk shows the
                            // server's show_message and leaves the list unchanged.
                            if (!result.getString("success_code").equalsIgnoreCase(AppConfig.successCodeOk)) {
                                Utils.showAlertDialog(context, result.getString("show_message"));
                                return;
                            }
                            // Deletes the entry at the index passed in; an index outside the list
                            // throws, and the catch below reports it as a connection error.
                            screen.comments.remove(position);
                            screen.commentsAdapter.setComments(screen.comments);
                            // The confirmation is shown only after the list and adapter are
                            // updated.
                            Utils.showAlertDialog(context, context.getString(R.string.remove_comment));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Utils.showAlertDialog(context, context.getString(R.string.connection_error));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        Logger.logError("Error.Response", error.getMessage());
                        // Errors close the dialog silently and keep the row.
                        pDialog.dismiss();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                // Only the user id and shop id go with the removal method; the row index is used
                // locally alone.
                params.put("method", ApiActions.removeShopComment);
                params.put("user_id", userID);
                params.put("shops_id", shopID);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(postRequest, "removeComment");

    }

    /**
     * Loads one page of comments for the shop and appends them to the list.
     */
    void loadComments(int pageNumber) {
        if (!NetworkUtil.checkNetworkConnected(this)) {
            return;
        }
        // Turned into a string now because getParams runs later, when Volley builds the body.
        final String page = Integer.toString(pageNumber);
        String reqUrl = AppConfig.apiBaseUrl;
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage("Loading...");
        pDialog.show();
        StringRequest postRequest = new StringRequest(Request.Method.POST, reqUrl,

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // response
                        Logger.logError("Response", response);
                        pDialog.dismiss();
                        try {
                            JSONObject result = new JSONObject(response);
                            // page_count is stored before the rows are parsed, so loadNextPage
                            // sees the latest total even when this page has no rows.
                            pageCount = result.getInt("page_count");
                            Logger.logDebug(TAG, "TotalPage:" + pageCount);
                            // The rows sit under a key named by the same ApiActions constant that
                            // is sent as the method.
                            JSONArray comments_arr = result.getJSONArray(ApiActions.getShopsComment);
                            int len = comments_arr.length();
                            // An empty page leaves the list and the no-comment message as they
                            // were.
                            if (len > 0) {
                                for (int i = 0; i < len; i++) {
                                    Venue venue = new Venue();
                                    // Each field is required; a missing key or a non-numeric rate
                                    // throws out of the loop into the catch, which shows the
                                    // no-comment message.
                                    venue.setId(comments_arr.getJSONObject(i).getString("id"));
                                    venue.setShopId(comments_arr.getJSONObject(i).getString("shops_id"));
                                    venue.setUserId(comments_arr.getJSONObject(i).getString("user_id"));
                                    venue.setComment(comments_arr.getJSONObject(i).getString("comment"));
                                    venue.setStatus(comments_arr.getJSONObject(i).getString("status"));
                                    venue.setUserName(comments_arr.getJSONObject(i).getString("name"));
                                    venue.setCreated(comments_arr.getJSONObject(i).getString("created"));
                                    venue.setRating(comments_arr.getJSONObject(i).getInt("rate"));
                                    // New rows go after existing ones, so page 2 follows page 1 in
                                    // the order the replies arrive.
                                    comments.add(venue);
                                }

                                commentsAdapter.setComments(comments);
                                // INVISIBLE hides the message but keeps its space in the layout.
                                noCommentView.setVisibility(View.INVISIBLE);
                            }


                        } catch (Exception ex) {
                            ex.printStackTrace();
                            noCommentView.setVisibility(View.VISIBLE);

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        Logger.logError("Error.Response", error.getMessage());
                        pDialog.dismiss();
                        // A failed request shows the no-comment message even when earlier pages
                        // are already listed.
                        noCommentView.setVisibility(View.VISIBLE);

                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("method", ApiActions.getShopsComment);
                // The page size comes from AppConfig.pageLimit; together with page it selects
                // which rows the server returns.
                params.put("page_limit", AppConfig.pageLimit);
                params.put("shops_id", shopId);
                params.put("page", page);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(postRequest, "getCommentsList");

    }


    /**
     * Asks for a star rating in a dialog built from the notice_rating_bar layout. OK posts the
     * comment box's current text with that rating, and Cancel only closes the dialog.
     */
    private void showRatingDialog() {
        final android.app.AlertDialog.Builder alert_dialog = new android.app.AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view_dialog = inflater.inflate(R.layout.notice_rating_bar, null);
        final RatingBar ratingBar = (RatingBar) view_dialog.findViewById(R.id.ratingBar);
        alert_dialog.setView(view_dialog);
        alert_dialog.setTitle(getString(R.string.common_notice));
        alert_dialog.setMessage(getString(R.string.rating_exp));

        alert_dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // RatingBar gives a float; Math.round turns 3.5 into 4 and 2.4 into 2
                        // before sending.
                        int no_stars = Math.round(ratingBar.getRating());
                        // The text is read when OK is pressed, not when the send button was
                        // tapped.
                        postComment(commentInput.getText().toString(), no_stars);

                    }

                }
        );

        alert_dialog.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }
        );
        alert_dialog.show();
    }

    /**
     * Entry point for removing a comment: it checks the connection, asks the user to confirm, and
     * only on Yes calls removeComment with the same arguments.
     */
    public static void confirmRemoveComment(final Context context, final String userID, final String shopID, final int position) {
        if (!NetworkUtil.checkNetworkConnected(context)) {
            return;
        }
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(context);
        dialogBuilder.setTitle(context.getString(R.string.common_notice));
        dialogBuilder.setMessage(context.getString(R.string.ask_remove));
        dialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                removeComment(context, userID, shopID, position);
            }
        });
        dialogBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

        dialogBuilder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        Bundle bundle = this.getIntent().getExtras();
        // getExtras is null when the screen is started without extras, and shopId then stays
        // empty.
        if (bundle != null) {
            if (bundle.containsKey(SHOP_ID_EXTRA)) {
                shopId = bundle.getString(SHOP_ID_EXTRA);
                Logger.logDebug(TAG, "shops_id:" + shopId);
            }
        }

        sendLayout = (LinearLayout) findViewById(R.id.ll_send);
        commentInput = (EditText) findViewById(R.id.edt_comment);
        listView = (ListView) findViewById(R.id.listview);
        noCommentView = (TextView) findViewById(R.id.no_comment);
        comments = new ArrayList<>();
        // The list has just been created empty, so the no-comment message starts visible until a
        // page with rows arrives.
        if (comments.size() > 0) {
            noCommentView.setVisibility(View.INVISIBLE);
        } else {
            noCommentView.setVisibility(View.VISIBLE);
        }

        // The login screen stores the profile under this key; when nothing is stored, user stays
        // null.
        Object userObject = PrefsHelper.getObject(getApplicationContext(), AppConfig.defaultUserName, Profile.class);
        if (userObject != null) {
            user = (Profile) userObject;
        }
        sendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty box does nothing; otherwise the rating dialog decides whether anything
                // is sent.
                if (commentInput.getText().toString().length() > 0)
                    showRatingDialog();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        LinearLayout title_bar = (LinearLayout) findViewById(R.id.host_apply);
        closeButton = (LinearLayout) findViewById(R.id.goClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // loadComments and removeComment both change this field and then pass it to setComments.
        comments = new ArrayList<>();
        commentsAdapter = new CommentsAdapter(this, comments, user);
        listView.setAdapter(commentsAdapter);
        // Requests page 1; further pages come from the scroll listener.
        loadComments(currentPage);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
                // Positions are read from the view, not from the callback arguments; getChildCount
                // counts the rows laid out, including a partly visible last row.
                visibleItemCount = view.getChildCount();
                totalItemCount = view.getCount();
                firstVisibleItem = view.getFirstVisiblePosition();
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Checking only when scrolling stops avoids a request on every scroll frame.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    loadNextPage();
                }
            }
        });

    }

}
