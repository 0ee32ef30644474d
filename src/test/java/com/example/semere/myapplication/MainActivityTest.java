/*
 * Robolectric tests that drive MainActivity through loading the member list, choosing a member,
 * checking the password, sending an article and informing by email, against a real CircleServer
 * that the app reaches through the JVM's HTTP proxy properties. AsyncTask work goes to a paused
 * executor, so nothing the app does off the main thread happens until settle() runs it and then
 * drains the main looper. Each test starts a fresh activity with start(), then calls logIn(),
 * fills the article and picks menu items. The tests read and write MainActivity's static mSpinner
 * and mId directly, so these always belong to the most recently created activity. They then check
 * the toasts, the views, the dialogs and the forms the server recorded.
 */
package com.example.semere.myapplication;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;

import circle.CircleServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

// Runs MainActivity against the circle's stand-in server (stubs/server), reached as the HTTP proxy.
// Members of stubs/server/members.json: Awet Tesfay (id 3, "tamarin"), Lula Berhane (id 7, "mango"),
// Semere Kidane (id 12, no password).
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Queues every AsyncTask's background work until runAll(), so each test decides when the app's
     * network calls happen.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private CircleServer server;

    @Before
    public void startServer() throws Exception {
        // Must run before any activity is built, or the first AsyncTask would go to the default
        // executor instead of the paused one.
        ShadowPausedAsyncTask.overrideExecutor(background);
        server = serve(Files.readString(Path.of("stubs/server/members.json")));
    }

    @After
    public void stopServer() {
        // Clearing the proxy properties keeps later tests from sending HTTP to a port that no
        // longer listens; shutdownNow drops any task that was never run.
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        background.shutdownNow();
    }

    private CircleServer serve(String members) throws Exception {
        // Port 0 lets the OS pick a free port, so proxyPort can only be set once the server is
        // bound and port() can report it.
        CircleServer circle = new CircleServer(0, members);
        // With the proxy set, a request to any host lands on this server, which routes only by
        // path.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(circle.port()));
        return circle;
    }

    private void settle() {
        // Background tasks must finish before the looper idles, so that the results they post to
        // the main thread are handled and the views are updated.
        background.runAll();
        shadowOf(getMainLooper()).idle();
    }

    private MainActivity start() {
        // setup() takes the activity through create, start and resume; settle() then runs the task
        // that loads the member list.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    private void choose(int position) {
        // mSpinner is static, so this selects in the spinner of whichever activity was created
        // last.
        MainActivity.mSpinner.setSelection(position);
        settle();
    }

    private void logIn(MainActivity activity, int position, String pwd) {
        choose(position);
        ((EditText) activity.findViewById(R.id.pwd)).setText(pwd);
        // No settle() follows the click, so the assertions that come next see only what the click
        // did on the main thread.
        activity.findViewById(R.id.button).performClick();
    }

    // Picks a menu item as a user does; false when the item is disabled
    private boolean pick(MainActivity activity, int item) {
        // Invokes the options-menu item with that id as the window would; 0 passes no flags.
        boolean done = activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, item, 0);
        settle();
        return done;
    }

    /**
     * Spinner position 0 holds the prompt, then come the members in file order: 1 Awet, 2 Lula, 3
     * Semere; action_settings is the item that sends the article.
     */
    private MainActivity send(int position, String pwd, String article) {
        MainActivity activity = start();
        logIn(activity, position, pwd);
        ((EditText) activity.findViewById(R.id.editText)).setText(article);
        pick(activity, R.id.action_settings);
        return activity;
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void startWithoutNetworkSaysSo() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network is what makes the app see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start();
        assertEquals("There is no connexion to Internet", ShadowToast.getTextOfLatestToast());
        assertNull(MainActivity.mSpinner.getAdapter());
    }

    @Test
    public void startLoadsTheMembers() {
        MainActivity activity = start();
        // 4 is the prompt at position 0 plus the three members in members.json.
        assertEquals(4, MainActivity.mSpinner.getAdapter().getCount());
        assertEquals(activity.getString(R.string.combo), MainActivity.mSpinner.getAdapter().getItem(0));
        assertEquals("Awet Tesfay", MainActivity.mSpinner.getAdapter().getItem(1));
    }

    @Test
    public void noMemberFoundWhenServerIsDownOrNotJson() throws Exception {
        // The first case fails to connect; the second connects, but the members page returns HTML
        // that is not JSON. Both must give the same toast.
        server.stop();
        start();
        assertEquals("No member found for tamarind circle", ShadowToast.getTextOfLatestToast());
        // Without the reset, the second assertion could pass on the first toast.
        ShadowToast.reset();
        server = serve("<html>maintenance</html>");
        start();
        assertEquals("No member found for tamarind circle", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void choosingAMemberShowsThePasswordAndAnotherClearsTheLogin() {
        MainActivity activity = start();
        View pwd = activity.findViewById(R.id.pwd);
        View ok = activity.findViewById(R.id.button);
        EditText article = activity.findViewById(R.id.editText);
        assertEquals(View.INVISIBLE, pwd.getVisibility());
        choose(1);
        assertEquals(View.VISIBLE, pwd.getVisibility());
        assertEquals(View.VISIBLE, ok.getVisibility());
        assertTrue(ok.isEnabled());
        logIn(activity, 1, "tamarin");
        article.setText("draft");
        // Choosing another member must clear the password and the draft, hide the article again
        // and re-enable OK.
        choose(2);
        assertEquals("", ((EditText) pwd).getText().toString());
        assertEquals("", article.getText().toString());
        assertEquals(View.INVISIBLE, article.getVisibility());
        assertTrue(ok.isEnabled());
    }

    @Test
    public void rightPasswordOpensTheArticle() {
        MainActivity activity = start();
        logIn(activity, 1, "tamarin");
        View article = activity.findViewById(R.id.editText);
        assertEquals(View.VISIBLE, article.getVisibility());
        assertTrue(article.hasFocus());
        assertFalse(activity.findViewById(R.id.button).isEnabled());
        // Informing by email stays disabled until an article has been sent.
        assertFalse(pick(activity, R.id.send_email_string));
        assertTrue(pick(activity, R.id.action_settings));
    }

    @Test
    public void wrongOrEmptyPasswordIsRefused() {
        MainActivity activity = start();
        // Awet with Lula's password, then Semere, who has no password, with an empty one
        int[] positions = {1, 3};
        String[] pwds = {"mango", ""};
        for (int i = 0; i < positions.length; i++) {
            // Reset on each pass, so that the toast from the previous pass cannot satisfy the
            // assertion.
            ShadowToast.reset();
            logIn(activity, positions[i], pwds[i]);
            assertEquals("Mot de passe erroné", ShadowToast.getTextOfLatestToast());
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.editText).getVisibility());
            assertFalse(pick(activity, R.id.action_settings));
        }
    }

    @Test
    public void checkBoxShowsOnlyForItsMembersAndSetsTheType() {
        MainActivity activity = start();
        logIn(activity, 2, "mango");
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.checkBox).getVisibility());
        // Each case starts a new activity, so the checkbox state of the previous case carries
        // nothing over.
        activity = start();
        logIn(activity, 1, "tamarin");
        CheckBox checkBox = activity.findViewById(R.id.checkBox);
        assertEquals(View.VISIBLE, checkBox.getVisibility());
        checkBox.performClick();
        ((EditText) activity.findViewById(R.id.editText)).setText("checked");
        pick(activity, R.id.action_settings);
        // Checked sends type 1; clicking twice leaves it unchecked, which sends 4, the same as
        // Lula's default in sendsTheArticle. The server's put keeps only the latest article per
        // id, so "3" now holds the second one.
        assertEquals("1", server.articles.get("3").get("type"));
        activity = start();
        logIn(activity, 1, "tamarin");
        checkBox = activity.findViewById(R.id.checkBox);
        checkBox.performClick();
        checkBox.performClick();
        ((EditText) activity.findViewById(R.id.editText)).setText("unchecked");
        pick(activity, R.id.action_settings);
        assertEquals("4", server.articles.get("3").get("type"));
    }

    @Test
    public void sendsTheArticle() {
        MainActivity activity = send(2, "mango", "Dear all\nwe meet on Sunday & bring tea");
        Map<String, String> sent = server.articles.get("7");
        assertEquals("4", sent.get("type"));
        assertEquals("", sent.get("introduction"));
        assertEquals("1", sent.get("ArtEmail"));
        // The newline arrives as <br/>, and the & survives because the server URL-decodes the
        // form, so the app must have encoded it.
        assertEquals("Dear all<br/>we meet on Sunday & bring tea", sent.get("article"));
        // After a send, both the editor and the send item are disabled.
        assertFalse(activity.findViewById(R.id.editText).isEnabled());
        assertEquals(activity.getString(R.string.dialog_message), dialogMessage());
        assertFalse(pick(activity, R.id.action_settings));
    }

    @Test
    public void articleIsNotSentWhenEmptyOrOffline() {
        MainActivity activity = send(2, "mango", "");
        assertTrue(server.articles.isEmpty());
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Taking the network away after login checks that the app tests connectivity again at send
        // time and shows no dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ((EditText) activity.findViewById(R.id.editText)).setText("offline");
        pick(activity, R.id.action_settings);
        assertTrue(server.articles.isEmpty());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void articleRefusedByTheServerShowsTheCode() {
        MainActivity activity = start();
        logIn(activity, 2, "mango");
        // 99 is not an id in members.json, so the server answers 404, and the dialog shows that
        // code; the email item stays disabled after the failure.
        MainActivity.mId = 99L;
        ((EditText) activity.findViewById(R.id.editText)).setText("lost");
        pick(activity, R.id.action_settings);
        assertEquals("code returned 404", dialogMessage());
        assertFalse(pick(activity, R.id.send_email_string));
    }

    @Test
    public void informsByEmail() {
        MainActivity activity = send(1, "tamarin", "news");
        // Clears the send dialog so that dialogMessage() reads the email result.
        ShadowAlertDialog.reset();
        assertTrue(pick(activity, R.id.send_email_string));
        Map<String, String> mail = server.mails.get(0);
        assertEquals("3", mail.get("id"));
        assertEquals("Awet", mail.get("fname"));
        assertEquals("awet@tamarind-circle.example", mail.get("email"));
        assertEquals(activity.getString(R.string.dialog_email_ok), dialogMessage());
        assertFalse(pick(activity, R.id.send_email_string));
        activity = send(1, "tamarin", "more news");
        ShadowAlertDialog.reset();
        // The article was sent as member 3; switching mId to 99 makes only the email post get
        // refused.
        MainActivity.mId = 99L;
        pick(activity, R.id.send_email_string);
        assertEquals("2131099670 code returned 404", dialogMessage());
    }
}
