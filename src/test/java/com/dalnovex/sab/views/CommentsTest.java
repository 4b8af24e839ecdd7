/*
 * Robolectric tests cover the comment list screen for products and collections against a shared
 * backend, with alice signed in before each test. The helper open starts the screen with an item
 * id and type, and asserts that the list's adapter reaches the expected row count. The helper
 * comment reads the Comment model at a position, where position 0 is the newest. The tests post a
 * comment and check the count handed back, load further pages by scrolling to the last row, refuse
 * messages of more than five lines, and retry a page that failed.
 */
package com.dalnovex.sab.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnovex.models.Comment;
import com.dalnovex.models.Type;
import com.dalnovex.network.SabApiClient;
import com.dalnovex.sab.AppHarness;
import com.dalnovex.sab.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import backend.BackendServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class CommentsTest {

    /**
     * Kept so failedPageLetsLaterPagesLoad can build API URLs from the server's address.
     */
    private static BackendServer server;

    @BeforeClass
    public static void backend() throws Exception {
        server = AppHarness.startBackend();
    }

    @Before
    public void signIn() throws Exception {
        AppHarness.signIn("alice", "alice123");
    }

    static Comments open(int id, Type type, int rows) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Comments.class)
                .putExtra("item_id", id).putExtra("item_type", type);
        Comments comments = Robolectric.buildActivity(Comments.class, intent).setup().get();
        ListView list = (ListView) comments.findViewById(R.id.listCommentsView);
        // The row count is the load signal; asserting the wait makes a screen that never loads
        // fail here.
        assertTrue(AppHarness.waitUntil(() -> list.getAdapter().getCount() == rows));
        return comments;
    }

    static String comment(Comments comments, int position) {
        ListView list = (ListView) comments.findViewById(R.id.listCommentsView);
        // The adapter's items are Comment models, not views, so this works even for rows that are
        // not laid out.
        return ((Comment) list.getAdapter().getItem(position)).getComment();
    }

    @Test
    public void postsAndHandsBackTheCount() throws Exception {
        Comments comments = open(105, Type.SAB_PRODUCT, 1);
        assertEquals("Perfect for summer.", comment(comments, 0));
        ((EditText) comments.findViewById(R.id.commentMessage)).setText("Lovely print");
        // Called the way the send button's handler would be, with no view passed.
        comments.postComment(null);
        ListView list = (ListView) comments.findViewById(R.id.listCommentsView);
        assertTrue(AppHarness.waitUntil(() -> list.getAdapter().getCount() == 2));
        // Idles so the list lays out its rows before the screenshot and before getChildAt reads
        // them.
        AppHarness.idleFor(300);
        AppHarness.screenshot(comments.getWindow().getDecorView(), new File("target/details/comments.png"));
        // The new comment comes first, ahead of the one already there.
        assertEquals("Lovely print", comment(comments, 0));
        TextView name = (TextView) list.getChildAt(0).findViewById(R.id.username);
        assertEquals("alice", name.getText().toString());
        // Leaving hands back RESULT_OK with the number of comments posted during this visit, 1
        // here, while the server now counts 2.
        comments.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(comments).getResultCode());
        assertEquals(1, shadowOf(comments).getResultIntent().getIntExtra("comment", -1));
        assertTrue(AppHarness.call(h -> SabApiClient.get_product(105, h)).toString().contains("\"comment_count\":2"));
    }

    @Test
    public void pagesAndRefusesLongMessages() throws Exception {
        // Posts through the API client, not through the screen, so the screen opens with all 22
        // comments already stored.
        for (int i = 0; i < 22; i++) {
            final String text = "Comment " + i;
            AppHarness.call(h -> SabApiClient.post_collection_comment(3, text, h));
        }
        // The first page stops at 21 rows.
        Comments comments = open(3, Type.SAB_COLLECTION, 21);
        ListView list = (ListView) comments.findViewById(R.id.listCommentsView);
        // Scrolling to row 20, the last one loaded, asks for the next page; the total becomes 22,
        // with the oldest, "Comment 0", at index 21.
        list.setSelection(20);
        assertTrue(AppHarness.waitUntil(() -> list.getAdapter().getCount() == 22));
        assertEquals("Comment 0", comment(comments, 21));

        EditText message = (EditText) comments.findViewById(R.id.commentMessage);
        message.setText("1\n2\n3\n4\n5\n6");
        // Six lines already raise a warning as the text changes; it is captured so the refusal can
        // be told apart from it.
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        comments.postComment(null);
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(warning, refusal);
        // The message text is checked exactly as the screen words it.
        assertEquals("Your message can't be longer then 5 lines", shadowOf(refusal).getMessage().toString());
        AppHarness.idleFor(500);
        // After the refusal, nothing is posted and the count stays at 22.
        assertEquals(22, list.getAdapter().getCount());
        comments.close(null);
        // Closing without posting hands back a count of 0.
        assertEquals(0, shadowOf(comments).getResultIntent().getIntExtra("comment", -1));
    }

    /** A page that fails (an error status) is asked for again on the next scroll. */
    @Test
    public void failedPageLetsLaterPagesLoad() throws Exception {
        // 42 comments give more than two pages of 21.
        for (int i = 0; i < 42; i++) {
            final String text = "Note " + i;
            AppHarness.call(h -> SabApiClient.post_collection_comment(2, text, h));
        }
        Comments comments = open(2, Type.SAB_COLLECTION, 21);
        ListView list = (ListView) comments.findViewById(R.id.listCommentsView);
        // Points API calls at a path under "down/" so the next page request fails with an error
        // status. The finally block restores the address even if scrolling throws, so later calls
        // reach the server again.
        System.setProperty("sab.api.url", server.url() + "down/");
        try {
            list.setSelection(20);
            AppHarness.idleFor(500);
        } finally {
            System.setProperty("sab.api.url", server.url());
        }
        // The failed page adds no rows.
        assertEquals(21, list.getAdapter().getCount());
        // Scrolling away and back to the last row asks for the failed page again, and this time
        // rows are added.
        list.setSelection(0);
        AppHarness.idleFor(100);
        list.setSelection(20);
        assertTrue(AppHarness.waitUntil(() -> list.getAdapter().getCount() > 21));
    }
}
