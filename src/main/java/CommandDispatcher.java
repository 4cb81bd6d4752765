/*
 * Runs LCDUI command presses on a background thread: each press looks up the data object
 * registered for that command with addCommand and passes it to the CommandListener2's onCommand.
 * Only one worker runs at a time, and the worker field is guarded by this object's monitor.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class CommandDispatcher implements Runnable, CommandListener {
    private Thread worker = null;
    private Object pendingData = null;
    public CommandListener2 listener = null;
    private Hashtable commandData = null;

    public CommandDispatcher(CommandListener2 listener) {
        this.listener = listener;
        this.commandData = new Hashtable();
    }

    public final void addCommand(Command cmd, Object data) {
        this.commandData.put(cmd, data);
    }

    public final void commandAction(Command cmd, Displayable disp) {
        synchronized (this) {
            // A press that arrives while a handler is still running is dropped, not queued.
            if (this.worker != null) {
                return;
            }
            this.pendingData = this.commandData.get(cmd);
            if (this.pendingData == null) {
                // An unregistered command only produces a report with its label, and no thread is
                // started.
                Application.reportMessage(7600, cmd.getLabel());
            } else {
                this.worker = new Thread(this);
                this.worker.start();
            }
        }
    }

    public final void run() {
        try {
            if (this.listener != null) {
                this.listener.onCommand(this.pendingData);
            }
        } catch (Exception ex) {
            Application.reportException(7601, ex);
        }
        // The worker is cleared under the lock even after a handler exception, so the next press
        // can start a new worker.
        synchronized (this) {
            this.worker = null;
        }
    }

    public final void removeCommands(Displayable disp) {
        if (disp != null) {
            Enumeration e = this.commandData.keys();
            while (e.hasMoreElements()) {
                disp.removeCommand((Command) e.nextElement());
            }
        }
        // The map is emptied even when disp is null, so every command must be registered again
        // afterwards.
        this.commandData.clear();
    }
}
