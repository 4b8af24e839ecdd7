/*
 * Shows a user's profile screen: the collection, follower and following counts, an avatar, a
 * follow toggle and a paged timeline list. The constructors inflate the layout and wire the click
 * handlers, and then showProfile must be called with a username, or with null for the signed-in
 * user. Each path fetches JSON through SabApiClient, parses it with Gson into a User and passes it
 * to notifyProfileChanged. That method fills the holder's views and builds the timeline adapter.
 * The username field is shared by the follow, unfollow and navigation handlers, so showProfile
 * must set it before any of them run.
 */
package com.dalnovex.sab.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.dalnovex.Settings;
import com.dalnovex.models.User;
import com.dalnovex.network.SabApiClient;
import com.dalnovex.sab.BaseFrameLayout;
import com.dalnovex.sab.R;
import com.dalnovex.sab.profile.ProfileCollections;
import com.dalnovex.sab.profile.ProfileFollowers;
import com.dalnovex.sab.profile.ProfileFollowings;
import com.dalnovex.sab.profile.UserTimelineAdapter;
import com.dalnovex.sab.runway.OnUnauthorizedListener;

import org.apache.http.Header;
import org.json.JSONObject;

public class Profile extends BaseFrameLayout {

    /**
     * Created anew on each showProfile call and null until then, which is the case isEmailVerified
     * and getEmail check for.
     */
    private ProfileHolder holder;
    private LinearLayout btnCollections;
    private LinearLayout btnFollowers;
    private LinearLayout btnFollowings;
    private Button btnUnfollow;
    private ListView listTimelineView;
    /**
     * Null until a profile response reaches notifyProfileChanged, and updateAvatar and update both
     * rely on it being set.
     */
    private UserTimelineAdapter profileTimelineAdapter;
    /**
     * Target user for follow, unfollow, the timeline adapter and the started activities. Null
     * means the signed-in user's own profile.
     */
    private String username;
    private Context context;

    /**
     * Returns false until the own profile has loaded, and while another user's profile is shown.
     * After that it returns the flag from the last loaded own profile.
     */
    public Boolean isEmailVerified() {
        return holder != null ? Boolean.TRUE.equals(holder.email_verified) : false;
    }

    public String getEmail() {
        // Returns null before showProfile and for another user's profile. The email view is only
        // looked up on the own-profile path.
        return holder != null && holder.email != null ? (String) holder.email.getText() : null;
    }

    public Profile(Context context) {
        super(context);
        this.context = context;
        initialize();
    }

    public Profile(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initialize();
    }

    public Profile(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initialize();
    }

    @Override
    public void setOnUnauthorizedListener(OnUnauthorizedListener unauthorizedListener) {
        super.setOnUnauthorizedListener(unauthorizedListener);
        // Kept in the field that the request failure handlers read when the server body is
        // "Unauthorized".
        this.unauthorizedListener = unauthorizedListener;
    }

    private void initialize() {
        // Inflates R.layout.profile into this view, so the findViewById lookups below must come
        // after it to resolve.
        inflate(context, R.layout.profile, this);
        btnCollections = (LinearLayout) findViewById(R.id.btnCollections);
        btnFollowers = (LinearLayout) findViewById(R.id.btnFollowers);
        btnFollowings = (LinearLayout) findViewById(R.id.btnFollowings);
        btnUnfollow = (Button) findViewById(R.id.btnUnfollow);
        listTimelineView = (ListView) findViewById(R.id.listTimelineView);

        btnCollections.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent ui_intent = new Intent(context, ProfileCollections.class);
                // NEW_TASK lets startActivity run when the stored context is not an Activity.
                ui_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The username is read at click time, so it reflects the last showProfile call,
                // and it is null for the own profile.
                ui_intent.putExtra("username", username);
                context.startActivity(ui_intent);
            }
        });

        btnFollowers.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent ui_intent = new Intent(context, ProfileFollowers.class);
                ui_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ui_intent.putExtra("username", username);
                context.startActivity(ui_intent);
            }
        });

        btnFollowings.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent ui_intent = new Intent(context, ProfileFollowings.class);
                ui_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ui_intent.putExtra("username", username);
                context.startActivity(ui_intent);
            }
        });

        btnUnfollow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selected means the shown user is not followed, so a click follows; otherwise the
                // click unfollows.
                boolean selected = btnUnfollow.isSelected();

                if(selected) {
                    follow();
                } else {
                    unfollow();
                }
            }
        });
    }

    private void notifyProfileChanged(User user) {
        // Selected reads "Follow" for a user not followed; a followed user gets "Unfollow".
        if(!user.getIs_follow()) {
            btnUnfollow.setSelected(!user.getIs_follow());
            btnUnfollow.setText("Follow");
        } else {
            btnUnfollow.setSelected(false);
            btnUnfollow.setText("Unfollow");
        }

        // Only the own-profile path looks up the username and email views. For another user these
        // fields and email_verified stay unset.
        if(holder.username != null) {
            holder.username.setText(user.getUsername());
            holder.email.setText(user.getEmail());
            holder.email_verified = user.getEmail_verified();
        }

        holder.collectionCount.setText(user.getCollections().toString());
        holder.followerCount.setText(user.getFollowers().toString());
        holder.followingCount.setText(user.getFollowing().toString());
        // holder.avatar points at R.id.avatar on the own-profile path and at R.id.avatar_friend
        // otherwise.
        Settings.IMAGE_LOADER.displayImage(user.getAvatar(), holder.avatar, Settings.IMAGE_USER_OPTIONS);

        // Every profile load replaces any earlier adapter and listeners. The adapter gets the
        // username field, which is null for the own profile.
        profileTimelineAdapter = new UserTimelineAdapter(context, username);
        listTimelineView.setAdapter(profileTimelineAdapter);
        listTimelineView.setOnItemClickListener(profileTimelineAdapter);
        listTimelineView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // For example, first 15, visible 4 and total 20 give 19, which meets 20 - 1, so
                // the next page is requested. onScroll fires on each scroll step, so the request
                // is gated by isLoadMore.
                int visibleItemIndex = firstVisibleItem + visibleItemCount;
                if (visibleItemIndex >= (totalItemCount - 1)) {
                    if (profileTimelineAdapter.isLoadMore()) {
                        profileTimelineAdapter.updateDataSet();
                    }
                }
            }
        });
    }

    private void follow() {
        // State is captured before the request. Success flips the selection to its opposite, and
        // failure leaves the text and selection unchanged.
        final boolean selected = btnUnfollow.isSelected();

        showProgress();
        SabApiClient.follow(username, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                btnUnfollow.setText("Unfollow");
                btnUnfollow.setSelected(!selected);
                closeProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                closeProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

                // Only a plain-text body equal to "Unauthorized" notifies the listener. Other
                // failures just close the progress indicator.
                if (responseString.equals("Unauthorized") && unauthorizedListener != null) {
                    unauthorizedListener.OnUnauthorizedError();
                }
                closeProgress();
            }
        });
    }

    private void unfollow() {
        // Mirrors follow: success shows "Follow" and inverts the captured selection.
        final boolean selected = btnUnfollow.isSelected();

        showProgress();
        SabApiClient.unfollow(username, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                btnUnfollow.setText("Follow");
                btnUnfollow.setSelected(!selected);
                closeProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                closeProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

                if (responseString.equals("Unauthorized") && unauthorizedListener != null) {
                    unauthorizedListener.OnUnauthorizedError();
                }
                closeProgress();
            }
        });
    }

    private void showProfile() {
        // Own-profile views are looked up on top of the holder built by showProfile(String), and
        // the avatar is replaced with R.id.avatar.
        holder.username = (TextView) findViewById(R.id.username);
        holder.email = (TextView) findViewById(R.id.email);
        holder.avatar = (ImageView) findViewById(R.id.avatar);

        showProgress();
        SabApiClient.profile(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                Gson gson = new GsonBuilder().create();
                // The parsed user is also stored in Settings.USER, which is shared beyond this
                // view.
                Settings.USER = gson.fromJson(response.toString(), User.class);
                notifyProfileChanged(Settings.USER);
                closeProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                closeProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

                if (responseString.equals("Unauthorized")) {
                    unauthorizedListener.OnUnauthorizedError();
                }
                closeProgress();
            }
        });
    }

    public void showProfile(final String username) {
        this.username = username;

        // A new holder on each call drops any earlier email_verified value until the own profile
        // loads again.
        holder = new ProfileHolder();
        holder.collectionCount = (TextView) findViewById(R.id.collection_count);
        holder.followerCount = (TextView) findViewById(R.id.follower_count);
        holder.followingCount = (TextView) findViewById(R.id.following_count);
        holder.avatar = (ImageView) findViewById(R.id.avatar_friend);

        // Null selects the signed-in user's profile through the no-argument overload, and on that
        // path the user and friend sections keep their current visibility.
        if(username == null) {
            showProfile();
        } else {
            LinearLayout user = (LinearLayout) findViewById(R.id.user);
            LinearLayout friend = (LinearLayout) findViewById(R.id.friend);

            // Another user's profile hides the own-user section and shows the friend section.
            user.setVisibility(View.GONE);
            friend.setVisibility(View.VISIBLE);

            showProgress();
            SabApiClient.profile(username, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);

                    Gson gson = new GsonBuilder().create();
                    // This user is not stored in Settings.USER, unlike the own profile.
                    User user = gson.fromJson(response.toString(), User.class);
                    notifyProfileChanged(user);
                    closeProgress();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);

                    closeProgress();
                    if (responseString.equals("Unauthorized")) {
                        unauthorizedListener.OnUnauthorizedError();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);

                    closeProgress();
                }
            });
        }
    }

    /**
     * Caches view references for the current profile. username and email stay null for another
     * user's profile, and email_verified holds the flag of the last loaded own profile.
     */
    private class ProfileHolder {
        public TextView username;
        public TextView email;
        public Boolean email_verified;
        public TextView collectionCount;
        public TextView followerCount;
        public TextView followingCount;
        public ImageView avatar;
    }

    public void updateAvatar(Bitmap bitmap) {
        // Requires a loaded profile, since holder comes from showProfile and the adapter from
        // notifyProfileChanged. The bitmap goes to both the header avatar and the timeline
        // adapter.
        holder.avatar.setImageBitmap(bitmap);
        profileTimelineAdapter.setAvatar(bitmap);
    }

    public void update() {
        // Clears the timeline adapter's data and requires a profile to have loaded first.
        profileTimelineAdapter.clear();
    }
}
