import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Main class of the client application.
 */
public final class App extends MIDlet implements Runnable, CommandListener, ImageLoader, Paintable {
    /**
     * Display and view state.
     */
    private Display display;

    private int screenWidth;

    private int screenHeight;

    private Image defaultImage;

    private Image currentImage;

    private ProgressScreen progressScreen;

    private int state;

    /**
     * State objects.
     */
    private Hashtable params;

    private HtmlPage htmlView;

    private ThumbnailCanvas listView;

    private ThumbnailStrip articleView;

    private Vector history = new Vector();

    /**
     * Thread reference.
     */
    private Thread worker;

    /**
     * Saved items.
     */
    private Displayable savedDisplayable;

    private String searchText;

    private int widgetId;

    private String selectedItemKey;

    private int feedId;

    private int itemId;

    private String pageUrl;

    private int listPosition;

    private int menuPosition;

    private boolean hasSearch;

    private boolean numericSearch;

    private boolean hasPrevious;

    private boolean hasNext;

    /**
     * Creates a new instance.
     */
    public App() {
        /*
         * Instantiate views. Shared parameter list hashtable is filled in by
         * user interaction with views. The html view is used to render both
         * login/register and news feed data.
         */
        params = new Hashtable();

        htmlView = new HtmlPage();
        htmlView.setParams(params);
        htmlView.setImageResolver(this);

        /* List view is used for widget groups and feeds. */
        listView = new ThumbnailCanvas();
        listView.setResults(params);

        /* Slide view is used to render news feed items. */
        articleView = new ThumbnailStrip();
        articleView.setParams(params);

        /*
         * Load default picture if one exists. This image is used with widgets,
         * feeds and news when nothing better is available.
         */
        try {
            // A missing resource falls back to the broken-image placeholder, which the screens
            // then use as their default picture.
            defaultImage = Image.createImage("/res/news.png");
        } catch (Exception e) {
            defaultImage = ImageItem.brokenImage;
        }

        /*
         * Get the size of the display region.
         */
        screenWidth = htmlView.getWidth();
        // This size is passed to AppConfig and used for the image size hints on the bandwidth
        // page.
        screenHeight = htmlView.getHeight();

        /* Reset history tracking. */
        clearHistory();

        /* Set application state to "show welcome" when starting up. */
        state = 1;
    }

    /**
     * Returns the display of the specified application.
     */
    static final Display getDisplay(App app) {
        return Display.getDisplay(app);
    }

    /**
     * Kills this application.
     */
    protected final void destroyApp(boolean unconditional) {
        /*
         * Stop the main thread.
         */
        worker = null;

        /*
         * Wake up any threads waiting on the views.
         */
        if (htmlView != null) {
            htmlView.wakeUp();
        }

        if (listView != null) {
            listView.notifyResult();
        }

        if (articleView != null) {
            articleView.signal();
        }

        /* Close any open record stores. */
        Group.closeStore();
        FeedEntry.closeStore();
        StoredItem.closeStore();

        /*
         * Schedule the background alarm.
         */
        AppConfig.scheduleAlarm();

        /* Try to free any extra memory. */
        System.gc();
    }

    /**
     * Pauses this application.
     */
    protected final void pauseApp() {
        // Remembered so that startApp can restore the same screen on resume.
        savedDisplayable = display.getCurrent();
    }

    /**
     * Starts this application.
     */
    protected final void startApp() {
        /*
         * If this is a "restart" then let the main thread know that it can
         * continue.
         */
        if (worker != null) {
            try {
                /* Load configuration settings. */
                AppConfig.loadSettings(this, screenWidth, screenHeight);
            } catch (Exception e) {
            }

            /* Restore previous display view. */
            if (savedDisplayable != null) {
                display.setCurrent(savedDisplayable);
                savedDisplayable = null;
            }

            /* Wake up the main thread. */
            synchronized (this) {
                notify();
            }

            return;
        }

        /*
         * If this is the first start, then start the thread and get out of here
         * quickly.
         */
        /* Remember the current display. */
        display = Display.getDisplay(this);

        htmlView.setDisplay(display);

        /* Create progress screen. */
        progressScreen = new ProgressScreen(display);
        FeedSync.setProgressView(progressScreen);

        /* Launch main application thread. */
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Handles a change in user interface state.
     */
    public final void commandAction(Command command, Displayable current) {
        /* Wake up the main thread. */
        synchronized (display) {
            display.notify();
        }
    }

    /**
     * Main application loop dispatches user interaction to state-based handlers.
     */
    public final void run() {
        try {
            /* Load configuration settings. */
            AppConfig.loadSettings(this, screenWidth, screenHeight);
        } catch (Exception e) {
        }

        /*
         * If we were woken up by an alarm event then update widgets and exit.
         */
        Form initScreen = new Form("Initializing...");
        // Shown before the alarm check so that a background start also has a screen while it
        // syncs.
        display.setCurrent(initScreen);

        if (AppConfig.pushSupported) {
            AppConfig.currentTime();
            // A start between 1000 before and 30000 after nextAlarmTime is taken as the scheduled
            // background wakeup. In that case the app syncs without any user interface and exits.
            // Outside that window it is a normal start.
            if (AppConfig.now >= AppConfig.nextAlarmTime - 1000 && AppConfig.now <= AppConfig.nextAlarmTime + 30000) {
                // A background sync runs only with a positive interval and a stored login token.
                // An interval of 0 clears the pending alarm instead.
                if (AppConfig.alarmInterval > 0) {
                    if (AppConfig.loginToken != null && AppConfig.loginToken.length() > 0) {
                        /*
                         * Synchronize in background.
                         */
                        FeedSync.refreshGroups(false, -1, null);
                    }
                } else {
                    /*
                     * 0 is a special case that means "never snooze". Clear the
                     * next alarm time so we don't have to check a non-existent
                     * alarm event.
                     */
                    AppConfig.nextAlarmTime = 0;
                    AppConfig.saveSettings();
                }

                /* Terminate the application. */
                destroyApp(true);
                notifyDestroyed();
                return;
            }
        }

        /* Show terms of use if this is the first startup. */
        if (!acceptTerms()) {
            /* User refused to accept the terms. Quit the application. */
            state = -1;
        }

        /*
         * Reset state information about the current screen location.
         */
        listPosition = 0;

        /*
         * Loop forever until told to quit.
         */
        boolean exit = false;
        // Every screen method blocks until the user acts and then returns the next state; -1 ends
        // the loop. States: 2 main menu, 3 widget items, 4 articles preferring the image slider, 5
        // articles as text, 6 single article, 7 bandwidth settings, 8 sync settings, 9 web page,
        // 10 get more widgets, 100 about. Any other value, including 1, shows the welcome screen.
        while (worker != null && !exit) {
            /* Try to free memory before running each action. */
            System.gc();

            /*
             * Dispatch to display subroutines based on application state.
             */
            switch (state) {
            case -1:
                /* Terminate the application. */
                exit = true;
                break;

            case 2:
                state = showMainMenu();
                break;

            case 3:
                state = showWidgetItems();
                break;

            case 4:
                state = showArticles(false);
                break;

            case 5:
                state = showArticles(true);
                break;

            case 6:
                state = showPage();
                break;

            case 7:
                state = showBandwidth();
                break;

            case 8:
                state = showSync();
                break;

            case 9:
                // The page is shown, and the next state comes from the history stack as it was
                // pushed when entering state 9.
                loadUrl(pageUrl);
                state = popHistory();
                break;

            case 10:
                state = showGetMore();
                break;

            case 100:
                state = showAbout();
                break;

            default:
                state = showWelcome();
            }
        }

        /*
         * If told to terminate, tell the MIDlet interface.
         */
        if (exit) {
            destroyApp(true);
            notifyDestroyed();
        }
    }

    /**
     * Displays Terms of Use and Privacy Policy agreement page.
     */
    private final boolean acceptTerms() {
        /*
         * A sequence of zero means the terms have not been accepted yet.
         */
        boolean result;
        // 0 means the terms were never accepted. Acceptance stores -1 so the check passes on later
        // starts.
        if (AppConfig.sequence == 0) {
            /*
             * Create the user interface.
             */
            StringBuffer body = new StringBuffer();

            body.append("<h1>Please Accept Terms</h1><hr/>");
            body.append("By downloading this ");
            body.append("software, you are bound to the ");
            body.append("full <b>Terms of Use</b> and <b>Privacy Policy</b> ");
            body
                    .append("on www.nimbo.example. You are at ");
            body.append("least 13 years of age. ");
            body.append("You understand that while nimbo is free, your carrier may charge you for data usage, depending on your service plan.");
            body.append("<br/><br/><form action='do'><center>");
            body.append("<input type='submit' name='cmd' value='Accept'/> ");
            body.append("<input type='submit' name='cmd' value='Decline'/>");
            body.append("</center></form>");

            Command[] commands = { new Command("Decline", Command.SCREEN, 3),
                    new Command("Accept", Command.SCREEN, 2) };

            params.clear();
            htmlView.setKeyUrls(null);
            htmlView.loadHtml(body.toString());
            htmlView.setCommands(commands);
            display.setCurrent(htmlView.getDisplayable());
            htmlView.waitForAction();

            /*
             * Check if command link was clicked.
             */
            if ("Accept".equals(params.get(" URL ")) || "Accept".equals(params.get("cmd"))) {
                AppConfig.sequence = -1;
                AppConfig.saveSettings();
                result = true;
            } else {
                /*
                 * User refused to accept the terms.
                 */
                result = false;
            }
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Shows a page to announce that a new version has been released.
     */
    private final void showUpdateNotice() {
        /*
         * A negative revision marks an update that has not been announced yet.
         */
        if (AppConfig.revision < 0) {
            /*
             * Convert update revision code into positive number so we don't
             * prompt for the same version twice.
             */
            AppConfig.revision = -AppConfig.revision;
            AppConfig.saveSettings();

            /*
             * Create the user interface.
             */
            StringBuffer body = new StringBuffer();

            body.append("<h1>New Version Available</h1><hr/>");
            body.append("Current version: ");
            body.append(1);
            body.append('.');
            body.append(55);
            body.append("<br/>Latest version: ");
            // The revision is split into major and minor parts by 1000. 2003 prints as "2.3"
            // because the minor part is not zero-padded.
            body.append(AppConfig.revision / 1000);
            body.append('.');
            body.append(AppConfig.revision % 1000);

            if (AppConfig.pushSupported) {
                body.append("<br/><br/>Do you wish to update to the new version now?<br/><br/>");
            } else {
                body.append("<br/><br/>Do you wish to send yourself a new provisioning SMS/email?<br/><br/>");
            }

            body.append("<form action='do'><center>");
            body.append("<input type='submit' name='cmd' value='Yes'/> ");
            body.append("<input type='submit' name='cmd' value='No'/>");
            body.append("</center></form>");

            Command[] commands = { new Command("No", Command.SCREEN, 3),
                    new Command("Yes", Command.SCREEN, 2) };

            params.clear();
            htmlView.setKeyUrls(null);
            htmlView.loadHtml(body.toString());
            htmlView.setCommands(commands);
            display.setCurrent(htmlView.getDisplayable());
            htmlView.waitForAction();

            /*
             * Check if command link was clicked.
             */
            if ("Yes".equals(params.get(" URL ")) || "Yes".equals(params.get("cmd"))) {
                if (AppConfig.pushSupported) {
                    /* Launch the web page for the platform. */
                    display.callSerially(new PlatformRequestTask(this,
                            "http://www.nimbo.example/m?k=MIDP20&t=" + AppConfig.loginToken));
                } else {
                    /* Request a new provisioning message for the client. */
                    FeedSync.requestUpgrade();
                }
            }
        }
    }

    /**
     * Shows the main menu.
     */
    private final int showMainMenu() {
        int p = 2;

        /*
         * Create the user interface.
         */
        /* Show the progress screen. */
        progressScreen.setTopText("Optimizing content...");
        progressScreen.setBottomText("");
        progressScreen.setMaximum(10);
        progressScreen.setProgress(0);
        progressScreen.show();
        Thread.yield();

        int progress = 0;

        /*
         * Get a list of items and show them.
         */
        Vector items = new Vector();

        Enumeration widgets = Group.enumerate();
        if (widgets != null) {
            while (widgets.hasMoreElements()) {
                /*
                 * Advance to next record.
                 */
                Group next = (Group) widgets.nextElement();

                /*
                 * Skip objects without names.
                 */
                if (next != null && next.name != null) {
                    // The progress bar cycles through 0 to 9 because the list length is not known
                    // in advance.
                    progressScreen.setProgress(progress++ % 10);

                    ItemImage thumb = new ItemImage();
                    thumb.data = new Integer(next.id);
                    thumb.title = next.name;

                    /* Get an image of the widget group. */
                    if (next.hasImage()) {
                        thumb.image = next.getImage();
                    } else {
                        thumb.image = defaultImage;
                    }

                    items.addElement(thumb);
                }

                next = null;
            }
        }

        /* Always add the "get more" button to the end. */
        ItemImage more = new ItemImage();
        more.data = new Integer(-1);
        more.title = "Get more widgets";
        try {
            more.image = Image.createImage("/res/more.png");
        } catch (Exception e) {
            more.image = defaultImage;
        }
        items.addElement(more);

        /*
         * Build the command list.
         */
        Vector menuItems = new Vector();

        // Each command's priority is its position plus 2, so priorities run 2, 3, 4, ... in the
        // order the commands are added.
        menuItems.addElement(new Command("Exit", Command.EXIT, menuItems.size() + 2));

        menuItems.addElement(new Command("Update All", Command.SCREEN, menuItems.size() + 2));
        menuItems.addElement(new Command("Update", Command.SCREEN, menuItems.size() + 2));
        menuItems.addElement(new Command("Delete", Command.SCREEN, menuItems.size() + 2));
        menuItems.addElement(new Command("Settings", Command.SCREEN, menuItems.size() + 2));
        if (AppConfig.pushSupported) {
            menuItems.addElement(new Command("Sync Settings", Command.SCREEN, menuItems
                    .size() + 2));
        }
        menuItems.addElement(new Command("About", Command.SCREEN, menuItems
                .size() + 2));

        Command[] commands = new Command[menuItems.size()];
        for (int n = 0; n < menuItems.size(); n++) {
            commands[n] = (Command) menuItems.elementAt(n);
        }

        /*
         * Display the list.
         */
        params.clear();
        listView.setCommands(commands);
        listView.setItems(items, listPosition);
        display.setCurrent(listView.getDisplayable());

        /*
         * Wait until a command link is clicked, or until a command button is
         * pressed.
         */
        listView.waitForResult();
        // The selected index is saved so the list reopens on the same item after returning.
        listPosition = listView.getSelected();
        // A fresh visit to a widget starts its item list at the top.
        menuPosition = 0;

        /*
         * Terminate if told to do so.
         */
        if (worker == null) {
            return -1;
        }

        /*
         * Check if command link was clicked.
         */
        String action = (String) params.get(" URL ");
        if ("Settings".equals(action)) {
            // The current state is pushed before switching, so Back on the target screen returns
            // here.
            p = pushHistory(p);
            p = 7;
        } else if ("Sync Settings".equals(action)) {
            p = pushHistory(p);
            p = 8;
        } else if ("Update All".equals(action)) {
            /* Initiate a full synchronization. */
            updateWidgets(false, -1, null);
        } else if ("Update".equals(action)) {
            /* Initiate a widget synchronization. */
            updateWidgets(false, ((Integer) params.get("id")).intValue(), null);
        } else if ("Delete".equals(action)) {
            if (params.containsKey("id")) {
                /* Get identifier to match. */
                int feedId = ((Integer) params.get("id")).intValue();

                /* Get the group. */
                Group group = Group.loadFirstMatching(feedId);
                if (group != null) {
                    /*
                     * Clear the name so the group is skipped in future
                     * listings.
                     */
                    group.name = null;

                    /* Save the changes. */
                    Group.save(group);
                }
            }
        } else if ("show".equals(action)) {
            if (params.containsKey("id")) {
                int v = ((Integer) params.get("id")).intValue();
                // Any negative id is treated as the "Get more widgets" entry, which carries -1.
                if (v < 0) {
                    p = pushHistory(p);

                    p = 10;
                    pageUrl = "http://www.nimbo.example/getmore";
                } else {
                    widgetId = v;

                    /* Show the items in the specified feed. */
                    p = pushHistory(p);
                    p = 3;
                }
            }
        } else if ("Exit".equals(action)) {
            /* Terminate the application. */
            p = -1;
        } else if ("About".equals(action)) {
            p = pushHistory(p);

            p = 100;
        }

        return p;
    }

    /**
     * Shows a list of items for the selected widget.
     */
    private final int showWidgetItems() {
        int p = 3;

        /*
         * Create the user interface.
         */
        /* Show the progress screen. */
        progressScreen.setTopText("Optimizing content...");
        progressScreen.setBottomText("");
        progressScreen.setMaximum(10);
        progressScreen.setProgress(0);
        progressScreen.show();
        Thread.yield();

        int progress = 0;

        /*
         * Reset flags controlling the ui.
         */
        searchText = null;
        hasSearch = false;

        numericSearch = true;

        boolean locked = false;

        /*
         * Get a list of items and show them.
         */
        Vector items = new Vector();
        boolean hasInput = false;

        String name = null;

        Group widgetGroup = Group.loadFirstMatching(widgetId);

        if (widgetGroup != null) {
            /* Save the title for later use. */
            name = widgetGroup.name;

            /* Default image for this group when necessary. */
            currentImage = defaultImage;

            /* Can the user edit this entry? */
            locked = widgetGroup.flags == 1;

            /*
             * Find the active feeds for this group.
             */
            Hashtable names = new Hashtable();
            int size = widgetGroup.entries.size();
            // Group entries form a flat list of triples. Index n + 1 holds the feed URL, possibly
            // containing a %s or %i placeholder, and is null once deleted; index n + 2 holds the
            // stored search text. The loop therefore steps by 3.
            for (int n = 0; n < size; n += 3) {
                String entry = (String) widgetGroup.entries.elementAt(n + 1);
                if (entry != null) {
                    String text = (String) widgetGroup.entries.elementAt(n + 2);

                    boolean hasToken = false;

                    /*
                     * Search for %s or %i placeholders.
                     */
                    if (entry.indexOf("%s") >= 0) {
                        hasSearch = true;
                        hasToken = true;
                        numericSearch = false;
                    } else if (entry.indexOf("%i") >= 0) {
                        hasSearch = true;
                        hasToken = true;
                    }

                    if (hasSearch) {
                        currentImage = widgetGroup.getImage();
                        if (currentImage == null) {
                            currentImage = defaultImage;
                        }

                        // A placeholder with no stored text means no search has been made yet, so
                        // the search screen is shown before any list. The first stored text found
                        // becomes searchText for all entries.
                        if (hasToken) {
                            if (text == null) {
                                hasInput = true;
                            } else if (searchText == null) {
                                searchText = text;
                            }
                        }
                    }

                    // Only feeds whose url equals this formatted entry appear in the list below.
                    entry = Group.format(entry, searchText);
                    names.put(entry, entry);
                }
            }

            /*
             * Display a search screen if necessary.
             */
            if (hasInput) {
                String text = showSearch(widgetGroup.name, widgetGroup.description, "", numericSearch);
                if (text != null && text.length() > 0) {
                    if (updateWidgets(false, widgetGroup.id, text)) {
                        p = 3;
                    }
                } else {
                    p = popHistory();
                }

                return p;
            }

            /*
             * Add the matching feeds to the list.
             */
            Enumeration feeds = FeedEntry.enumerate();
            if (feeds != null) {
                while (feeds.hasMoreElements()) {
                    /*
                     * Advance to next record.
                     */
                    FeedEntry next = (FeedEntry) feeds.nextElement();

                    /*
                     * Skip feeds that do not belong to this group.
                     */
                    if (next != null && names.containsKey(next.url)) {
                        progressScreen.setProgress(progress++ % 10);

                        ItemImage thumb = new ItemImage();
                        thumb.data = next.url;
                        thumb.title = HtmlTokenizer.decodeEntities(next.title);

                        /* Get an image of the feed. */
                        if (next.hasImage()) {
                            thumb.image = next.getImage();
                        } else {
                            thumb.image = defaultImage;
                        }

                        items.addElement(thumb);
                    }

                    next = null;
                }
            }
        }

        /*
         * If only one item is present, then show detail instead of the list.
         */
        if (items.size() == 1) {
            /* Select the article for viewing. */
            selectedItemKey = (String) ((ItemImage) items.elementAt(0)).data;
            p = 4;
        } else {
            /*
             * Build the command list.
             */
            Vector menuItems = new Vector();

            if (widgetGroup != null) {
                if (hasSearch) {
                    menuItems.addElement(new Command("Search", Command.SCREEN, menuItems
                            .size() + 2));
                }

                menuItems.addElement(new Command("Update All", Command.SCREEN,
                        menuItems.size() + 2));
                menuItems.addElement(new Command("Update", Command.SCREEN, menuItems
                        .size() + 2));
                /* Do not allow entries in some groups to be deleted. */
                if (!locked) {
                    menuItems.addElement(new Command("Delete", Command.SCREEN,
                            menuItems.size() + 2));
                }
            }
            menuItems.addElement(new Command("Back", Command.BACK, menuItems
                    .size() + 2));

            Command[] commands = new Command[menuItems.size()];
            for (int n = 0; n < menuItems.size(); n++) {
                commands[n] = (Command) menuItems.elementAt(n);
            }

            /*
             * Show the list.
             */
            params.clear();
            listView.setTitle(name);
            listView.setCommands(commands);
            listView.setItems(items, menuPosition);
            display.setCurrent(listView.getDisplayable());

            /*
             * Wait until a command link is clicked, or until a command button
             * is pressed.
             */
            listView.waitForResult();
            listView.setTitle(null);

            menuPosition = listView.getSelected();

            /*
             * Terminate if told to do so.
             */
            if (worker == null) {
                return -1;
            }

            /*
             * Check if command link was clicked.
             */
            String action = (String) params.get(" URL ");
            if ("Update".equals(action)) {
                /* Initiate a widget synchronization. */
                FeedEntry ref = FeedEntry.findByUrl((String) params.get("id"));
                if (ref != null) {
                    updateWidget(false, ref.id);
                }
            } else if ("Update All".equals(action)) {
                /* Initiate a group synchronization. */
                updateWidgets(true, widgetId, null);
            } else if ("Delete".equals(action)) {
                if (widgetGroup != null) {
                    /* Delete one entry if present. */
                    String feedUrl = (String) params.get("id");

                    /* Iterate through all entries the group. */
                    int size = widgetGroup.entries.size();
                    for (int n = 0; n < size; n += 3) {
                        /* Look for the entry to delete. */
                        if (feedUrl.equals(widgetGroup.entries.elementAt(n + 1))) {
                            /* Now delete it from the group. */
                            widgetGroup.entries.setElementAt(null, n + 1);

                            /* Save the entry. */
                            Group.save(widgetGroup);

                            break;
                        }
                    }
                }
            } else if ("Search".equals(action)) {
                /* Get the search text. */
                String text = showSearch(widgetGroup.name, widgetGroup.description, searchText, numericSearch);
                if (text != null && text.length() > 0 && !searchText.equals(text)) {
                    /* Update the group. */
                    updateWidgets(false, widgetGroup.id, text);
                }

                // Returning 3 rebuilds this list with the new search results.
                return 3;
            } else if ("show".equals(action)) {
                /* User has selected an item from the list. */
                if (params.containsKey("id")) {
                    /* Select the article for viewing. */
                    selectedItemKey = (String) params.get("id");

                    /* Show the selected article. */
                    p = pushHistory(p);
                    p = 4;
                }
            } else if ("Back".equals(action)) {
                /*
                 * Execute the back event.
                 */
                p = popHistory();
            }
        }

        return p;
    }

    /**
     * Displays one or more articles from a feed.
     */
    private final int showArticles(boolean preferText) {
        int p = 4;
        int progress = 0;

        /*
         * Create the user interface.
         */
        /* Show the progress screen. */
        progressScreen.setTopText("Optimizing content...");
        progressScreen.setBottomText("");
        progressScreen.setMaximum(10);
        progressScreen.setProgress(0);
        progressScreen.show();
        Thread.yield();

        /*
         * Count the articles and their images.
         */
        int imageCount = 0;
        int itemCount = 0;

        Vector items = new Vector();

        /*
         * Get a list of items and create an HTML string.
         */
        StringBuffer articles = new StringBuffer();

        FeedEntry entry = FeedEntry.findByUrl(selectedItemKey);
        if (entry != null) {
            /* Remember the feed id so we can show a single item later. */
            feedId = entry.id;

            articles.append("<h2>");
            articles.append(entry.title);
            articles.append("</h2><hr/>");

            Enumeration articleList = StoredItem.enumerate(entry.id);
            while (articleList.hasMoreElements()) {
                /*
                 * Advance to next record.
                 */
                StoredItem item = (StoredItem) articleList.nextElement();

                /*
                 * Skip empty records.
                 */
                if (item != null) {
                    itemCount++;

                    progressScreen.setProgress(progress++ % 10);

                    ItemImage thumb = new ItemImage();
                    thumb.data = Integer.toString(item.id);
                    thumb.title = HtmlTokenizer.decodeEntities(item.title);

                    /* Get an image of the picture item. */
                    if (item.hasPicture()) {
                        thumb.image = item.getPicture();
                        if (thumb.image == null) {
                            thumb.image = defaultImage;
                        } else {
                            imageCount++;
                        }
                        items.addElement(thumb);
                    } else if (item.hasIcon()) {
                        thumb.image = item.getIcon();
                        if (thumb.image == null) {
                            thumb.image = defaultImage;
                        } else {
                            imageCount++;
                        }
                        items.addElement(thumb);
                    }

                    /* Add the item to the HTML page. */
                    if (item.viewed) {
                        articles.append("<font color='#444444'>");
                    }

                    articles.append("<a href='show?id=");
                    articles.append(item.id);
                    articles.append("'>");

                    /* Show a picture title if there is one. */
                    if (item.hasPicture()) {
                        articles.append("<img src='inline://t");
                        articles.append(entry.id);
                        articles.append(',');
                        articles.append(item.id);
                        articles.append("'/>");
                    } else if (item.title == null) {
                        // An untitled article without a picture is labelled by its position,
                        // counting from 1.
                        articles.append("Article " + itemCount);
                    } else {
                        articles.append(item.title);
                    }

                    if (item.viewed) {
                        articles.append("</font>");
                    }

                    articles.append("</a><br/><br/>");
                }

                item = null;
            }

            if (itemCount <= 0) {
                articles
                        .append("Oops! No content. The download may have been interrupted ");
                articles.append("or your device may be out of memory. ");
                articles.append("Some settings in the <a href='Settings'>");
                articles.append("Settings</a> page may help. You might also try to ");
                articles.append("<a href='Update'>re-download</a> this content.");
            }

            articles.append("<hr/><a href='Back'>Back</a>");
        } else {
            articles
                    .append("Oops! No content. The download may have been interrupted ");
            articles.append("or your device may be out of memory. ");
            articles.append("Some settings in the <a href='Settings'>");
            articles.append("Settings</a> page may help. You might also try to ");
            articles.append("<a href='Update'>re-download</a> this content.");
            articles.append("<hr/><a href='Back'>Back</a>");
        }

        /*
         * Build the command list.
         */
        Vector menuItems;

        /*
         * Display the list.
         */
        params.clear();
        // The text page is used when asked for, when no images loaded, or when fewer than a
        // quarter of the articles have one (integer division). Example: 12 articles need 3 images
        // for the slider, but with 3 articles 3 / 4 is 0, so a single image is enough.
        if (preferText || imageCount <= 0 || imageCount < itemCount / 4) {
            /*
             * Show the HTML page.
             */
            menuItems = new Vector();

            if (hasSearch) {
                menuItems.addElement(new Command("Search", Command.SCREEN, menuItems
                        .size() + 2));
            }

            if (imageCount > 0) {
                menuItems.addElement(new Command("Slider", Command.SCREEN, menuItems
                        .size() + 2));
            }

            menuItems.addElement(new Command("Update", Command.SCREEN, menuItems
                    .size() + 2));
            menuItems.addElement(new Command("Back", Command.BACK, menuItems
                    .size() + 2));

            Command[] commands = new Command[menuItems.size()];
            for (int n = 0; n < menuItems.size(); n++) {
                commands[n] = (Command) menuItems.elementAt(n);
            }

            htmlView.setKeyUrls(null);
            htmlView.loadHtml(articles.toString());
            display.setCurrent(htmlView.getDisplayable());
            htmlView.setCommands(commands);
            htmlView.waitForAction();

            /*
             * Terminate if told to do so.
             */
            if (worker == null) {
                return -1;
            }
        } else {
            /*
             * Show the image list.
             */
            menuItems = new Vector();

            if (hasSearch) {
                menuItems.addElement(new Command("Search", Command.SCREEN, menuItems
                        .size() + 2));
            }

            menuItems.addElement(new Command("Show Text Menu", Command.SCREEN,
                    menuItems.size() + 2));
            menuItems.addElement(new Command("Update", Command.SCREEN, menuItems
                    .size() + 2));
            menuItems.addElement(new Command("Back", Command.BACK, menuItems
                    .size() + 2));

            Command[] commands = new Command[menuItems.size()];
            for (int n = 0; n < menuItems.size(); n++) {
                commands[n] = (Command) menuItems.elementAt(n);
            }

            articleView.setCommands(commands);
            articleView.setItems(items);
            display.setCurrent(articleView.getDisplayable());

            /*
             * Wait until a command link is clicked, or until a command button
             * is pressed.
             */
            articleView.awaitSignal();

            /*
             * Terminate if told to do so.
             */
            if (worker == null) {
                return -1;
            }
        }

        /*
         * Check if command link was clicked.
         */
        String action = (String) params.get(" URL ");
        if ("Back".equals(action)) {
            p = popHistory();
        } else if ("Slider".equals(action)) {
            /* Show the slider view when the user asks to see it. */
            p = 4;
        } else if ("Show Text Menu".equals(action)) {
            /* Show the text view when the user asks to see it. */
            p = 5;
        } else if ("Update".equals(action)) {
            /* Initiate a widget synchronization. */
            updateWidget(true, feedId);
        } else if ("show".equals(action)) {
            /* Show single article. */
            itemId = AppConfig.parseIntOrDefault((String) params.get("id"), 0);

            /* Continue with the user interface. */
            p = pushHistory(p);
            p = 6;
        } else if ("Search".equals(action)) {
            /* Search for specified text. */
            Group group = Group.loadFirstMatching(widgetId);
            if (group != null) {
                /* Get the search text. */
                String text = showSearch(group.name, group.description, searchText, numericSearch);
                if (text != null && text.length() > 0 && !searchText.equals(text)) {
                    /* Update the group. */
                    updateWidgets(false, group.id, text);

                    /* Remember search text. */
                    searchText = text;
                }

                // Returns to the widget list so it shows the results of the new search.
                return 3;
            }
        } else if ("Settings".equals(action)) {
            p = pushHistory(p);
            p = 7;
        }

        return p;
    }

    /**
     * Shows a single article, split into pages of about 400 characters.
     */
    private final int showPage() {
        int p = 6;

        /*
         * Show the progress screen when push is not supported.
         */
        if (!AppConfig.pushSupported) {
            /* Show the progress screen. */
            progressScreen.setTopText("Optimizing content...");
            progressScreen.setBottomText("");
            progressScreen.setMaximum(10);
            progressScreen.setProgress(10);
            progressScreen.show();
            Thread.yield();
        }

        /*
         * Get details about the specified item.
         */
        StoredItem item = StoredItem.loadFirst(feedId, itemId);
        // An item that cannot be loaded sends the user back to the previous state.
        if (item == null) {
            return popHistory();
        }

        /*
         * Get item ref for next and previous commands.
         */
        {
            int fwdId = findNextItem(feedId, itemId);
            int backId = findPreviousItem(feedId, itemId);

            int i = 0;
            boolean retainPage;
            // Each pass builds one page of the same item. Save Page, PrevPage and NextPage set
            // retainPage and redraw here. Every other action leaves the loop; Next and Previous
            // only change itemId, and the run loop then calls showPage again for the new item.
            do {
                retainPage = false;

                /*
                 * Create the HTML page.
                 */
                StringBuffer articles = new StringBuffer();
                int cacheLevel = item.level;
                {
                    // Level 1 marks a saved page and gives it a grey background. Save Page sets
                    // this level, which then hides its own link and command.
                    if (cacheLevel == 1) {
                        articles.append("<body bgcolor='#BBBBBB'>");
                    } else {
                        articles.append("<body bgcolor='#FFFFFF'>");
                    }

                    /* Show full title on first page of the text. */
                    if (i == 0) {
                        /* Add title picture if one is present. */
                        if (item.hasPicture()) {
                            articles.append("<center><img src='inline://t");
                            articles.append(feedId);
                            articles.append(',');
                            articles.append(itemId);
                            articles.append("'/></center>");
                        } else if (item.title != null) {
                            articles.append("<h2>");
                            articles.append(item.title);
                            articles.append("</h2>");
                        }

                        /* Add title icon if one is present. */
                        if (item.hasIcon()) {
                            articles.append("<center><img src='inline://b");
                            articles.append(feedId);
                            articles.append(',');
                            articles.append(itemId);
                            articles.append("'/></center>");
                        }
                    } else {
                        /* Simpler leader for subsequent pages. */
                        if (item.title != null) {
                            articles.append("<h2>");
                            articles.append(item.title);
                            articles.append("</h2>");
                        }
                    }

                    /* Add the text for this page. */
                    {
                        int nextBreak;

                        /*
                         * Add the text if there is any.
                         */
                        if (item.text != null) {
                            /*
                             * Rewind start to the previous space character if
                             * the line begins in the middle of a word.
                             */
                            nextBreak = i * 400;
                            // Page i nominally starts at i * 400 and is moved back to the nearest
                            // space so no word is split. Page 0 always starts at 0. The substring
                            // keeps that space as the first character of the page.
                            while (nextBreak > 0) {
                                if (item.text.charAt(nextBreak) == ' ') {
                                    break;
                                } else {
                                    nextBreak--;
                                }
                            }

                            // The last page is the one whose nominal end reaches the text length,
                            // and it takes everything from its start. Example: for 1000
                            // characters, i = 2 is the last page because 1200 >= 1000.
                            if (i * 400 + 400 >= item.text.length()) {
                                /*
                                 * Add the rest of the text.
                                 */
                                articles
                                        .append(item.text.substring(nextBreak));
                            } else {
                                /*
                                 * Find a nice place to end the line at or near
                                 * the 400 character mark.
                                 */
                                int end = i * 400 + 400;
                                // The end moves back from i * 400 + 400 to the nearest space, but
                                // never below the start. The next page's start rewinds from the
                                // same index, so when a space lies inside the page the two pages
                                // meet at that space and no text is lost or repeated. Example:
                                // with a space at 395 and none from 396 to 400, page 0 shows
                                // characters 0 to 394 and page 1 starts at 395.
                                while (end > nextBreak) {
                                    if (item.text.charAt(end) == ' ') {
                                        break;
                                    }

                                    end--;
                                }

                                /*
                                 * Add this part of the text.
                                 */
                                articles.append(item.text.substring(
                                        nextBreak, end));
                            }
                        }
                    }

                    /*
                     * Add paging navigator if necessary.
                     */
                    if (item.text != null && 400 < item.text.length()) {
                        articles.append("<br/><center>");

                        if (i > 0) {
                            articles.append("<a href='PrevPage'>&lt;&lt;</a> ");
                        }

                        articles.append("Page ");
                        articles.append(i + 1);
                        articles.append(" of ");
                        // The page count is the length divided by 400, rounded up. For 1000
                        // characters the division gives 2, and since 800 < 1000 one more page is
                        // added, giving 3.
                        int pages = item.text.length() / 400;
                        if (pages * 400 < item.text.length()) {
                            pages++;
                        }
                        articles.append(pages);

                        if (i * 400 + 400 < item.text.length()) {
                            articles.append(" <a href='NextPage'>&gt;&gt;</a>");
                        }

                        articles.append("</center>");
                    }

                    /*
                     * Add navigation hyperlinks.
                     */
                    articles
                            .append("<hr/><a href='Next'>Next</a> | <a href='Previous'>Previous</a>");
                    if (item.link != null && AppConfig.pushSupported) {
                        // Links with a tel: or adtel: scheme are offered as Call and anything else
                        // as Read More. Both are offered only when push is supported.
                        if (item.link.startsWith("tel:") || item.link.startsWith("adtel:")) {
                            articles.append(" | <a href='Call'>Call</a>");
                        } else {
                            articles.append(" | <a href='Read More'>Read More</a>");
                        }
                    }
                    if (cacheLevel == 0) {
                        articles.append(" | <a href='Save Page'>Save Page</a>");
                    }
                    articles.append(" | <a href='Back'>Back</a></body>");
                }

                /*
                 * Build the command list.
                 */
                Vector menuItems = new Vector();

                if (i > 0) {
                    menuItems.addElement(new Command("PrevPage", Command.SCREEN,
                            menuItems.size() + 2));
                }

                if (item.text != null && i * 400 + 400 < item.text.length()) {
                    menuItems.addElement(new Command("NextPage", Command.SCREEN,
                            menuItems.size() + 2));
                }

                menuItems.addElement(new Command("Next", Command.SCREEN, menuItems
                        .size() + 2));
                menuItems.addElement(new Command("Previous", Command.SCREEN,
                        menuItems.size() + 2));
                menuItems.addElement(new Command("Back", Command.BACK, menuItems
                        .size() + 2));

                if (cacheLevel == 0) {
                    menuItems.addElement(new Command("Save Page", Command.SCREEN,
                            menuItems.size() + 2));
                }

                if (item.link != null && AppConfig.pushSupported) {
                    if (item.link.startsWith("tel:") || item.link.startsWith("adtel:")) {
                        menuItems.addElement(new Command("Call", Command.SCREEN,
                                menuItems.size() + 2));
                    } else {
                        menuItems.addElement(new Command("Read More",
                                Command.SCREEN, menuItems.size() + 2));
                    }
                }

                Command[] commands = new Command[menuItems.size()];
                for (int n = 0; n < menuItems.size(); n++) {
                    commands[n] = (Command) menuItems.elementAt(n);
                }

                /*
                 * Display the list.
                 */
                params.clear();

                /*
                 * Map game keys to commands.
                 */
                Hashtable keyUrls = new Hashtable();
                // The left and right game keys act like the Previous and Next links.
                keyUrls.put(new Integer(Canvas.LEFT), "Previous");
                keyUrls.put(new Integer(Canvas.RIGHT), "Next");
                htmlView.setKeyUrls(keyUrls);

                /*
                 * Tell the interface whether items are available.
                 */
                hasPrevious = backId >= 0;
                hasNext = fwdId >= 0;
                htmlView.setOverlay(this);

                /*
                 * Show the text page.
                 */
                htmlView.loadHtml(articles.toString());

                display.setCurrent(htmlView.getDisplayable());
                htmlView.setCommands(commands);
                htmlView.waitForAction();
                htmlView.setOverlay(null);

                /*
                 * Terminate if told to do so.
                 */
                if (worker == null) {
                    return -1;
                }

                /*
                 * Activate event according to link clicked.
                 */
                String action = (String) params.get(" URL ");
                // mark collects every reason to write the item back, so it is saved at most once
                // per pass.
                boolean mark = false;

                /*
                 * Move to the next page if requested.
                 */
                if ("Save Page".equals(action)) {
                    mark = true;
                    retainPage = true;
                    item.level = 1;
                } else if ("PrevPage".equals(action)) {
                    retainPage = true;
                    i--;
                } else if ("NextPage".equals(action)) {
                    retainPage = true;
                    i++;
                }

                /*
                 * Mark as viewed if first view.
                 */
                if (!item.viewed) {
                    mark = true;
                    item.viewed = true;
                }

                /*
                 * Save the changes.
                 */
                if (mark) {
                    StoredItem.save(feedId, item);
                }

                /*
                 * Handle any options. Go to the next item.
                 */
                if ("Back".equals(action)) {
                    p = popHistory();
                } else if ("Next".equals(action)) {
                    // A negative neighbour id marks a wrap-around to the other end of the feed,
                    // and its absolute value is the item to show. The overlay arrows are drawn
                    // only for non-negative ids, but the command still works when wrapping.
                    if (fwdId < 0) {
                        itemId = -fwdId;
                    } else {
                        itemId = fwdId;
                    }
                } else if ("Previous".equals(action)) {
                    if (backId < 0) {
                        itemId = -backId;
                    } else {
                        itemId = backId;
                    }
                } else {
                    if (AppConfig.pushSupported) {
                        /* Check for a "read more" link. */
                        String uri = null;
                        if ("Read More".equals(action)) {
                            uri = item.link;
                        } else if ("Call".equals(action)) {
                            uri = item.link;
                        } else if (action.startsWith("tel:")) {
                            uri = action;
                        }

                        if (uri != null) {
                            /* Log the call for traceability. */
                            AppConfig.logCall(uri, itemId);

                            /* Launch the platform handler. */
                            display.callSerially(new PlatformRequestTask(this, uri));

                            /* Stall this thread until the user returns. */
                            synchronized (this) {
                                try {
                                    this.wait();
                                } catch (Exception e) {
                                }
                            }
                        }
                    } else {
                        // Without push support, http: links open in the built-in browser state 9,
                        // and history brings the user back here.
                        if (action.startsWith("http:")) {
                            pageUrl = action;

                            /* Show selected web page. */
                            p = pushHistory(p);
                            p = 9;
                        }
                    }
                }
            } while (retainPage);
        }

        return p;
    }

    /**
     * Shows the bandwidth settings page.
     */
    private final int showBandwidth() {
        int p = 7;
        StringBuffer body = new StringBuffer();

        body.append("<h1>Bandwidth Usage</h1><br/>");

        body
                .append("<form action='config'><input type='radio' name='level' value='lo'");
        if (AppConfig.level == 0) {
            body.append(" checked='checked'");
        }
        body.append("/> Low (Fewer pictures, fewer articles)<br/>");

        body
                .append("<input type='radio' name='level' value='med'");
        if (AppConfig.level == 1) {
            body.append(" checked='checked'");
        }
        body.append("/> Medium (Normal usage)<br/>");

        body
                .append("<input type='radio' name='level' value='hi'");
        if (AppConfig.level == 2) {
            body.append(" checked='checked'");
        }
        body.append("/> High (More pictures)");

        /*
         * Show manual controls.
         */
        body.append("<hr/>");
        body
                .append("<input type='radio' name='level' value='custom'");
        if (AppConfig.level == 3) {
            body.append(" checked='checked'");
        }
        body.append("/> Custom Settings");

        body.append("<br/>Max Feed Size:");
        body.append("<br/><input type='numeric' name='bytes' value='");
        body.append(AppConfig.maxFeedSize);
        body.append("'/>");

        body.append("<br/>Max Item Size:");
        body.append("<br/><input type='numeric' name='ibytes' value='");
        body.append(AppConfig.maxItemSize);
        body.append("'/>");

        body.append("<br/>Max Feeds:");
        body.append("<br/><input type='numeric' name='feeds' value='");
        body.append(AppConfig.maxFeeds);
        body.append("'/>");

        body.append("<br/>Max Feed Items:");
        body.append("<br/><input type='numeric' name='items' value='");
        body.append(AppConfig.maxFeedItems);
        body.append("'/>");

        body.append("<br/>Max Feed Images:");
        body.append("<br/><input type='numeric' name='images' value='");
        body.append(AppConfig.maxFeedImages);
        body.append("'/>");

        body.append("<br/>Max Image Width:");
        body.append("<br/><input type='numeric' name='width' value='");
        body.append(AppConfig.imageWidth);
        body.append("'/> (");
        // The suggested values are 80% of the screen width and the screen height less one text
        // line and 2 pixels. A 240x320 screen with a 16-pixel font suggests 192 and 302.
        body.append(screenWidth * 8 / 10);
        body.append(")");

        body.append("<br/>Max Image Height:");
        body.append("<br/><input type='numeric' name='height' value='");
        body.append(AppConfig.imageHeight);
        body.append("'/> (");
        body.append(screenHeight - AppConfig.fontHeight - 2);
        body.append(")");

        body.append("<hr/><input type='submit' name='cmd' value='Save'/> ");
        body.append("<input type='submit' name='cmd' value='Back'/>");
        body.append("</form>");

        body.append("<hr/>");
        body.append("<h1>Advanced</h1><br/>");

        body.append("<a href='update'>Full Update</a> - refetch all data");
        body
                .append("<br/><a href='reset'>Reset nimbo Client</a> - resets back to factory defaults");
        body.append("<br/><a href='sendSaved'>Send Saved Pages</a>");
        body.append("<br/><a href='resetCounters'>Reset Byte Counters</a>");

        // The upgrade link appears when the revision, of either sign, is above 1055. By the format
        // above, 1055 prints as 1.55, the version this class reports.
        if (AppConfig.revision > 0 && AppConfig.revision > 1055 || AppConfig.revision < 0 && -AppConfig.revision > 1055) {
            body.append("<br/><a href='upgrade'>Download latest client (");
            body.append(AppConfig.revision / 1000);
            body.append('.');
            body.append(AppConfig.revision % 1000);
            body.append(")</a>");
        }

        /*
         * Build the command list.
         */
        Command[] commands = new Command[1];
        commands[0] = new Command("Back", Command.BACK, 2);

        /*
         * Display the list.
         */
        params.clear();

        htmlView.setKeyUrls(null);
        htmlView.loadHtml(body.toString());
        display.setCurrent(htmlView.getDisplayable());
        htmlView.setCommands(commands);
        htmlView.waitForAction();

        /*
         * Terminate if told to do so.
         */
        if (worker == null) {
            return -1;
        }

        /*
         * Check if command link was clicked.
         */
        String action = (String) params.get(" URL ");
        if ("update".equals(action)) {
            /*
             * Clear all widgets in local storage and fetch them again.
             */
            Group.deleteStore();
            FeedEntry.deleteStore();
            StoredItem.deleteAll();

            if (updateWidgets(true, -1, null)) {
                clearHistory();
                p = 1;
            }
        } else if ("reset".equals(action)) {
            /*
             * Reset all data. Reload and save the configuration settings.
             */
            resetData();

            AppConfig.configure(this, screenWidth, screenHeight);
            AppConfig.saveSettings();

            showMessage("Information",
                    "Please select 'OK' to close the application. "
                            + "You should restart the application after " + "it is closed.");

            /* Terminate the application. */
            p = -1;
        } else if ("sendSaved".equals(action)) {
            /*
             * Send the saved pages.
             */
            FeedSync.sendSavedPages();
        } else if ("resetCounters".equals(action)) {
            /*
             * Reset the byte counters to zero.
             */
            AppConfig.bytesDownloaded = 0;
            AppConfig.bytesUploaded = 0;

            AppConfig.saveSettings();

            p = popHistory();
        } else if ("upgrade".equals(action)) {
            // A negative revision makes showUpdateNotice display the notice again.
            if (AppConfig.revision > 0) {
                AppConfig.revision = -AppConfig.revision;
            }

            /*
             * Shows updates in a web page.
             */
            showUpdateNotice();
        } else if ("Back".equals(action)) {
            p = popHistory();
        } else if ("config".equals(action) || "Save".equals(action)) {
            // The form may arrive as a "config" submit with cmd Save, or directly as the Save
            // command. Anything else discards the changes.
            if ("Save".equals(action) || "Save".equals(params.get("cmd"))) {
                /*
                 * Save the configuration and go back.
                 */
                String level = (String) params.get("level");
                // Level values 0 to 3 match the radio buttons above. The presets keep the current
                // image size.
                if ("lo".equals(level)) {
                    AppConfig.applyLevel(0, AppConfig.imageWidth, AppConfig.imageHeight);
                } else if ("med".equals(level)) {
                    AppConfig.applyLevel(1, AppConfig.imageWidth, AppConfig.imageHeight);
                } else if ("hi".equals(level)) {
                    AppConfig.applyLevel(2, AppConfig.imageWidth, AppConfig.imageHeight);
                } else {
                    /*
                     * Retrieve byte quotas specified by user.
                     */
                    AppConfig.maxFeedSize = AppConfig.parseIntOrDefault((String) params
                            .get("bytes"), 30000);
                    AppConfig.maxItemSize = AppConfig.parseIntOrDefault((String) params
                            .get("ibytes"), 5000);

                    /*
                     * Retrieve counts specified by user.
                     */
                    AppConfig.maxFeeds = AppConfig.parseIntOrDefault((String) params
                            .get("feeds"), 8);
                    AppConfig.maxFeedItems = AppConfig.parseIntOrDefault((String) params
                            .get("items"), 16);
                    AppConfig.maxFeedImages = AppConfig.parseIntOrDefault((String) params
                            .get("images"), 6);

                    /*
                     * Retrieve image dimensions specified by user.
                     */
                    int width = AppConfig.parseIntOrDefault((String) params
                            .get("width"), AppConfig.imageWidth);
                    int height = AppConfig.parseIntOrDefault((String) params
                            .get("height"), AppConfig.imageHeight);
                    AppConfig.applyLevel(3, width, height);
                }

                AppConfig.saveSettings();

                p = popHistory();
            } else {
                p = popHistory();
            }
        }

        return p;
    }

    /**
     * Shows the synchronization settings page.
     */
    private final int showSync() {
        int p = 8;
        StringBuffer body = new StringBuffer();

        body.append("<h1>Synchronization Options</h1><hr/>");
        body.append("Last Synchronized: ");

        if (AppConfig.lastSyncTime == 0) {
            body.append("Never");
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(AppConfig.lastSyncTime));

            // Calendar.MONTH is zero-based, hence the + 1. The date is printed as month/day/year,
            // and the time fields are zero-padded to two digits.
            body.append(cal.get(Calendar.MONTH) + 1);
            body.append("/");
            body.append(cal.get(Calendar.DATE));
            body.append("/");
            body.append(cal.get(Calendar.YEAR));

            body.append(" ");
            int hours = cal.get(Calendar.HOUR_OF_DAY);

            if (hours < 10) {
                body.append("0");
            }
            body.append(hours);

            body.append(":");
            int minutes = cal.get(Calendar.MINUTE);
            if (minutes < 10) {
                body.append("0");
            }
            body.append(minutes);

            body.append(":");
            int seconds = cal.get(Calendar.SECOND);
            if (seconds < 10) {
                body.append("0");
            }
            body.append(seconds);
        }

        body.append("<br/><br/><form action='config'>");
        body.append("Background Download Interval:");
        body.append("<br/>");
        body
                .append("<select size='1' name='time'><option value='0'");
        if (AppConfig.alarmInterval == 0) {
            body.append(" selected='selected'");
        }
        // Option values are in seconds, as the labels show: 300 is 5 minutes and 86400 is one day.
        body.append(">Never</option><option value='300'");
        if (AppConfig.alarmInterval == 300) {
            body.append(" selected='selected'");
        }
        body.append(">5 Minutes</option><option value='3600'");
        if (AppConfig.alarmInterval == 3600) {
            body.append(" selected='selected'");
        }
        body.append(">1 Hour</option><option value='21600'");
        if (AppConfig.alarmInterval == 21600) {
            body.append(" selected='selected'");
        }
        body.append(">6 Hours</option><option value='43200'");
        if (AppConfig.alarmInterval == 43200) {
            body.append(" selected='selected'");
        }
        body.append(">12 Hours</option><option value='86400'");
        if (AppConfig.alarmInterval == 86400) {
            body.append(" selected='selected'");
        }
        body.append(">1 Day</option><option value='259200'");
        if (AppConfig.alarmInterval == 259200) {
            body.append(" selected='selected'");
        }
        body.append(">3 Days</option><option value='604800'");
        if (AppConfig.alarmInterval == 604800) {
            body.append(" selected='selected'");
        }
        body.append(">1 Week</option></select>");

        body
                .append("<br/><br/><a href='update'>Synchronize Now</a>");

        body.append("<hr/><input type='submit' name='cmd' value='Save'/> ");
        body.append("<input type='submit' name='cmd' value='Back'/>");
        body.append("</form>");

        /*
         * Build the command list.
         */
        Command[] commands = new Command[1];
        commands[0] = new Command("Back", Command.BACK, 2);

        /*
         * Display the list.
         */
        params.clear();

        htmlView.setKeyUrls(null);
        htmlView.loadHtml(body.toString());
        display.setCurrent(htmlView.getDisplayable());
        htmlView.setCommands(commands);
        htmlView.waitForAction();

        /*
         * Terminate if told to do so.
         */
        if (worker == null) {
            return -1;
        }

        /*
         * Check if command link was clicked.
         */
        String action = (String) params.get(" URL ");
        if ("update".equals(action)) {
            /*
             * Clear all widgets in local storage and fetch them again.
             */
            Group.deleteStore();
            FeedEntry.deleteStore();
            StoredItem.deleteAll();

            if (updateWidgets(true, -1, null)) {
                clearHistory();
                p = 1;
            }
        } else if ("reset".equals(action)) {
            /*
             * Reset all data. Reload and save the configuration settings.
             */
            resetData();

            AppConfig.configure(this, screenWidth, screenHeight);
            AppConfig.saveSettings();

            showMessage("Information",
                    "Please select 'OK' to close the application. "
                            + "You should restart the application after " + "it is closed.");

            /* Terminate the application. */
            p = -1;
        } else if ("resetCounters".equals(action)) {
            /*
             * Reset the byte counters to zero.
             */
            AppConfig.bytesDownloaded = 0;
            AppConfig.bytesUploaded = 0;

            AppConfig.saveSettings();

            p = popHistory();
        } else if ("Back".equals(action) || ("config".equals(action) && "Back".equals(params.get("cmd")))) {
            p = popHistory();
        } else if (("config".equals(action) && "Save".equals(params.get("cmd"))) || "Save".equals(action)) {
            /*
             * Retrieve sync time specified by user.
             */
            AppConfig.alarmInterval = AppConfig.parseIntOrDefault((String) params
                    .get("time"), 0);
            // Captured after parsing but before scheduling. The error is shown only when
            // scheduleAlarm leaves alarmInterval different from what the user chose.
            long oldTime = AppConfig.alarmInterval;

            AppConfig.saveSettings();

            p = popHistory();

            /* Try to set the background update alarm. */
            AppConfig.scheduleAlarm();
            if (oldTime != AppConfig.alarmInterval) {
                showMessage("Error", "Oops! Your device either does not support "
                        + "or is not allowing us to use this function.");
            }
        }

        return p;
    }

    /**
     * Shows the about page.
     */
    private final int showAbout() {
        /*
         * Create the user interface.
         */
        StringBuffer body = new StringBuffer();

        body.append("<h1>About nimbo</h1>");
        body.append("A cool new way to do the web on your phone. Visit nimbo.example for many more widgets. Or create your own (all content is user-generated).");
        body.append("<hr/>");

        body.append("<h2>System Info:</h2>");
        body.append("Version: ");
        body.append(1);
        body.append('.');
        body.append(55);
        body.append(" (");
        body.append(System.getProperty("microedition.profiles"));
        body.append(')');
        body.append("<br/>Account Key: ");
        body.append(AppConfig.loginToken);
        body.append("<br/>Bytes Downloaded: ");
        body.append(AppConfig.bytesDownloaded);
        body.append("<br/>Bytes Uploaded: ");
        body.append(AppConfig.bytesUploaded);
        body.append("<br/>Bytes Total: ");
        body.append(AppConfig.bytesDownloaded + AppConfig.bytesUploaded);
        body.append("<br/>Encoding: ");
        body.append(AppConfig.encoding);
        body.append("<br/>Memory (free/total): ");
        body.append(Runtime.getRuntime().freeMemory() + "/"
                + Runtime.getRuntime().totalMemory());

        body.append("<br/>Max File Size: ");
        int size = 0;
        try {
            // The size is measured on a throwaway store that is deleted right after. Any failure
            // reports 0.
            RecordStore store = RecordStore.openRecordStore("test", true);
            size = store.getSizeAvailable();
            store.closeRecordStore();
            RecordStore.deleteRecordStore("test");
        } catch (Exception e) {
        }
        body.append(size);

        body.append("<br/>");
        body.append("<hr/>");

        body.append("<h2>Terms of Use</h2>");
        body.append("By downloading this ");
        body.append("software, you are bound to the ");
        body.append("full <b>Terms of Use</b> and <b>Privacy Policy</b> ");
        body.append("on www.nimbo.example. You are at ");
        body.append("least 13 years of age. ");
        body.append("You understand that while nimbo is free, your carrier may charge you for data usage, depending on your service plan.");

        body.append("<br/>Copyright (c)2006-2007 Nimbo Labs<br/>");

        body.append("<a href='Back'>Back</a>");

        /*
         * Build the command list.
         */
        Command[] commands = new Command[1];
        commands[0] = new Command("Back", Command.BACK, 1);

        /*
         * Display the list.
         */
        params.clear();

        htmlView.setKeyUrls(null);
        htmlView.loadHtml(body.toString());
        display.setCurrent(htmlView.getDisplayable());
        htmlView.setCommands(commands);
        htmlView.waitForAction();

        /*
         * Terminate if told to do so.
         */
        if (worker == null) {
            return -1;
        }

        return popHistory();
    }

    /**
     * Shows the page for getting more widgets.
     */
    private final int showGetMore() {
        loadUrl(pageUrl);

        // History is popped first, so Options pushes the main menu explicitly and Back from
        // settings lands there.
        int result = popHistory();

        /*
         * Handle the action chosen on the page.
         */
        String action = (String) params.get(" URL ");
        // The action that loadUrl leaves in params decides the follow-up, so nothing may clear
        // params in between.
        if ("Sync".equals(action)) {
            updateWidgets(false, -1, null);
        } else if ("Options".equals(action)) {
            pushHistory(2);
            result = 7;
        }

        return result;
    }

    /**
     * Loads a web page specified by user.
     */
    private final void loadUrl(String page) {
        /*
         * Obtain the specified page.
         */
        String query = null;

        for (;;) {
            /*
             * Show the progress screen and fetch the specified page.
             */
            progressScreen.setTopText("Downloading page...");
            progressScreen.setMaximum(10);
            progressScreen.setProgress(0);
            progressScreen.setBottomText("");
            progressScreen.show();
            Thread.yield();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FeedSync.fetchPage(page, query, out);

            /*
             * Handle error if one occurred.
             */
            if (FeedSync.errorMessage != null) {
                showMessage("Error Occurred", FeedSync.errorMessage);
                break;
            }

            /*
             * Handle a blank page. Show the result otherwise.
             */
            byte[] content = out.toByteArray();
            if (content == null || content.length == 0) {
                showMessage("Error Occurred", "Oops! Connection dropped. Please try again later.");
                break;
            }

            /*
             * Show result.
             */
            InputStream stream = new ByteArrayInputStream(content);
            showStream(stream);
            stream = null;

            System.gc();

            /*
             * Continue following links to other web pages.
             */
            page = (String) params.get(" URL ");
            if (page.startsWith("http://")) {
                query = htmlView.getQuery();
                if (query.length() == 0) {
                    query = null;
                }
            } else {
                break;
            }
        }
    }

    /**
     * Renders this document for viewing.
     */
    private final void showStream(InputStream input) {
        if (input != null) {
            /*
             * Build the command list.
             */
            Command[] commands = new Command[1];
            commands[0] = new Command("Back", Command.BACK, 2);

            params.clear();
            htmlView.setKeyUrls(null);
            htmlView.loadHtmlStream(input, AppConfig.encoding);
            display.setCurrent(htmlView.getDisplayable());
            htmlView.setCommands(commands);
            htmlView.waitForAction();
        }
    }

    /**
     * Shows a search dialog.
     */
    private final String showSearch(String title, String description, String defaultText, boolean numeric) {
        String text;

        StringBuffer body = new StringBuffer();

        body.append("<center><img src='default:img'/></center>");
        body.append("<h1>");
        body.append(title);
        body.append(" Search</h1>");

        body.append("<h2><font color='#0000ff'>");
        body.append(description);
        body.append("</font></h2>");

        body.append("<hr/><br/>");
        body.append("<form action='Search'>");
        if (numeric) {
            body.append("<font size='5'>Search:</font><br/><input type='numeric' name='query' value=\"");
        } else {
            body.append("<font size='5'>Search:</font><br/><input type='text' name='query' value=\"");
        }
        body.append(HtmlTokenizer.escape(defaultText));
        body.append("\"/>");

        body.append("<br/><br/><input type='submit' name='cmd' value='Search'/> ");
        body.append("<input type='submit' name='cmd' value='Cancel'/>");
        body.append("</form>");

        Command[] commands = new Command[1];
        commands[0] = new Command("Back", Command.BACK, 2);

        /*
         * Display the input component.
         */
        params.clear();

        htmlView.setKeyUrls(null);
        htmlView.loadHtml(body.toString());
        display.setCurrent(htmlView.getDisplayable());
        htmlView.setCommands(commands);
        htmlView.waitForAction();

        /*
         * Check which command link was clicked.
         */
        String action = (String) params.get(" URL ");
        // A search needs both the form action and the Search button. The Cancel button or Back
        // return null, and any other action keeps the default text.
        if ("Search".equals(action)) {
            /*
             * Get the search text if the command link was clicked.
             */
            if ("Search".equals(params.get("cmd"))) {
                text = (String) params.get("query");
            } else {
                text = null;
            }
        } else if ("Back".equals(action)) {
            /*
             * Abort operation.
             */
            text = null;
        } else {
            /*
             * Keep the previous text.
             */
            text = defaultText;
        }

        return text;
    }

    /**
     * Show the welcome screen.
     */
    private final int showWelcome() {
        int p = 6;

        /*
         * Create the user interface.
         */
        if (AppConfig.loginToken == null || AppConfig.loginToken.length() == 0) {
            /* Start with a blank error text. */
            String message = null;
            String userName = null;
            String password = null;

            /* Show just an exit command at first. */
            Command[] cmd = new Command[1];
            cmd[0] = new Command("Exit", Command.EXIT, 2);

            boolean error;
            do {
                /*
                 * Done when there is no error.
                 */
                error = false;

                /*
                 * Create the sign in/register screen.
                 */
                StringBuffer doc = new StringBuffer();
                doc.append("<h1>Welcome!</h1><hr/>");
                if (message != null) {
                    doc.append("<font color='#FF0000'>");
                    doc.append(message);
                    doc.append("</font><br/>");
                }

                doc
                        .append("<form action='do'>");

                doc.append("Nimbo is completely free. Please register with your email address:");
                doc.append("<br/>");

                doc.append("<input type='text' name='name' value='");
                if (userName != null) {
                    doc.append(userName);
                }
                doc.append("'/>");
                doc.append("</center><br/>");

                // The password field is shown only after the server has reported an existing
                // account; on the first pass password is null.
                if (password != null && password.length() == 0) {
                    doc.append("Password:<br/><input type='text' name='password' value=''/><br/><br/>");
                }

                doc.append("<input type='submit' name='cmd' value='Register'/> ");
                doc.append("<input type='submit' name='cmd' value='Exit'/>");
                doc.append("</form>");

                doc.append("<br/><br/>");
                doc.append("<i>Nimbo will not use your email address for spam, premium sms or any such activity. It is used to manage your account from the web.</i>");

                /*
                 * Ask for user name and password.
                 */
                params.clear();

                htmlView.setKeyUrls(null);
                htmlView.loadHtml(doc.toString());
                htmlView.setCommands(cmd);
                display.setCurrent(htmlView.getDisplayable());
                htmlView.waitForAction();

                /*
                 * Save the user name and token if a valid registration request
                 * was submitted.
                 */
                String action = (String) params.get(" URL ");
                if ("do".equals(action) && "Register".equals(params.get("cmd"))) {
                    // The address is trimmed and lower-cased before it becomes the login token.
                    userName = ((String) params.get("name")).trim().toLowerCase();
                    int atIndex = userName.indexOf('@');

                    if (atIndex <= 0) {
                        error = true;
                        message = "Please enter a valid email address.";
                    } else {
                        int dotIndex = userName.lastIndexOf('.');

                        if (dotIndex <= 0 || dotIndex < atIndex) {
                            error = true;
                            message = "Please enter a valid email address.";
                        }
                    }

                    if (!error) {
                        /* Use the email address as the login token. */
                        AppConfig.loginToken = userName;

                        /* Ask the server if this token is available. */
                        password = (String) params.get("password");
                        FeedSync.register(password);

                        /*
                         * Try again if this token is not available.
                         */
                        if (FeedSync.errorMessage != null
                                && FeedSync.errorMessage.startsWith("The account key")) {
                            error = true;
                            password = "";
                            message = "This account already exists, "
                                    + "please enter your password.";
                        } else {
                            userName = AppConfig.loginToken;
                        }
                    }
                } else {
                    /* Exit without signing in. */
                    userName = null;
                }

                /*
                 * Clear the string buffer so we don't run out of memory.
                 */
                doc.delete(0, doc.length());
                doc = null;
            } while (error);

            /*
             * Terminate the app if no user name was entered.
             */
            if (userName == null) {
                return -1;
            }

            /*
             * Save the email address if it was valid.
             */
            AppConfig.serverPath = "http://www.nimbo.example/mobile/sync2";

            AppConfig.loginToken = userName;
            AppConfig.saveSettings();

            /*
             * Validate the registration by synchronizing the client version.
             */
            FeedSync.getLatestVersion();
            // The version check is the first request made with the new token. If it fails, the
            // token is cleared and state 1 shows this screen again.
            if (FeedSync.errorMessage != null) {
                AppConfig.loginToken = null;
                AppConfig.saveSettings();

                showMessage("Error Occurred", FeedSync.errorMessage);

                return 1;
            }
        }

        /*
         * Initial synchronization or switch to the main menu.
         */
        Enumeration e = Group.enumerate();
        // With no stored groups, a full sync fetches everything. When savedToken differs from
        // userName, an incremental sync runs instead, and userName takes the savedToken value so
        // this happens only once.
        if (!e.hasMoreElements()) {
            updateWidgets(true, -1, null);
        } else if (!AppConfig.savedToken.equals(AppConfig.userName)) {
            updateWidgets(false, -1, null);

            AppConfig.userName = AppConfig.savedToken;
            AppConfig.saveSettings();
        }

        /*
         * Show the main menu if already authenticated.
         */
        p = 2;

        return p;
    }

    /**
     * Shows a message for the user.
     */
    private final void showMessage(String title, String message) {
        /*
         * Create the user interface. Show the error message.
         */
        StringBuffer body = new StringBuffer();

        /* Show the title in a big bold heading. */
        body.append("<h1>");
        body.append(HtmlTokenizer.escape(title));
        body.append("</h1><hr/>");

        /* Show the text in the standard font. */
        body.append(HtmlTokenizer.escape(message));

        /* Use a submit/OK button to dismiss the dialog. */
        body.append("<br/><br/><form action='do'><center>");
        body.append("<input type='submit' name='cmd' value='OK'/>");
        body.append("</center></form>");

        /*
         * Build the command list.
         */
        Command[] commands = new Command[1];
        commands[0] = new Command("OK", Command.SCREEN, 1);

        /*
         * Display the dialog.
         */
        params.clear();
        htmlView.setKeyUrls(null);
        htmlView.loadHtml(body.toString());
        htmlView.setCommands(commands);
        display.setCurrent(htmlView.getDisplayable());
        htmlView.waitForAction();
    }

    /**
     * Finds the next article in the specified feed.
     */
    private static final int findNextItem(int feedId, int itemId) {
        // Returns the id of the item after itemId in enumeration order. When itemId is the last
        // item it returns the negated id of the first item, and when itemId is not in the feed it
        // returns 0. Example: for items 5, 8, 9, itemId 8 gives 9 and itemId 9 gives -5.
        int nextId;

        /*
         * Remember the first item of the feed so we can wrap around to it when
         * the specified item is the last one.
         */
        StoredItem first = null;
        StoredItem firstItem = null;
        boolean found = false;

        /*
         * Scan for the specified item.
         */
        Enumeration items = StoredItem.enumerate(feedId);
        while (items.hasMoreElements()) {
            /*
             * Advance to next record.
             */
            StoredItem item = (StoredItem) items.nextElement();

            if (first == null) {
                first = item;
            }

            /*
             * Take the item following the specified one.
             */
            if (found) {
                firstItem = item;
                break;
            }

            if (item.id == itemId) {
                found = true;
            }
        }

        StoredItem.closeStore();

        /*
         * Return the following item, the negated first item when the
         * specified one is the last, or 0 if it was not found.
         */
        if (found) {
            if (firstItem != null) {
                nextId = firstItem.id;
            } else {
                nextId = -first.id;
            }
        } else {
            nextId = 0;
        }

        return nextId;
    }

    /**
     * Finds the previous article in the specified feed.
     */
    private static final int findPreviousItem(int feedId, int itemId) {
        // Returns the id of the item before itemId. When itemId is the first item or is not found,
        // it returns the negated id of the last item. Example: for items 5, 8, 9, itemId 8 gives 5
        // and itemId 5 gives -9. The scan stops at a match, so only a wrap-around reads the whole
        // feed.
        int nextId;

        /*
         * Track the item before the current one while scanning.
         */
        StoredItem last = null;
        StoredItem secondLast = null;
        boolean found = false;

        /*
         * Scan for the specified item.
         */
        Enumeration items = StoredItem.enumerate(feedId);
        while (items.hasMoreElements()) {
            /*
             * Advance through all records so we get to the last one.
             */
            StoredItem item = (StoredItem) items.nextElement();

            // secondLast is updated before last, so at the match it holds the item just before the
            // current one.
            if (last != null) {
                secondLast = last;
            }

            last = item;

            // A match on the first record leaves secondLast null. The scan then runs on to the end
            // and the result wraps to the last item.
            if (item.id == itemId && secondLast != null) {
                found = true;
                break;
            }
        }

        StoredItem.closeStore();

        /*
         * Return the item before the specified one, or the negated last item
         * of the feed if there is none.
         */
        if (!found) {
            nextId = -last.id;
        } else {
            nextId = secondLast.id;
        }

        return nextId;
    }

    /**
     * Deletes all local storage data.
     */
    private final void resetData() {
        /* Close all open record stores. */
        Group.closeStore();
        FeedEntry.closeStore();
        StoredItem.closeStore();

        /* Enumerate all record stores and delete them. */
        String[] stores = RecordStore.listRecordStores();
        if (stores != null) {
            for (int n = 0; n < stores.length; n++) {
                try {
                    /* Try to delete this record store. */
                    RecordStore.deleteRecordStore(stores[n]);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Clears application history stack.
     */
    private final void clearHistory() {
        history.removeAllElements();
    }

    /**
     * Removes and returns the location last visited.
     */
    private final int popHistory() {
        int result;

        // An empty stack yields -1, which the run loop treats as quit. Back from the first screen
        // therefore closes the application.
        int index = history.size();
        if (index > 0) {
            Integer historyItem = (Integer) history.elementAt(index - 1);
            result = historyItem.intValue();
            history.removeElementAt(index - 1);
        } else {
            result = -1;
        }

        return result;
    }

    /**
     * Saves location last visited.
     */
    private final int pushHistory(int state) {
        history.addElement(new Integer(state));
        // At most 10 entries are kept and the oldest is dropped. After deep navigation, going Back
        // far enough empties the stack, and -1 ends the application.
        if (history.size() > 10) {
            history.removeElementAt(0);
        }

        // Returns its argument so callers can write p = pushHistory(p) before choosing the next
        // state.
        return state;
    }

    /**
     * Synchronizes feeds.
     */
    private final boolean updateWidgets(boolean full, int widgetId, String query) {
        /*
         * Synchronize client version.
         */
        FeedSync.getLatestVersion();

        /*
         * Display the upgrade screen if there is an update and if this user has
         * chosen to see them.
         */
        showUpdateNotice();

        /*
         * Start the synchronization.
         */
        if (worker != null) {
            // showUpdateNotice waits for user input, and the app may be destroyed meanwhile; in
            // that case the sync is skipped.
            FeedSync.refreshGroups(full, widgetId, query);
        }

        /*
         * Handle error if one occurred.
         */
        if (FeedSync.errorMessage != null) {
            showMessage("Error Occurred", FeedSync.errorMessage);
        }

        /* Report whether the application is still running. */
        return worker != null;
    }

    /**
     * Synchronizes feeds.
     */
    private final boolean updateWidget(boolean full, int feedId) {
        /*
         * Synchronize client version.
         */
        FeedSync.getLatestVersion();

        /*
         * Display the upgrade screen if there is an update and if this user has
         * chosen to see them.
         */
        showUpdateNotice();

        /*
         * Start the synchronization.
         */
        if (worker != null) {
            FeedSync.refreshFeed(full, feedId);
        }

        /*
         * Handle error if one occurred.
         */
        if (FeedSync.errorMessage != null) {
            showMessage("Error Occurred", FeedSync.errorMessage);
        }

        /* Report whether the application is still running. */
        return worker != null;
    }

    /**
     * Loads an image for this document.
     */
    public Image loadImage(String name) {
        Image img = ImageItem.brokenImage;

        /* Update to show we are still going. */
        progressScreen.setProgress((progressScreen.getProgress() + 1) % 10);

        if (name.startsWith("res://")) {
            try {
                img = Image.createImage(name.substring(6));
            } catch (Exception e) {
            }
        } else if (name.equals("default:img")) {
            img = currentImage;
        } else if (name.startsWith("inline://")) {
            try {
                char kind = name.charAt(9);
                int comma = name.indexOf(',', 9);

                StoredItem item = StoredItem.loadFirst(Integer.parseInt(name.substring(10, comma)), Integer
                        .parseInt(name.substring(comma + 1)));
                if (kind == 'b') {
                    img = item.getIcon();
                } else if (kind == 't') {
                    img = item.getPicture();
                }
            } catch (Exception e) {
            }
        } else if (name.startsWith("http://")) {
            /* Fetch the image over HTTP. */
            ByteArrayOutputStream bs = new ByteArrayOutputStream();

            int code = FeedSync.fetchPage(name, null, bs);
            // Only an HTTP 200 reply is decoded; any other code keeps the broken image. Data that
            // cannot be decoded falls back to the current widget image instead.
            if (code == 200) {
                try {
                    byte[] data = bs.toByteArray();

                    img = Image.createImage(data, 0, data.length);
                } catch (Exception e) {
                    img = currentImage;
                }
            }
        }

        return img;
    }

    /**
     * Paints a page overlay item.
     */
    public void paintOn(Canvas canvas, Graphics g) {
        // The arrows are 7 by 13 pixels in the top right corner, with the previous arrow to the
        // left of the next one. On a 240-pixel canvas w is 236, so the previous arrow spans x 218
        // to 225 and the next arrow x 227 to 234.
        int w = canvas.getWidth() - 4;

        /*
         * Draw the forward/backward navigator when user wants to flip the page.
         */
        int bw = 7, bh = 13;

        g.setColor(0x00000000);
        if (hasPrevious) {
            int x = w - bw * 2 - 4;
            int y = 2;
            g.drawLine(x + bw, y, x + bw, y + bh);
            // Both slanted lines meet at y + bh / 2 + 1, which is y = 9 when the top is at y = 2.
            g.drawLine(x + bw, y, x, y + bh / 2 + 1);
            g.drawLine(x + bw, y + bh, x, y + bh / 2 + 1);
        }

        if (hasNext) {
            int x = w - bw - 2;
            int y = 2;
            g.drawLine(x, y, x, y + bh);
            g.drawLine(x, y, x + bw, y + bh / 2 + 1);
            g.drawLine(x, y + bh, x + bw, y + bh / 2 + 1);
        }
    }
}
