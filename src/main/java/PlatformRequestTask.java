/*
 * Runnable that hands a url to the platform once, because the started flag makes any later run
 * call do nothing. If platformRequest returns true the app is destroyed and reports it, otherwise
 * the app pauses and reports that. An Exception is shown on an "Error" form on the app's display,
 * and other Throwables are ignored.
 */
import javax.microedition.lcdui.Form;

final class PlatformRequestTask implements Runnable {
    private final App app;
    private boolean started;
    private String url;

    public PlatformRequestTask(App app, String url) {
        this.app = app;
        this.url = url;
        this.started = false;
    }

    public void run() {
        if (!started) {
            started = true;
            try {
                if (app.platformRequest(url)) {
                    app.destroyApp(true);
                    app.notifyDestroyed();
                } else {
                    app.pauseApp();
                    app.notifyPaused();
                }
            } catch (Exception ex) {
                Form form = new Form("Error");
                form.append(ex.toString());
                App.getDisplay(app).setCurrent(form);
            } catch (Throwable e) {
            }
        }
    }
}
