/*
 * Stand-in for the phone's alarm registry (the push registry's registerAlarm), which MicroEmulator
 * lacks: its own refuses every alarm. Loaded with MicroEmulator's option "--impl AlarmRegistry", it
 * registers itself as the PushRegistryDelegate, accepts an alarm and, at the alarm's time, starts
 * the suite's MIDlet as a phone's application manager does, unless the MIDlet is running then.
 * The other push registry calls keep MicroEmulator's behaviour. Never part of the MIDlet jar.
 */
import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.Implementation;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.PushRegistryDelegate;
import org.microemu.microedition.io.PushRegistryImpl;

public class AlarmRegistry implements ImplementationInitialization, PushRegistryDelegate, Implementation {
    private final PushRegistryImpl emulator = new PushRegistryImpl();
    private final Timer timer = new Timer("alarm registry", true);
    private TimerTask alarm;
    private long alarmTime;
    private boolean running;

    public void registerImplementation(Map parameters) {
        ImplFactory.register(PushRegistryDelegate.class, this);
    }

    public synchronized void notifyMIDletStart() {
        running = true;
    }

    public synchronized void notifyMIDletDestroyed() {
        running = false;
    }

    public synchronized long registerAlarm(String midlet, long time) {
        long replaced = alarmTime;
        if (alarm != null) {
            alarm.cancel();
        }
        alarm = null;
        alarmTime = 0;
        if (time > 0) {
            alarmTime = time;
            alarm = new TimerTask() {
                public void run() {
                    ring(this);
                }
            };
            timer.schedule(alarm, new Date(time));
        }
        return replaced;
    }

    private void ring(TimerTask task) {
        synchronized (this) {
            if (task != alarm) {
                return;
            }
            alarm = null;
            alarmTime = 0;
            if (running) {
                return;
            }
        }
        ((CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }

    public void registerConnection(String connection, String midlet, String filter)
            throws ClassNotFoundException, IOException {
        emulator.registerConnection(connection, midlet, filter);
    }

    public boolean unregisterConnection(String connection) {
        return emulator.unregisterConnection(connection);
    }

    public String[] listConnections(boolean available) {
        return emulator.listConnections(available);
    }

    public String getMIDlet(String connection) {
        return emulator.getMIDlet(connection);
    }

    public String getFilter(String connection) {
        return emulator.getFilter(connection);
    }
}
