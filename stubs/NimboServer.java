/*
 * Stand-in for the nimbo server, which cannot be had. It does the server's work for real, on the
 * catalog and RSS files in stubs/data, in the wire format written in FeedSync's class comment, and
 * serves the "get more widgets" page and the pictures. It sends no e-mail or SMS: what the real
 * server would send (passwords, saved pages, call logs, provisioning messages) is printed instead.
 * Plain Java SE: com.sun.net.httpserver on 127.0.0.1; the MIDlet reaches it through the JVM's
 * HTTP proxy setting, so it answers requests for any host by their path.
 *
 * Usage: java NimboServer <port> [latest client revision, 1055 by default]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NimboServer {
    static class Widget {
        int id, flags;
        String name, description, picture;
        boolean isDefault;
        List<Feed> feeds = new ArrayList<>();
    }

    static class Feed {
        int id;
        String name, url, picture;
        List<Item> items = new ArrayList<>();
    }

    static class Item {
        int id;
        long time;
        String title, text, link, picture, icon;
    }

    static class Account {
        String password;
        Set<Integer> widgets = new LinkedHashSet<>();
        Set<Integer> droppedFeeds = new HashSet<>();
        Map<Integer, String> searchTexts = new HashMap<>();
    }

    private final File data;
    int latestRevision;
    private final List<Widget> catalog = new ArrayList<>();
    private final List<Item> allItems = new ArrayList<>();
    final Map<String, Account> accounts = new HashMap<>();
    private HttpServer server;

    public NimboServer(File data, int latestRevision) throws Exception {
        this.data = data;
        this.latestRevision = latestRevision;
        Widget widget = null;
        for (String line : Files.readAllLines(new File(data, "catalog.txt").toPath())) {
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) {
                f[i] = f[i].trim();
            }
            if (f[0].equals("widget")) {
                widget = new Widget();
                widget.id = Integer.parseInt(f[1]);
                widget.name = f[2];
                widget.description = f[3];
                widget.flags = Integer.parseInt(f[4]);
                widget.picture = f[5];
                widget.isDefault = f[6].equals("1");
                catalog.add(widget);
            } else if (f[0].equals("feed")) {
                Feed feed = new Feed();
                feed.id = Integer.parseInt(f[1]);
                feed.name = f[2];
                feed.url = f[3];
                feed.picture = widget.picture;
                if (!f[4].isEmpty()) {
                    readRss(feed, new File(data, f[4]));
                    allItems.addAll(feed.items);
                }
                widget.feeds.add(feed);
            }
        }
    }

    /** Parses an RSS 2.0 file: the channel image, then each item's fields and enclosure picture. */
    private void readRss(Feed feed, File file) throws Exception {
        Element channel = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                .getElementsByTagName("channel").item(0);
        NodeList images = channel.getElementsByTagName("image");
        feed.picture = images.getLength() > 0 ? fileName(text((Element) images.item(0), "url")) : null;
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        NodeList items = channel.getElementsByTagName("item");
        for (int i = 0; i < items.getLength(); i++) {
            Element element = (Element) items.item(i);
            Item item = new Item();
            item.id = feed.id * 100 + i + 1;
            item.title = escape(text(element, "title"));
            /* The description is HTML: its links stay, its other tags go. */
            item.text = text(element, "description").replaceAll("<(?!/?a[ >])[^>]*>", " ").replaceAll("\\s+", " ").trim();
            item.link = text(element, "link");
            item.time = rfc822.parse(text(element, "pubDate")).getTime();
            NodeList enclosures = element.getElementsByTagName("enclosure");
            if (enclosures.getLength() > 0) {
                item.picture = fileName(((Element) enclosures.item(0)).getAttribute("url"));
                item.icon = feed.picture;
            }
            feed.items.add(item);
        }
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    /** Pictures named by a URL are the files of that name in the data folder. */
    private static String fileName(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    /** Stops listening; returns the port it listened on. */
    public int stop() {
        int port = server.getAddress().getPort();
        server.stop(0);
        return port;
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type = "text/html; charset=UTF-8";
        if (path.equals("/mobile/sync2") && exchange.getRequestMethod().equals("POST")) {
            body = sync(parseForm(new String(readAll(exchange.getRequestBody()), "ISO-8859-1")));
            type = "application/octet-stream";
        } else if (path.equals("/getmore")) {
            body = getMore(exchange.getRequestHeaders().getFirst("X-Nimbo-Key"),
                    parseForm(exchange.getRequestURI().getRawQuery())).getBytes("UTF-8");
        } else if (path.equals("/pages/echo")) {
            body = echo(parseForm(exchange.getRequestURI().getRawQuery())).getBytes("UTF-8");
        } else if ((path.startsWith("/img/") || path.startsWith("/pages/")) && new File(data, fileName(path)).isFile()) {
            body = Files.readAllBytes(new File(data, fileName(path)).toPath());
            type = path.startsWith("/img/") ? "image/png" : type;
        } else {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    /** Form fields; MenuCanvas.urlEncode writes the UTF-8 bytes of each character. */
    static Map<String, List<String>> parseForm(String form) throws Exception {
        Map<String, List<String>> fields = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                fields.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            }
        }
        return fields;
    }

    private static String field(Map<String, List<String>> form, String name) {
        List<String> values = form.get(name);
        return values == null ? null : values.get(0);
    }

    private static int number(Map<String, List<String>> form, String name, int otherwise) {
        return number(field(form, name), otherwise);
    }

    private static int number(String value, int otherwise) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return otherwise;
        }
    }

    /** What the stand-in printed. */
    static final List<String> printed = Collections.synchronizedList(new ArrayList<>());

    private static void log(String message) {
        printed.add(message);
        System.out.println("[nimbo server " + java.time.LocalTime.now().withNano(0) + "] " + message);
    }

    private Widget widget(int id) {
        for (Widget widget : catalog) {
            if (widget.id == id) {
                return widget;
            }
        }
        return null;
    }

    private synchronized byte[] sync(Map<String, List<String>> form) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        String op = field(form, "op");
        String key = field(form, "key");
        Account account = key == null ? null : accounts.get(key);

        if ("register".equals(op)) {
            String password = field(form, "password");
            if (key == null || key.isEmpty()) {
                return refusal("Please enter a valid email address.");
            } else if (account == null) {
                account = new Account();
                account.password = String.format("%06d", new Random().nextInt(1000000));
                for (Widget widget : catalog) {
                    if (widget.isDefault) {
                        account.widgets.add(widget.id);
                    }
                }
                accounts.put(key, account);
                log("new account " + key + ", its password (the real server e-mails it): " + account.password);
            } else if (!account.password.equals(password)) {
                return refusal("The account key " + key + " is already registered. Please enter its password.");
            } else {
                log(key + " signed in");
            }
            out.writeInt(0);
            out.writeUTF("");
            return bytes.toByteArray();
        }
        if (account == null) {
            return refusal("Unknown account " + key + ". Please register again.");
        }
        out.writeInt(0);
        out.writeUTF("");
        if ("version".equals(op)) {
            out.writeInt(latestRevision);
        } else if ("saved".equals(op)) {
            List<String> titles = form.getOrDefault("title", Collections.emptyList());
            List<String> links = form.getOrDefault("link", Collections.emptyList());
            log("e-mail to " + key + ": " + titles.size() + " saved page(s)");
            for (int i = 0; i < titles.size(); i++) {
                log("  " + titles.get(i) + " " + links.get(i));
            }
        } else if ("upgrade".equals(op)) {
            log("provisioning message to " + key + " for client revision " + latestRevision);
        } else if ("sync".equals(op)) {
            writeSync(account, key, form, out);
        } else {
            return refusal("Unknown request " + op);
        }
        return bytes.toByteArray();
    }

    private static byte[] refusal(String message) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeUTF(message);
        return bytes.toByteArray();
    }

    private void writeSync(Account account, String key, Map<String, List<String>> form, DataOutputStream out)
            throws Exception {
        String deletedGroups = Objects.toString(field(form, "dgroups"), "");
        String deletedFeeds = Objects.toString(field(form, "dfeeds"), "");
        for (String id : deletedGroups.split(",")) {
            if (!id.isEmpty()) {
                account.widgets.remove(Integer.valueOf(id));
            }
        }
        for (String id : deletedFeeds.split(",")) {
            if (!id.isEmpty()) {
                account.droppedFeeds.add(Integer.valueOf(id));
            }
        }
        if (!deletedGroups.isEmpty() || !deletedFeeds.isEmpty()) {
            log(key + " deleted widgets [" + deletedGroups + "] and feeds [" + deletedFeeds + "]");
        }
        String calls = field(form, "calls");
        if (calls != null && !calls.isEmpty()) {
            log("call log of " + key + ": " + calls);
        }
        int widgetId = number(form, "widget", -1);
        int feedId = number(form, "feed", -1);
        String condition = field(form, "q");
        if (condition != null && widgetId >= 0) {
            account.searchTexts.put(widgetId, condition);
        }
        log("sync for " + key + (feedId >= 0 ? ", feed " + feedId : widgetId >= 0 ? ", widget " + widgetId : ""));

        List<Widget> groups = new ArrayList<>();
        List<Feed> feeds = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        for (int id : account.widgets) {
            Widget widget = widget(id);
            if (feedId < 0 && (widgetId < 0 || widgetId == id)) {
                groups.add(widget);
            }
            for (Feed feed : widget.feeds) {
                String text = account.searchTexts.get(id);
                boolean search = feed.url.contains("%s") || feed.url.contains("%i");
                if ((feedId < 0 ? groups.contains(widget) : feed.id == feedId)
                        && !account.droppedFeeds.contains(feed.id) && (!search || text != null)) {
                    feeds.add(feed);
                    texts.add(search ? text : null);
                }
            }
        }

        int width = number(form, "width", 0);
        int height = number(form, "height", 0);
        String format = field(form, "format");
        out.writeInt(groups.size());
        for (Widget widget : groups) {
            out.writeInt(widget.id);
            out.writeUTF(widget.name);
            out.writeUTF(widget.description);
            out.writeInt(widget.flags);
            writePicture(out, widget.picture, width, height, format);
            List<Feed> entries = new ArrayList<>();
            for (Feed feed : widget.feeds) {
                if (!account.droppedFeeds.contains(feed.id)) {
                    entries.add(feed);
                }
            }
            out.writeInt(entries.size());
            for (Feed feed : entries) {
                out.writeInt(feed.id);
                out.writeUTF(feed.url);
                String text = account.searchTexts.get(widget.id);
                out.writeUTF(text != null && feed.url.contains("%") ? text : "");
            }
        }

        int count = Math.max(0, Math.min(feeds.size(), number(form, "feeds", 0)));
        out.writeInt(count);
        for (int n = 0; n < count; n++) {
            writeFeed(out, feeds.get(n), texts.get(n), form, width, height, format);
        }
    }

    /** A feed cut to the client's quotas: its newest items, pictures, item and feed bytes. */
    private void writeFeed(DataOutputStream out, Feed feed, String text, Map<String, List<String>> form, int width,
            int height, String format) throws Exception {
        List<Item> items = new ArrayList<>();
        if (feed.url.contains("%s")) {
            for (Item item : allItems) {
                if ((item.title + " " + item.text.replaceAll("<[^>]*>", "")).toLowerCase().contains(text.toLowerCase())) {
                    items.add(item);
                }
            }
        } else {
            items.addAll(feed.url.contains("%i") ? allItems : feed.items);
        }
        items.sort((a, b) -> Long.compare(b.time, a.time));
        int limit = feed.url.contains("%i") ? number(text, 0) : items.size();
        limit = Math.min(Math.min(limit, items.size()), number(form, "items", 0));
        int pictures = number(form, "images", 0);
        int itemBytes = number(form, "ibytes", 0);
        int feedBytes = number(form, "bytes", 0);

        List<byte[]> records = new ArrayList<>();
        int size = 0;
        for (int n = 0; n < limit; n++) {
            Item item = items.get(n);
            ByteArrayOutputStream one = new ByteArrayOutputStream();
            DataOutputStream record = new DataOutputStream(one);
            String body = itemBytes > 0 && item.text.length() > itemBytes ? item.text.substring(0, itemBytes) : item.text;
            record.writeInt(item.id);
            record.writeLong(item.time);
            record.writeUTF(item.title);
            record.writeUTF(body);
            record.writeUTF(item.link);
            boolean withPicture = item.picture != null && pictures > 0 && format != null && !format.isEmpty();
            writePicture(record, withPicture ? item.picture : null, width, height, format);
            writePicture(record, withPicture ? item.icon : null, 24, 24, format);
            size += one.size();
            if (feedBytes > 0 && size > feedBytes) {
                break;
            }
            if (withPicture) {
                pictures--;
            }
            records.add(one.toByteArray());
        }

        out.writeInt(feed.id);
        out.writeUTF(escape(feed.name));
        writePicture(out, feed.picture, width, height, format);
        out.writeInt(records.size());
        /* Items go out oldest first. */
        for (int n = records.size() - 1; n >= 0; n--) {
            out.write(records.get(n));
        }
    }

    /** A picture scaled to fit width and height and encoded in the format; none without a format. */
    private void writePicture(DataOutputStream out, String name, int width, int height, String format)
            throws IOException {
        if (name == null || format == null || format.isEmpty()) {
            out.writeInt(0);
            return;
        }
        BufferedImage source = ImageIO.read(new File(data, name));
        double scale = Math.min(1.0, Math.min(width > 0 ? (double) width / source.getWidth() : 1.0,
                height > 0 ? (double) height / source.getHeight() : 1.0));
        int w = Math.max(1, (int) (source.getWidth() * scale));
        int h = Math.max(1, (int) (source.getHeight() * scale));
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.drawImage(source.getScaledInstance(w, h, java.awt.Image.SCALE_SMOOTH), 0, 0, null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(scaled, format.equalsIgnoreCase("JPEG") ? "jpg" : "png", bytes);
        out.writeInt(bytes.size());
        bytes.writeTo(out);
    }

    /** The "get more widgets" page: the catalog widgets the account lacks, each with a link that adds it. */
    private synchronized String getMore(String key, Map<String, List<String>> query) {
        Account account = key == null ? null : accounts.get(key);
        StringBuilder page = new StringBuilder("<title>Get more widgets</title><h1>Get more widgets</h1><hr/>");
        if (account == null) {
            return page.append("Unknown account. Please register first.<hr/><a href='Back'>Back</a>").toString();
        }
        int add = number(query, "add", -1);
        if (widget(add) != null && account.widgets.add(add)) {
            log(key + " added widget " + add);
        }
        int left = 0;
        for (Widget widget : catalog) {
            if (!account.widgets.contains(widget.id)) {
                left++;
                page.append("<img src='http://www.nimbo.example/img/").append(widget.picture).append("'/> ");
                page.append("<a href='http://www.nimbo.example/getmore?add=").append(widget.id).append("'>")
                        .append(escape(widget.name)).append("</a><br/>").append(escape(widget.description))
                        .append("<br/><br/>");
            }
        }
        if (left == 0) {
            page.append("You have every widget.<br/>");
        }
        return page.append("<hr/><a href='Sync'>Sync</a> | <a href='Options'>Options</a> | <a href='Back'>Back</a>")
                .toString();
    }

    /** The page a form of the pages in stubs/data submits to: what the form held. */
    private static String echo(Map<String, List<String>> query) {
        StringBuilder page = new StringBuilder("<title>Received</title><h1>Received</h1><hr/>");
        for (String name : new java.util.TreeSet<>(query.keySet())) {
            page.append(escape(name)).append(": ").append(escape(String.join(", ", query.get(name)))).append("<br/>");
        }
        return page.append("<hr/><a href='Back'>Back</a>").toString();
    }

    public static void main(String[] args) throws Exception {
        NimboServer server = new NimboServer(new File("stubs/data"), args.length > 1 ? Integer.parseInt(args[1]) : 1055);
        int port = server.start(Integer.parseInt(args[0]));
        log("stand-in listening on 127.0.0.1:" + port);
    }
}
