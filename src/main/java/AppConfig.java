/*
 * Holds the program's settings as static fields and saves them to a record store. loadSettings
 * first calls configure, which fills defaults from application properties and the screen size. It
 * then lays the single stored settings record over those defaults and reapplies the level presets
 * through applyLevel. saveSettings writes the same fields back in the same order. The static
 * initializer runs before any of this; it picks a text encoding, detects push support and measures
 * the font height that configure uses. Alarm scheduling and an appended call log in a second store
 * save data the same way, and all of them ignore storage errors.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class AppConfig {
    public static String serverPath;
    public static String loginToken;
    public static String savedToken;
    public static String imageFormat;
    public static int imageHeight;
    public static int imageWidth;
    public static int maxFeedSize;
    public static int maxItemSize;
    public static int maxFeeds;
    public static int maxFeedItems;
    public static int maxFeedImages;
    /**
     * Starts at 1055, is reset to that value by configure, and is then replaced by whatever
     * loadSettings reads from storage.
     */
    public static int revision = 1055;
    public static int sequence;
    public static String userName;
    public static String info;
    /**
     * Seconds between alarms; scheduleAlarm multiplies it by 1000 and treats zero or less as
     * disabled.
     */
    public static long alarmInterval;
    /**
     * Epoch milliseconds of the last markSynced call, zero until then.
     */
    public static long lastSyncTime;
    /**
     * Absolute epoch milliseconds of the registered alarm; scheduleAlarm registers a new alarm
     * only once this time has passed.
     */
    public static long nextAlarmTime;
    public static long bytesDownloaded;
    /**
     * Latest reading taken by currentTime; scheduleAlarm refreshes it just before comparing.
     */
    public static long now;
    public static long bytesUploaded;
    /**
     * Selects a preset in applyLevel, and is saved and restored with the other settings.
     */
    public static int level;
    /**
     * Height of the small proportional font, subtracted from the screen height to get the default
     * image height.
     */
    public static int fontHeight;
    public static boolean pushSupported;

    /**
     * Charset name the device accepts, chosen once when the class loads.
     */
    public static String encoding;

    static {
        // Decoding one byte with an unsupported charset name throws, so each failure falls through
        // to the next candidate: UTF8, then UTF-8, then the platform's own encoding, then
        // ISO-8859-1.
        try {
            new String(new byte[] { 0x61 }, "UTF8");
            encoding = "UTF8";
        } catch (Exception e) {
            try {
                new String(new byte[] { 0x61 }, "UTF-8");
                encoding = "UTF-8";
            } catch (Exception x) {
                encoding = System.getProperty("microedition.encoding");
                if (encoding == null || encoding.length() == 0) {
                    encoding = "ISO-8859-1";
                }
            }
        }

        // Profile strings such as MIDP-2.0 contain -2., and only those allow scheduleAlarm to
        // register alarms.
        String profiles = System.getProperty("microedition.profiles");
        pushSupported = profiles != null && profiles.indexOf("-2.") >= 0;

        fontHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_SMALL).getHeight();
    }

    /**
     * Returns the application property for key, or defaultValue when the property is absent; an
     * empty value is returned unchanged.
     */
    public static final String getAppString(MIDlet midlet, String key,
            String defaultValue) {
        String s;

        s = midlet.getAppProperty(key);
        if (s == null) {
            s = defaultValue;
        }

        return s;
    }

    /**
     * A missing property reaches Integer.parseInt as null, and a non-numeric one fails to parse;
     * both throw and fall back to defaultValue.
     */
    public static final int getAppInt(MIDlet midlet, String key, int defaultValue) {
        int i;

        try {
            i = Integer.parseInt(midlet.getAppProperty(key));
        } catch (Exception e) {
            i = defaultValue;
        }

        return i;
    }

    /**
     * Parses the same way as getAppInt but takes any string, so null, empty or malformed input
     * yields defaultValue.
     */
    public static final int parseIntOrDefault(String value, int defaultValue) {
        int i;

        try {
            i = Integer.parseInt(value);
        } catch (Exception e) {
            i = defaultValue;
        }

        return i;
    }

    /**
     * Resets every setting to its property value or default and zeroes the counters and alarm
     * times. It then passes the chosen level to applyLevel, which overrides most limits read here
     * for levels 0 to 2. For example, a 240 by 320 screen with a 14-pixel font gives a default
     * size of 192 by 304, but the default level 1 then sets the width to 2000.
     */
    public static final void configure(MIDlet midlet, int w, int h) {
        Runtime.getRuntime().gc();

        serverPath = getAppString(midlet, "server-path",
                "http://www.feedsync.example/mobile/sync2");

        loginToken = getAppString(midlet, "login-token", "");
        // Keeps the token from the properties before loadSettings may replace loginToken with the
        // stored one.
        savedToken = loginToken;
        info = getAppString(midlet, "info", "standalone");

        imageHeight = getAppInt(midlet, "image-height", h - fontHeight - 2);
        imageWidth = getAppInt(midlet, "image-width", w * 8 / 10);
        
        int midletLevel = getAppInt(midlet, "level", 1);
        
        // Provisional: applyLevel sets the format again for every level and clears it for level 0.
        imageFormat = ImageItem.isImageSupported() ? "JPEG" : "PNG";

        maxFeedSize = getAppInt(midlet, "max-feed-size", 10000);
        maxItemSize = getAppInt(midlet, "max-item-size", 1000);
        maxFeeds = getAppInt(midlet, "max-feeds", 10);
        maxFeedItems = getAppInt(midlet, "max-feed-items", 8);
        maxFeedImages = getAppInt(midlet, "max-feed-images", 0);
        alarmInterval = 0;
        lastSyncTime = 0;
        nextAlarmTime = 0;
        revision = 1055;
        bytesDownloaded = 0;
        bytesUploaded = 0;

        applyLevel(midletLevel, imageWidth, imageHeight);
    }

    /**
     * Stores the level and image size. A positive width or height below 8 is raised to 8, while
     * zero and negative values stay as they are; for example, 5 becomes 8 and 0 stays 0. Levels 0,
     * 1 and 2 then replace the size limits with fixed presets, and levels 1 and 2 also force the
     * width to 2000. Any other level keeps the current limits and only picks the image format.
     */
    public static final void applyLevel(int newLevel, int newWidth, int newHeight) {
        level = newLevel;

        imageWidth = newWidth;
        if (imageWidth > 0 && imageWidth < 8) {
            imageWidth = 8;
        }
        imageHeight = newHeight;

        if (imageHeight > 0 && imageHeight < 8) {
            imageHeight = 8;
        }

        switch (newLevel) {
        case 0:
            maxFeedSize = 10000;
            maxItemSize = 1000;
            maxFeeds = 10;
            maxFeedItems = 3;
            maxFeedImages = 3;
            // Level 0 is the only level that leaves no image format.
            imageFormat = null;
            break;
        case 1:
            maxFeedSize = 50000;
            // Levels 1 and 2 set the item size limit to zero, whatever configure or storage
            // supplied.
            maxItemSize = 0;
            maxFeeds = 20;
            maxFeedItems = 12;
            maxFeedImages = 8;
            imageWidth = 2000;
            imageFormat = ImageItem.isImageSupported() ? "JPEG" : "PNG";
            break;
        case 2:
            maxFeedSize = 300000;
            maxItemSize = 0;
            maxFeeds = 20;
            maxFeedItems = 16;
            maxFeedImages = 16;
            imageWidth = 2000;
            imageFormat = ImageItem.isImageSupported() ? "JPEG" : "PNG";
            break;
        default:
            imageFormat = ImageItem.isImageSupported() ? "JPEG" : "PNG";
            break;
        }
    }

    /**
     * configure runs first, so any field the stored record does not supply keeps its default.
     */
    public static final void loadSettings(MIDlet midlet, int w, int h) {
        configure(midlet, w, h);

        RecordStore settings = null;
        RecordEnumeration en = null;
        byte[] data = null;

        try {
            settings = RecordStore.openRecordStore("config", true);

            // Only the first record is read; saveSettings keeps the store at one record by
            // deleting and recreating it.
            en = settings.enumerateRecords(null, null, false);
            if (en.hasNextElement()) {
                data = en.nextRecord();
            }
            en.destroy();
            en = null;

            // With no stored record, data stays null, reading fails and every default stays. The
            // fields below are read in the exact order saveSettings writes them. If a shorter
            // record runs out midway, the fields read before the failure keep their stored values
            // and the rest keep their defaults.
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
                    data));

            serverPath = dis.readUTF();
            loginToken = dis.readUTF();
            imageHeight = dis.readInt();
            imageWidth = dis.readInt();
            maxItemSize = dis.readInt();
            maxFeedSize = dis.readInt();
            maxFeeds = dis.readInt();
            maxFeedItems = dis.readInt();
            maxFeedImages = dis.readInt();
            bytesDownloaded = dis.readLong();
            bytesUploaded = dis.readLong();
            revision = dis.readInt();
            level = dis.readInt();
            alarmInterval = dis.readLong();
            lastSyncTime = dis.readLong();
            nextAlarmTime = dis.readLong();
            sequence = dis.readInt();
            userName = dis.readUTF();
            dis.close();
        } catch (Exception e) {
        } finally {
            if (settings != null) {
                try {
                    settings.closeRecordStore();
                } catch (Exception e) {
                }
                settings = null;
            }
        }

        // Reapplies the stored level, so for levels 0 to 2 the preset limits replace the limits
        // just loaded; the loaded image size still goes through the minimum-8 clamp.
        applyLevel(level, imageWidth, imageHeight);
    }

    /**
     * Serializes the settings in the field order loadSettings expects, so a new field must be
     * added at the same position in both methods. A failure before the old store is deleted leaves
     * the previous record in place; a failure after that leaves no record.
     */
    public static final void saveSettings() {
        RecordStore settings = null;

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            dos.writeUTF(serverPath);
            dos.writeUTF(loginToken == null ? "" : loginToken);
            dos.writeInt(imageHeight);
            dos.writeInt(imageWidth);
            dos.writeInt(maxItemSize);
            dos.writeInt(maxFeedSize);
            dos.writeInt(maxFeeds);
            dos.writeInt(maxFeedItems);
            dos.writeInt(maxFeedImages);
            dos.writeLong(bytesDownloaded);
            dos.writeLong(bytesUploaded);
            dos.writeInt(revision);
            dos.writeInt(level);
            dos.writeLong(alarmInterval);
            dos.writeLong(lastSyncTime);
            dos.writeLong(nextAlarmTime);
            dos.writeInt(sequence);

            // The field itself is also set to an empty string, so later readers see that rather
            // than null.
            if (userName == null) {
                userName = "";
            }

            dos.writeUTF(userName);

            dos.close();
            dos = null;

            byte[] data = bos.toByteArray();
            bos = null;

            // Deleting the whole store, ignoring a missing one, leaves only the record added
            // below.
            try {
                RecordStore.deleteRecordStore("config");
            } catch (Exception e) {
            }

            settings = RecordStore.openRecordStore("config", true);
            settings.addRecord(data, 0, data.length);
        } catch (Exception e) {
        } finally {
            if (settings != null) {
                try {
                    settings.closeRecordStore();
                } catch (Exception e) {
                }
                settings = null;
            }
        }
    }

    /**
     * Records the sync time in epoch milliseconds and saves it immediately.
     */
    public static final void markSynced() {
        lastSyncTime = (new Date()).getTime();
        saveSettings();
    }

    /**
     * Registers a push alarm only when push is supported, an interval is set and the previously
     * scheduled time has passed, so a pending alarm is not registered again. With now at 1,000,000
     * ms and an interval of 3600 seconds, the next alarm is at 4,600,000 ms. If registration
     * throws, alarms are switched off by zeroing both values; either outcome is saved.
     */
    public static final void scheduleAlarm() {
        if (pushSupported && alarmInterval > 0) {
            currentTime();
            if (now > nextAlarmTime) {
                try {
                    nextAlarmTime = now + alarmInterval * 1000;
                    PushRegistry.registerAlarm("App", nextAlarmTime);
                    saveSettings();
                } catch (Exception e) {
                    alarmInterval = 0;
                    nextAlarmTime = 0;
                    saveSettings();
                }
            }
        }
    }

    /**
     * Also updates the shared now field, besides returning the time.
     */
    public static final long currentTime() {
        now = (new Date()).getTime();
        return now;
    }

    public static final void logCall(String url, int itemId) {
        int colon = url.indexOf(':');
        if (colon >= 0 && colon + 1 < url.length()) {
            url = url.substring(colon + 1);
        } else {
            return;
        }
        // Seconds since the epoch fit in an int. This local variable shadows the static now field,
        // which stays unchanged.
        int now = (int) (System.currentTimeMillis() / 1000);
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("call_log", true);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            dos.writeUTF(url);
            dos.writeInt(itemId);
            dos.writeInt(now);
            dos.close();

            byte[] data = bos.toByteArray();
            store.addRecord(data, 0, data.length);
        } catch (Exception e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
                store = null;
            }
        }
    }

    /**
     * Joins every log record into one comma-separated string of url, id, time triples, for example
     * //a,7,100,//b,9,120. A record that fails to parse stops the scan, and the text gathered so
     * far is returned; an empty log gives an empty string.
     */
    public static final String getCallLog() {
        StringBuffer buffer = new StringBuffer();
        RecordStore store = null;
        RecordEnumeration records = null;

        try {
            store = RecordStore.openRecordStore("call_log", true);
            records = store.enumerateRecords(null, null, false);

            while (records.hasNextElement()) {
                byte[] data = records.nextRecord();
                DataInputStream dis = new DataInputStream(
                        new ByteArrayInputStream(data));

                // The separator goes before each triple except the first, so the result has no
                // trailing comma.
                if (buffer.length() > 0) {
                    buffer.append(',');
                }

                buffer.append(dis.readUTF());
                buffer.append(',');
                buffer.append(dis.readInt());
                buffer.append(',');
                buffer.append(dis.readInt());
            }
        } catch (Exception e) {
        } finally {
            if (records != null) {
                records.destroy();
                records = null;
            }

            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
                store = null;
            }
        }

        return buffer.toString();
    }

    /**
     * Removes the whole log; deleting a store that does not exist is ignored.
     */
    public static final void deleteCallLog() {
        try {
            RecordStore.deleteRecordStore("call_log");
        } catch (Exception e) {
        }
    }
}
