import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Drives App in MicroEmulator's headless device as a user does, against the nimbo server stand-in.
 */
class Phone {
    static NimboServer server;
    /** URLs that App handed to the phone with platformRequest. */
    static final List<String> handed = new CopyOnWriteArrayList<>();
    static App app;
    /** App's thread, kept after App lets go of it. */
    static Thread thread;

    static void boot() throws Exception {
        // The device and server start once per JVM; later tests reuse them.
        if (server != null) {
            return;
        }
        System.setProperty("microedition.profiles", "MIDP-2.0");
        server = new NimboServer(new File("stubs/data"), 1055);
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The proxy port is whatever port start reports.
        System.setProperty("http.proxyPort", String.valueOf(server.start(0)));
        Message.addListener((level, title, text, error) -> {
            if (text.startsWith("MIDlet requests")) {
                // The URL is the last word of the message.
                handed.add(text.substring(text.lastIndexOf(' ') + 1));
            }
        });
        Headless.main(new String[] { "--usesystemclassloader", "--impl", "AlarmRegistry", "App" });
    }

    /** Starts App on an empty phone: no record stores. */
    static void start() throws Exception {
        boot();
        // Static AppConfig fields outlive the MIDlet, so they are reset below to what a fresh VM
        // would hold.
        MIDletBridge.getMIDletAccess().destroyApp(true);
        ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
        server.latestRevision = 1055;
        handed.clear();
        /* A phone starts the MIDlet in a new VM: what the settings do not set starts at zero. */
        AppConfig.sequence = 0;
        AppConfig.userName = null;
        AppConfig.pushSupported = true;
        restart();
    }

    /** Starts App again, keeping the record stores, as the phone's application manager does. */
    static void restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        app = (App) MIDletBridge.getCurrentMIDlet();
        thread = worker();
    }

    /** Accepts the terms and registers a new account, then waits for the main menu. */
    static void register(String email) throws Exception {
        start();
        waitFor("Please Accept Terms");
        press("Accept");
        waitFor("Welcome!");
        type("name", email);
        follow("Register");
        waitFor("Get more widgets");
    }

    static Displayable current() {
        return Display.getDisplay(app).getCurrent();
    }

    static Object field(Object owner, String name) throws Exception {
        // A name found nowhere up to Object ends in a NullPointerException from the null
        // superclass.
        for (Class<?> type = owner.getClass();; type = type.getSuperclass()) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
            }
        }
    }

    static Thread worker() throws Exception {
        return (Thread) field(app, "worker");
    }

    /** What the current screen shows, as one line of text. */
    static String screen() throws Exception {
        Displayable d = current();
        if (d == null) {
            return "";
        }
        // A null title shows as "null".
        StringBuilder text = new StringBuilder(String.valueOf(d.getTitle()));
        if (d instanceof MenuCanvas) {
            // Copies are iterated because App's thread may change these Vectors while the test
            // reads them.
            for (Object group : new Vector<Object>(((MenuCanvas) d).groups)) {
                for (Object item : new Vector<Object>((Vector<?>) group)) {
                    if (item instanceof TextItem) {
                        text.append(' ').append(((TextItem) item).getText());
                    } else if (item instanceof FormControl && ((FormControl) item).value != null) {
                        text.append(' ').append(((FormControl) item).value);
                    }
                }
            }
        } else if (d instanceof ThumbnailCanvas || d instanceof ThumbnailStrip) {
            text.append(' ').append(field(d, "title"));
            for (Object item : thumbnails(d)) {
                text.append(' ').append(((ItemImage) item).title);
            }
        } else if (d instanceof ProgressScreen) {
            text.append(' ').append(field(d, "topText"));
        }
        // Whitespace is collapsed so wrapped or padded text still matches contains.
        return text.toString().replaceAll("\\s+", " ");
    }

    static Vector<?> thumbnails(Displayable d) throws Exception {
        Vector<?> items = (Vector<?>) field(d, "items");
        return items == null ? new Vector<Object>() : items;
    }

    /** Waits for App's thread to wait for the user on a screen that shows the text. */
    static void waitFor(String expected) throws Exception {
        // It gives up after 20 seconds with what the screen shows.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (idle() && screen().contains(expected)) {
                /* The display changes screens in its own thread: let it show what App asked for. */
                CountDownLatch shown = new CountDownLatch(1);
                Display.getDisplay(app).callSerially(shown::countDown);
                shown.await(5, TimeUnit.SECONDS);
                // This is checked again because the screen may change while the display catches
                // up.
                if (idle() && screen().contains(expected)) {
                    return;
                }
            }
            Thread.sleep(20);
        }
        fail("expected \"" + expected + "\" on the screen, it shows: " + screen());
    }

    static boolean idle() throws Exception {
        // worker is null once App lets go of its thread, and that counts as busy.
        return worker() != null && worker().getState() == Thread.State.WAITING;
    }

    /** How many times App's thread has waited so far. */
    static long waits() {
        ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(thread.getId());
        // -1 means the thread has ended and has no ThreadInfo.
        return info == null ? -1 : info.getWaitedCount();
    }

    /** Lets App's thread take up what the user did: it wakes, or it waits once more. */
    static void settle(long waits) throws Exception {
        long end = System.currentTimeMillis() + 2000;
        // It stops once the thread leaves WAITING or has waited again, or after 2 seconds, so an
        // action that wakes nothing costs at most that.
        while (System.currentTimeMillis() < end && thread.getState() == Thread.State.WAITING && waits() == waits) {
            Thread.sleep(5);
        }
    }

    /** Waits for App to quit. */
    static void waitForExit() throws Exception {
        thread.join(20000);
        assertTrue("App should have quit", !thread.isAlive() && MIDletBridge.getCurrentMIDlet() != app);
    }

    static Command offered(String label) throws Exception {
        // getCommands is not public in Displayable, so it is reached by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector<?>) commands.invoke(current())) {
            if (((Command) command).getLabel().equals(label)) {
                return (Command) command;
            }
        }
        return null;
    }

    /** Presses a command of the current screen. */
    static void press(String label) throws Exception {
        Command command = offered(label);
        assertTrue(label + " is not offered on: " + screen(), command != null);
        // The count is taken before the action, so a quick wake and rewait is still seen as a
        // change.
        long waits = waits();
        ((CommandListener) current()).commandAction(command, current());
        settle(waits);
    }

    /** The text of a link, with the rows it was wrapped into. */
    static String linkText(Object item) {
        StringBuilder text = new StringBuilder();
        // A link wrapped over several rows is chained through getNext.
        for (TextItem row = (TextItem) item; row != null; row = row.getNext()) {
            text.append(' ').append(row.getText());
        }
        return text.toString().replaceAll("\\s+", " ").trim();
    }

    /** Index of the focusable item of the current screen: a link of that text, a control of that name or value. */
    static int focusable(Class<?> type, String text) throws Exception {
        Vector<?> items = ((MenuCanvas) current()).items;
        for (int i = 0; i < items.size(); i++) {
            Object item = items.elementAt(i);
            if (type.isInstance(item) && (item instanceof LinkItem ? text.equals(linkText(item))
                    : text.equals(((FormControl) item).name) || text.equals(((FormControl) item).value))) {
                return i;
            }
        }
        fail("no " + type.getName() + " " + text + " on: " + screen());
        // This is never reached because fail throws; it only satisfies the compiler.
        return -1;
    }

    static Component control(Class<?> type, String text) throws Exception {
        return (Component) ((MenuCanvas) current()).items.elementAt(focusable(type, text));
    }

    /** Selects and fires the focusable item (link, button, form control) of that text or name. */
    static Component fire(Class<?> type, String text) throws Exception {
        int index = focusable(type, text);
        ((MenuCanvas) current()).selectItem(index);
        Component item = (Component) ((MenuCanvas) current()).items.elementAt(index);
        item.onKeyFire(Canvas.FIRE);
        return item;
    }

    /** Follows a link or presses a form button. */
    static void follow(String text) throws Exception {
        boolean link = false;
        for (Object item : ((MenuCanvas) current()).items) {
            // A link wins over a button with the same text.
            link |= item instanceof LinkItem && text.equals(linkText(item));
        }
        long waits = waits();
        fire(link ? LinkItem.class : Button.class, text);
        settle(waits);
    }

    /** The URL that App handed to the phone at that place, once it arrives. */
    static String handed(int index) throws Exception {
        // It waits up to 250 × 20 ms, i.e. 5 seconds; a URL that never arrives ends in
        // IndexOutOfBoundsException.
        for (int i = 0; i < 250 && handed.size() <= index; i++) {
            Thread.sleep(20);
        }
        return handed.get(index);
    }

    /** Returns to App after the phone handled a link, as the phone's application manager does. */
    static void resume() throws Exception {
        // It waits for App to keep its screen and wait, at most 5 seconds, before startApp.
        for (int i = 0; i < 250 && (field(app, "savedDisplayable") == null || !idle()); i++) {
            Thread.sleep(20);
        }
        long waits = waits();
        MIDletBridge.getMIDletAccess(app).startApp();
        settle(waits);
    }

    /** Types into the text field of that name on the text input screen and accepts it. */
    static void type(String name, String text) throws Exception {
        fire(TextFieldItem.class, name);
        TextInputForm editor = TextFieldItem.editor;
        // The editor has to be on the display before its text is set and accepted.
        showing(editor, true);
        editor.setText(text);
        editor.commandAction(editor.acceptCommand, editor);
        showing(editor, false);
    }

    /** Waits until the screen shows, or no longer shows, on the display. */
    static void showing(Displayable screen, boolean shown) throws Exception {
        for (int i = 0; i < 250 && (current() == screen) != shown; i++) {
            Thread.sleep(20);
        }
        assertTrue(screen.getTitle() + (shown ? " should show" : " should be gone"), (current() == screen) == shown);
    }

    /** Picks the option at that index of the select list of that name. */
    static void choose(String name, int index) throws Exception {
        ChoiceBox box = (ChoiceBox) fire(ChoiceBox.class, name);
        for (int i = 0; i < index; i++) {
            // Each DOWN moves one option, so index 0 fires the first.
            box.onKeyFire(Canvas.DOWN);
        }
        box.onKeyFire(Canvas.FIRE);
    }

    static ItemImage thumbnail(String title) throws Exception {
        for (Object item : thumbnails(current())) {
            if (title.equals(((ItemImage) item).title)) {
                return (ItemImage) item;
            }
        }
        fail("no thumbnail " + title + " on: " + screen());
        return null;
    }

    /** Moves the selection of the thumbnail screen to the item of that title. */
    static void select(String title) throws Exception {
        // The two thumbnail screens name their selection field differently.
        Field selected = current().getClass().getDeclaredField(
                current() instanceof ThumbnailStrip ? "selectedIndex" : "selected");
        selected.setAccessible(true);
        selected.setInt(current(), thumbnails(current()).indexOf(thumbnail(title)));
    }

    /** Opens the thumbnail of that title. */
    static void open(String title) throws Exception {
        select(title);
        // The count is taken before the select command, so settle sees App's reaction.
        long waits = waits();
        ((CommandListener) current()).commandAction((Command) field(current(), "selectCommand"), current());
        settle(waits);
    }
}
