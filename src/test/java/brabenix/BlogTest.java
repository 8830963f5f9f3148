/*
 * Drives the app end to end against a BlogServer that each test gets fresh, then checks what
 * reached the server: posts maps an id to a title and HTML pair, and media maps uploaded paths to
 * bytes. Helpers from AppTestBase type into the form, press buttons and answer dialogs, running
 * the main looper until background work finishes. Several tests take the server's monitor,
 * directly or through holdServer, so that work is still unfinished while the test checks the
 * screen or tries a second action.
 */
package brabenix;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.blog.BlogPoster;
import app.settings.BlogSettings;
import blogserver.BlogServer;
import brabenix.mobileblog.R;

/** Posting, recall and connections, against the blog server stand-in. */
public class BlogTest extends AppTestBase {
    /**
     * Photos are written here; the folder is new for each test and removed afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void serve() throws Exception {
        // stopServer in the base class stops this server after each test.
        startServer();
    }

    @Test
    public void postsTitleBodyAndPhotosThenRecallsThePost() throws Exception {
        useServer(server, PASSWORD);
        useTemplate("<p>$content</p>$photo");
        String first = photo(folder.getRoot(), "one.jpg", 64, 48);
        String second = photo(folder.getRoot(), "two.jpg", 48, 64);
        // Six photo slots; empty strings mark unused ones, so two photos are uploaded.
        BlogSettings.setPhotoFiles(new String[] { first, second, "", "", "", "" });
        mobileblogActivity a = start();
        assertEquals("The blog posting has been made.", post(a, "Day out", "A walk\nby the sea"));
        assertEquals(1, server.posts.size());
        String[] made = server.posts.values().iterator().next();
        assertEquals("Day out", made[0]);
        // Each newline becomes <br/>, and two more <br/> follow the body.
        assertTrue(made[1], made[1].startsWith("<p>A walk<br/>by the sea<br/><br/></p><div"));
        assertEquals(2, server.media.size());
        for (String path : server.media.keySet()) {
            // Each uploaded path must appear as a full URL in an img src.
            assertTrue(made[1], made[1].contains("src=\"" + server.url() + path + "\""));
        }
        // A successful post clears the form, photo slots included.
        assertEquals("", text(a, R.id.titleText));
        assertEquals("", text(a, R.id.bodyText));
        assertEquals("", a.photoPaths[0]);

        // the blog is slow: the recall waits for it away from the screen
        holdServer(3000);
        shadowOf(a).clickMenuItem(R.id.remove);
        answer("Do you wish to recall 'Day out' ?", BUTTON_POSITIVE);
        // Checked while the server is still held: the recall is running and the post still exists.
        assertTrue(a.recallInProgress);
        assertEquals(1, server.posts.size());
        waitFor(() -> message(dialog()).startsWith("Your last blog posting"));
        assertEquals("Your last blog posting has been recalled and removed from the blog site", message(dialog()));
        // Recall restores the form as typed, newline rather than <br/>, and the first photo path.
        assertEquals("Day out", text(a, R.id.titleText));
        assertEquals("A walk\nby the sea", text(a, R.id.bodyText));
        assertEquals(first, a.photoPaths[0]);
        assertTrue(server.posts.isEmpty());

        // the server no longer has it, so a second recall fails
        shadowOf(a).clickMenuItem(R.id.remove);
        answer("Do you wish to recall 'Day out' ?", BUTTON_POSITIVE);
        waitFor(() -> message(dialog()).startsWith("Your last blog posting"));
        assertEquals("Your last blog posting was not able to be recalled", message(dialog()));

        // the post was made on this connection: another has none to recall
        BlogSettings.setConnectionId("02");
        shadowOf(a).clickMenuItem(R.id.remove);
        // The recall is tied to the connection id, and "02" never posted.
        waitFor(() -> message(dialog()).equals("There isn't a blog posting to recall"));
    }

    @Test
    public void placeholderWordsInTheBodyArePostedAsTyped() {
        useServer(server, PASSWORD);
        useTemplate("<p>$content</p>");
        mobileblogActivity a = start();
        assertEquals("The blog posting has been made.", post(a, "Prices", "Costs $CONTENT and $photo"));
        // The body's own $CONTENT and $photo come through untouched, so substitution must not
        // rescan inserted text.
        assertEquals("<p>Costs $CONTENT and $photo<br/><br/></p>", server.posts.get("1")[1]);
    }

    @Test
    public void aSecondPostIsRefusedWhileTheFirstRuns() {
        List<String> outcomes = new ArrayList<>();
        BlogPoster.StatusListener listener = new BlogPoster.StatusListener() {
            @Override
            public void onStatus(BlogPoster.StatusMessage message) {
                if (message.messageType == 101) {
                    outcomes.add(message.message);
                }
            }
        };
        BlogPoster poster = new BlogPoster();
        String api = server.url() + "/xmlrpc.php";
        // Both calls are made while this thread holds the server's monitor, so the second is tried
        // before the first can finish and must be refused.
        synchronized (server) {
            poster.submitPost(api, USER, PASSWORD, "WordPress", "First", "$content", "One", "",
                    new String[0], 100, 40, 300, null, listener, "1");
            try {
                poster.submitPost(api, USER, PASSWORD, "WordPress", "Second", "$content", "Two", "",
                        new String[0], 100, 40, 300, null, listener, "1");
                fail("a second post started");
            } catch (IllegalStateException refused) {
                assertEquals("You can't post to the blog until the previous posting has completed", refused.getMessage());
            }
        }
        // Waiting starts only after the monitor is released, letting the first post finish.
        waitFor(() -> !outcomes.isEmpty());
        assertEquals(List.of("The blog posting has been made."), outcomes);
        assertEquals("First", server.posts.get("1")[0]);
        // With a "$content" template the stored HTML is just the body and two <br/>.
        assertEquals("One<br/><br/>", server.posts.get("1")[1]);
    }

    @Test
    public void saveFindsAMetaWeblogBlogByItsRsdAndPostsPhotosToIt() throws Exception {
        // the blog's page links its RSD file, which names the MetaWeblog API
        server.media.put("/rsd.xml", ("<?xml version=\"1.0\"?><rsd version=\"1.0\"><service><apis>"
                + "<api name=\"MetaWeblog\" preferred=\"true\" apiLink=\"" + server.url() + "/xmlrpc.php\" blogID=\"1\"/>"
                + "</apis></service></rsd>").getBytes(StandardCharsets.UTF_8));
        server.posts.put("0", new String[] { "About",
                "<link rel=\"EditURI\" type=\"application/rsd+xml\" href=\"" + server.url() + "/rsd.xml\"/>" });
        BlogSettings.setPhotoFiles(new String[] { photo(folder.getRoot(), "boat.jpg", 64, 48), "", "", "", "", "" });
        mobileblogActivity a = start();
        shadowOf(a).clickMenuItem(R.id.connectionPreferences);
        connectionManagerActivity manager = next(a, connectionManagerActivity.class);
        // With no connections stored, the manager opens the editor at once.
        connectionActivity editor = next(manager, connectionActivity.class);
        type(editor, R.id.userNameValue, USER);
        type(editor, R.id.passwordValue, PASSWORD);
        // a url with a space in it is refused
        type(editor, R.id.blogUrlValue, server.url() + "/my blog");
        click(editor, "Save");
        // A URL containing a space is refused with a message mentioning "incorrect", and the
        // editor stays open.
        waitFor(() -> dialog() != null && message(dialog()).contains("incorrect"));
        type(editor, R.id.blogUrlValue, server.url());
        click(editor, "Save");
        waitFor(editor::isFinishing);
        assertEquals("MetaWeblog", BlogSettings.getApiType());
        // Results are handed back step by step: editor to manager, then manager to the main
        // screen.
        finishTo(editor, manager);
        manager.onBackPressed();
        finishTo(manager, a);

        useTemplate("$content$photo");
        assertEquals("The blog posting has been made.", post(a, "Harbour", "Boats"));
        String html = server.posts.get("1")[1];
        // Each photo is posted as a link, opening in a new tab, to a path under /MobileBlog/.
        assertTrue(html, html.contains("<a target=\"_blank\" href=\"" + server.url() + "/MobileBlog/"));
    }

    @Test
    public void recallWithNoPostSaysSo() {
        mobileblogActivity a = start();
        shadowOf(a).clickMenuItem(R.id.remove);
        waitFor(() -> dialog() != null);
        // A fresh start has made no post, so nothing can be recalled.
        assertEquals("There isn't a blog posting to recall", message(dialog()));
    }

    @Test
    public void wrongPasswordEndsInFriendlyError() {
        useServer(server, "wrong");
        useTemplate("$content");
        mobileblogActivity a = start();
        // A failed login is shown as a readable error; nothing is stored and the title stays for a
        // retry.
        assertEquals("Error: Either the user name or password are incorrect", post(a, "Title", "Body"));
        assertTrue(server.posts.isEmpty());
        assertEquals("Title", text(a, R.id.titleText));
    }

    @Test
    public void postIsRefusedUntilConnectionTemplateTitleAndBodyAreThere() {
        mobileblogActivity a = start();
        // Checks run in order (connection, template, title, body); each step below satisfies one
        // so the next refusal shows.
        assertEquals("You can't post to the blog if the connection hasn't been set up", post(a));
        // its OK opens the connection screens
        dialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        // Confirms the OK opened the connection manager.
        next(a, connectionManagerActivity.class);

        useServer(server, PASSWORD);
        assertEquals("You can't post to the blog if the template hasn't been set up", post(a));
        useTemplate("$content");
        type(a, R.id.titleText, "");
        assertEquals("You can't post to the blog if title text hasn't been entered", post(a));
        assertEquals("You can't post to the blog if body text hasn't been entered", post(a, "Title", ""));
        assertTrue(server.posts.isEmpty());
    }

    @Test
    public void connectionsAreCheckedSavedAddedSelectedAndDeleted() throws Exception {
        // This server is the test's own; the base class stops only server, so it is stopped in the
        // finally block.
        BlogServer second = new BlogServer(0, USER, PASSWORD);
        // ids stay "01", "02" where the locale writes other digits
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            mobileblogActivity a = start();
            shadowOf(a).clickMenuItem(R.id.connectionPreferences);
            connectionManagerActivity manager = next(a, connectionManagerActivity.class);
            // none yet: the editor opens at once
            connectionActivity editor = next(manager, connectionActivity.class);
            type(editor, R.id.blogUrlValue, server.url());
            type(editor, R.id.userNameValue, USER);
            type(editor, R.id.passwordValue, "wrong");
            click(editor, "Save");
            waitFor(() -> dialog() != null && message(dialog()).contains("incorrect"));
            assertEquals("You can't store the parameters as they are incorrect", message(dialog()));
            type(editor, R.id.passwordValue, PASSWORD);
            editor.findViewById(R.id.showPasswords).performClick();
            // Show passwords removes the masking, so the password is shown as typed.
            assertEquals(null, ((TextView) editor.findViewById(R.id.passwordValue)).getTransformationMethod());
            click(editor, "Check");
            waitFor(() -> message(dialog()).startsWith("You are connected"));
            assertEquals("You are connected to '" + BlogServer.BLOG_NAME + "'", message(dialog()));
            // the blog is slow: Save waits for it away from the screen
            holdServer(3000);
            click(editor, "Save");
            // While the server is held, Save has not finished the editor yet.
            assertFalse(editor.isFinishing());
            waitFor(editor::isFinishing);
            assertEquals("WordPress", BlogSettings.getApiType());
            assertEquals(server.url() + "/xmlrpc.php", BlogSettings.getApiLink());
            assertEquals(BlogServer.BLOG_NAME, BlogSettings.getBlogName());
            finishTo(editor, manager);

            click(manager, "Add");
            editor = next(manager, connectionActivity.class);
            type(editor, R.id.blogUrlValue, second.url());
            type(editor, R.id.userNameValue, USER);
            type(editor, R.id.passwordValue, PASSWORD);
            click(editor, "Save");
            waitFor(editor::isFinishing);
            finishTo(editor, manager);
            ListView list = manager.findViewById(R.id.blogList);
            assertEquals(2, list.getCount());
            // The newly added connection, at position 1, becomes the checked one.
            assertEquals(1, list.getCheckedItemPosition());

            // tap the first: selected; tap it again: edited
            shadowOf(list).performItemClick(0);
            assertEquals("01", BlogSettings.getConnectionId());
            assertEquals(server.url(), BlogSettings.getBlogUrl());
            shadowOf(list).performItemClick(0);
            editor = next(manager, connectionActivity.class);
            assertEquals(server.url(), text(editor, R.id.blogUrlValue));
            click(editor, "Delete");
            answer("Do you really want to delete this connection?", BUTTON_POSITIVE);
            finishTo(editor, manager);
            assertEquals(1, list.getCount());
            // Deleting the selected connection makes the remaining one current, API link included.
            assertEquals(second.url(), BlogSettings.getBlogUrl());
            assertEquals(second.url() + "/xmlrpc.php", BlogSettings.getApiLink());

            manager.onBackPressed();
            finishTo(manager, a);
            assertEquals(second.url().substring(7), a.getTitle().toString());
        } finally {
            // Restores the default locale so later tests keep their own digits.
            Locale.setDefault(locale);
            second.stop();
        }
    }
}
