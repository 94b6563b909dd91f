/*
 * Runs App as a user would, through the Phone helpers that start and restart the midlet, press
 * commands, follow links, type into fields and wait for text on the screen. Each case first
 * registers its own account on the local server, then walks one feature and checks the screen,
 * AppConfig, the record stores and the server's account state. Links and phone numbers the app
 * hands to the platform are read back with handed, in the order they were handed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.io.PushRegistry;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** One test for each thing a user does with nimbo, run through App as a user runs it. */
public class JobsTest extends Phone {
    @Test
    public void termsAreAskedOnceAndDeclineQuits() throws Exception {
        // The first start must show the terms; once they are accepted, a restart goes straight to
        // the welcome form.
        start();
        waitFor("Please Accept Terms");
        follow("Accept");
        waitFor("Welcome!");
        restart();
        waitFor("Welcome!");

        start();
        waitFor("Please Accept Terms");
        // Declining the terms ends the midlet instead of going on to registration.
        press("Decline");
        waitForExit();
    }

    @Test
    public void registrationChecksTheAddressAndSignsAKnownAccountInWithItsPassword() throws Exception {
        register("known@example.org");
        assertTrue(screen().contains("World News"));

        start();
        waitFor("Please Accept Terms");
        press("Accept");
        waitFor("Welcome!");
        // An address without an at sign is rejected before anything is sent.
        type("name", "known.example.org");
        follow("Register");
        waitFor("Please enter a valid email address.");
        press("Exit");
        waitForExit();

        restart();
        waitFor("Welcome!");
        // Capitals and a trailing space still match the existing account, so the server asks for
        // its password rather than creating a new one.
        type("name", "Known@Example.org ");
        follow("Register");
        waitFor("This account already exists, please enter your password.");
        type("password", "wrong");
        follow("Register");
        waitFor("This account already exists, please enter your password.");
        type("password", server.accounts.get("known@example.org").password);
        follow("Register");
        waitFor("Get more widgets");
        assertTrue(screen().contains("World News"));
        // The key is stored in the form the server accepted: lower case and trimmed.
        assertEquals("known@example.org", AppConfig.loginToken);
    }

    @Test
    public void mainMenuShowsTheGroupsAndDeletesOne() throws Exception {
        register("menu@example.org");
        for (String name : new String[] { "World News", "City Desk", "Article Search", "Latest" }) {
            assertTrue(name, screen().contains(name));
        }
        // The World News thumbnail must show the picture from the sync, not the shared default
        // image.
        assertNotSame(field(app, "defaultImage"), thumbnail("World News").image);

        select("City Desk");
        // Deleting only marks the group locally; the server learns of it on the next Update All,
        // which then drops the group record here.
        press("Delete");
        waitFor("Get more widgets");
        assertFalse(screen().contains("City Desk"));
        press("Update All");
        waitFor("Get more widgets");
        assertFalse(server.accounts.get("menu@example.org").widgets.contains(2));
        assertNull(Group.loadFirstMatching(2));

        select("World News");
        long synced = AppConfig.lastSyncTime;
        press("Update");
        waitFor("Get more widgets");
        // Updating a single group still moves the last sync time forward.
        assertTrue(AppConfig.lastSyncTime > synced);
        press("About");
        waitFor("About nimbo");
        press("Back");
        waitFor("Get more widgets");
        press("Exit");
        waitForExit();
    }

    @Test
    public void aWidgetListsItsFeedsAndDeletesOneUnlessLocked() throws Exception {
        register("feeds@example.org");
        open("World News");
        waitFor("Business");
        assertTrue(screen().contains("World"));
        // World News is a locked group, so its feed list offers no Delete command.
        assertNull("a locked group offers no Delete", offered("Delete"));
        select("Business");
        long synced = AppConfig.lastSyncTime;
        press("Update");
        waitFor("Business");
        assertTrue(AppConfig.lastSyncTime > synced);
        press("Update All");
        waitFor("Business");
        press("Back");
        waitFor("Get more widgets");

        open("City Desk");
        waitFor("Museum opens new wing");
        press("Back");
        waitFor("Get more widgets");

        // Adding widget 5 on the server makes the next Update All bring in the Sports group.
        server.accounts.get("feeds@example.org").widgets.add(5);
        press("Update All");
        waitFor("Sports");
        open("Sports");
        waitFor("Tennis");
        select("Tennis");
        // Deleting a feed inside a group takes effect on the next sync, which reports its id in
        // the deleted-feeds list.
        press("Delete");
        waitFor("Home side wins the derby");
        press("Back");
        waitFor("Get more widgets");
        press("Update All");
        waitFor("Get more widgets");
        assertTrue(server.accounts.get("feeds@example.org").droppedFeeds.contains(52));
    }

    @Test
    public void searchWidgetsAskForTextOrANumber() throws Exception {
        register("search@example.org");
        open("Article Search");
        // A search widget with no search text opens its query form first.
        waitFor("Article Search Search");
        type("query", "BRIDGE");
        follow("Search");
        waitFor("New bridge opens in the capital");
        press("Search");
        // Search reopens the form with the previous text filled in, and Cancel returns to the
        // results.
        waitFor("Article Search Search");
        assertTrue(screen().contains("BRIDGE"));
        follow("Cancel");
        waitFor("New bridge opens in the capital");
        press("Back");
        waitFor("Get more widgets");

        open("Latest");
        waitFor("Latest Search");
        // The Latest widget takes a number, so its query field uses constraint 2, the numeric kind
        // of text field.
        assertEquals(2, ((TextFieldItem) ((MenuCanvas) current()).items.elementAt(
                focusable(TextFieldItem.class, "query"))).constraints);
        type("query", "2");
        follow("Search");
        waitFor("Elections set for spring");
        assertTrue(screen().contains("Roadworks on Main Street"));
        // The number limits the results: the two named items appear and the Museum item does not.
        assertFalse(screen().contains("Museum"));
    }

    @Test
    public void anArticleListShowsTitlesOrTheSlider() throws Exception {
        register("list@example.org");
        open("World News");
        waitFor("Business");
        open("World");
        waitFor("Summit agrees on river treaty");
        // The article list opens as the thumbnail strip.
        assertTrue(current() instanceof ThumbnailStrip);
        press("Show Text Menu");
        waitFor("Elections set for spring");
        follow("Elections set for spring");
        waitFor("The election commission");
        press("Back");
        waitFor("Summit agrees on river treaty");
        press("Show Text Menu");
        waitFor("Elections set for spring");
        // An article that has been opened is drawn in gray 0x444444 in the text menu.
        assertEquals(0x444444, ((TextItem) ((MenuCanvas) current()).items.elementAt(
                focusable(LinkItem.class, "Elections set for spring"))).color);
        press("Slider");
        waitFor("New bridge opens in the capital");
        assertTrue(current() instanceof ThumbnailStrip);
        press("Update");
        waitFor("Summit agrees on river treaty");
        press("Back");
        waitFor("Business");

        press("Back");
        waitFor("Get more widgets");
        open("Article Search");
        waitFor("Article Search Search");
        type("query", "nothing like this");
        follow("Search");
        // A search with no results shows a message with links to download again and to open the
        // settings.
        waitFor("Oops! No content.");
        follow("re-download");
        waitFor("Oops! No content.");
        follow("Settings");
        waitFor("Bandwidth Usage");
    }

    @Test
    public void anArticlePageShowsItsTextInPagesAndHandsLinksToThePhone() throws Exception {
        register("page@example.org");
        open("World News");
        waitFor("Business");
        open("Business");
        waitFor("Markets close higher");
        follow("Harbour expansion: what it means");
        // Long article text is split into pages, and NextPage is withdrawn on the last page.
        waitFor("Page 1 of 3");
        press("NextPage");
        waitFor("Page 2 of 3");
        press("NextPage");
        waitFor("Page 3 of 3");
        assertNull(offered("NextPage"));
        press("PrevPage");
        waitFor("Page 2 of 3");
        // Next and Previous move between articles of the same feed.
        press("Next");
        waitFor("Markets close higher");
        press("Previous");
        waitFor("Harbour expansion");
        press("Save Page");
        waitFor("Harbour expansion");
        // Saving a page turns its background gray and withdraws Save Page.
        assertEquals(0xBBBBBB, field(current(), "backgroundColor"));
        assertNull(offered("Save Page"));
        press("Back");
        waitFor("Markets close higher");
        press("Back");
        waitFor("World");
        press("Back");
        waitFor("Get more widgets");

        open("City Desk");
        waitFor("Museum opens new wing");
        follow("Museum opens new wing");
        waitFor("Read More");
        press("Read More");
        // With push supported, Read More hands the article link to the platform.
        assertEquals("http://www.nimbo.example/pages/museum.html", handed(0));
        resume();
        waitFor("Museum opens new wing");
        press("Next");
        waitFor("Free flu shots");
        // Call hands the number to the platform, and both calls are recorded in the call log
        // together with the article ids 2101 and 2102.
        press("Call");
        assertEquals("tel:5550123", handed(1));
        String calls = AppConfig.getCallLog();
        assertTrue(calls, calls.contains("//www.nimbo.example/pages/museum.html,2101,") && calls.contains("5550123,2102,"));
    }

    @Test
    public void settingsApplyAndKeepTheBandwidthLevel() throws Exception {
        register("settings@example.org");
        press("Settings");
        waitFor("Bandwidth Usage");
        fire(ToggleItem.class, "lo");
        follow("Save");
        waitFor("Get more widgets");
        // The lowest level turns pictures off, which leaves imageFormat null.
        assertEquals(0, AppConfig.level);
        assertNull(AppConfig.imageFormat);

        press("Settings");
        waitFor("Bandwidth Usage");
        fire(ToggleItem.class, "custom");
        type("feeds", "5");
        // The empty items field falls back to 16, while feeds keeps the 5 typed in; the custom
        // level is 3.
        type("items", "");
        follow("Save");
        waitFor("Get more widgets");
        restart();
        waitFor("Get more widgets");
        // These checks follow a restart, so they also show that the settings were saved.
        assertEquals(3, AppConfig.level);
        assertEquals(5, AppConfig.maxFeeds);
        assertEquals(16, AppConfig.maxFeedItems);

        press("Settings");
        waitFor("Bandwidth Usage");
        follow("Reset Byte Counters");
        waitFor("Get more widgets");
        assertEquals(0, AppConfig.bytesDownloaded + AppConfig.bytesUploaded);
        press("Settings");
        waitFor("Bandwidth Usage");
        follow("Full Update");
        waitFor("Get more widgets");
        assertTrue(screen().contains("World News"));
        press("Settings");
        waitFor("Bandwidth Usage");
        follow("Reset nimbo Client");
        waitFor("Please select 'OK' to close the application.");
        press("OK");
        waitForExit();
        restart();
        waitFor("Welcome!");
        // Resetting the client removes the stored groups, so the next start asks to register
        // again.
        assertNull(Group.loadFirstMatching(1));
    }

    @Test
    public void syncSettingsScheduleTheBackgroundDownload() throws Exception {
        register("sync@example.org");
        press("Sync Settings");
        waitFor("Last Synchronized:");
        assertFalse(screen().contains("Never"));
        // The second choice of the time list stands for 300 seconds, and saving schedules the next
        // alarm about that far ahead.
        choose("time", 1);
        follow("Save");
        waitFor("Get more widgets");
        assertEquals(300, AppConfig.alarmInterval);
        assertTrue(AppConfig.nextAlarmTime > System.currentTimeMillis() + 290000);
        press("Sync Settings");
        waitFor("Last Synchronized:");
        assertEquals("300", ((ChoiceBox) control(ChoiceBox.class, "time")).getValue());
        long synced = AppConfig.lastSyncTime;
        follow("Synchronize Now");
        waitFor("Get more widgets");
        assertTrue(AppConfig.lastSyncTime > synced);
        // An interval of 0 cancels the alarm this case registered, so it cannot start App after
        // the case ends.
        PushRegistry.registerAlarm("App", 0);
    }

    @Test
    public void theAlarmStartsABackgroundSyncThatQuits() throws Exception {
        register("alarm@example.org");
        long synced = AppConfig.lastSyncTime;
        // An interval of one second makes the alarm start App soon after Exit.
        AppConfig.alarmInterval = 1;
        AppConfig.saveSettings();
        press("Exit");
        waitForExit();
        try {
            /* The alarm starts App a second later: it synchronizes and quits. */
            long end = System.currentTimeMillis() + 20000;
            // Polls for up to 20 seconds until a sync has run and App has quit back to the
            // launcher.
            while (!(AppConfig.lastSyncTime > synced && MIDletBridge.getCurrentMIDlet() instanceof Launcher)) {
                assertTrue("no background sync", System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        } finally {
            PushRegistry.registerAlarm("App", 0);
        }
    }

    @Test
    public void aboutShowsVersionAccountAndCounters() throws Exception {
        register("about@example.org");
        press("About");
        waitFor("About nimbo");
        String about = screen();
        assertTrue(about, about.contains("Version: 1.55 (MIDP-2.0)"));
        assertTrue(about.contains("Account Key: about@example.org"));
        // Registration and the first sync have already moved bytes, so both counters are above
        // zero and the totals on the screen can be checked.
        assertTrue(AppConfig.bytesDownloaded > 0 && AppConfig.bytesUploaded > 0);
        assertTrue(about.contains("Bytes Downloaded: " + AppConfig.bytesDownloaded));
        assertTrue(about.contains("Bytes Total: " + (AppConfig.bytesDownloaded + AppConfig.bytesUploaded)));
        assertTrue(about.contains("Terms of Use"));
        press("Back");
        waitFor("Get more widgets");
    }

    @Test
    public void getMoreWidgetsAddsOneAndSyncShowsIt() throws Exception {
        register("more@example.org");
        open("Get more widgets");
        waitFor("Scores and stories");
        ImageItem icon = null;
        for (Object group : ((MenuCanvas) current()).groups) {
            for (Object item : (java.util.Vector<?>) group) {
                icon = item instanceof ImageItem ? (ImageItem) item : icon;
            }
        }
        // The icon of the last image item must have loaded, not fallen back to the broken-image
        // picture.
        assertTrue(icon.image != null && icon.image != ImageItem.brokenImage);
        follow("Sports");
        // Adding Sports leaves nothing more to offer, and the Sync link then brings the new group
        // into the main menu.
        waitFor("You have every widget.");
        follow("Sync");
        waitFor("Sports");
        assertTrue(screen().contains("Get more widgets"));
        open("Get more widgets");
        waitFor("You have every widget.");
        follow("Options");
        waitFor("Bandwidth Usage");
    }

    @Test
    public void aNewerClientIsAnnouncedOnce() throws Exception {
        register("update@example.org");
        // A server revision above the client's triggers the announcement during Update All.
        server.latestRevision = 1060;
        press("Update All");
        waitFor("New Version Available");
        assertTrue(screen().contains("Current version: 1.55 Latest version: 1.60"));
        follow("Yes");
        waitFor("Get more widgets");
        assertEquals("http://www.nimbo.example/m?k=MIDP20&t=update@example.org", handed(0));
        // The next Update All must not announce the same revision again, though Settings keeps
        // offering the download.
        press("Update All");
        waitFor("Get more widgets");
        press("Settings");
        waitFor("Download latest client (1.60)");
        press("Back");

        // Without push support, the client offers to request a provisioning message instead of
        // handing over a download link.
        AppConfig.pushSupported = false;
        server.latestRevision = 1061;
        waitFor("Get more widgets");
        press("Update All");
        waitFor("provisioning");
        follow("Yes");
        waitFor("Get more widgets");
        assertTrue(NimboServer.printed.contains("provisioning message to update@example.org for client revision 1061"));
        server.latestRevision = 1062;
        press("Update All");
        waitFor("New Version Available");
        // A newer revision is announced again, and No simply returns to the main menu.
        follow("No");
        waitFor("Get more widgets");
    }

    @Test
    public void theInAppBrowserSubmitsFormsAndReportsFailedPages() throws Exception {
        register("browser@example.org");
        // Without push support, article links open in the built-in browser instead of Read More.
        AppConfig.pushSupported = false;
        open("City Desk");
        waitFor("Museum opens new wing");
        follow("Museum opens new wing");
        waitFor("the museum's page");
        assertNull(offered("Read More"));
        follow("the museum's page");
        waitFor("City Museum");
        type("name", "Ann");
        follow("Clear");
        // Clear resets the form, so the name field is empty again.
        assertEquals("", ((FormControl) control(TextFieldItem.class, "name")).value);
        type("name", "Ann Lee");
        type("pin", "1234");
        type("tickets", "3");
        fire(CheckBoxItem.class, "guide");
        fire(ToggleItem.class, "sun");
        choose("time", 1);
        follow("Book");
        waitFor("Received");
        // The page the server returns lists the submitted fields sorted by name, with the checkbox
        // as yes and the second time choice as 14.
        assertTrue(screen(), screen().contains("Received day: sun go: Book guide: yes name: Ann Lee pin: 1234 "
                + "source: nimbo tickets: 3 time: 14"));
        press("Back");
        waitFor("the museum's page");
        follow("the museum's page");
        waitFor("City Museum");
        follow("Past exhibitions");
        // A page the server does not have brings up an error alert, and OK returns to the previous
        // page.
        waitFor("Error Occurred");
        press("OK");
        waitFor("the museum's page");
    }
}
