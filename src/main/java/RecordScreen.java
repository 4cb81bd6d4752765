/*
 * Records a short audio sample through the MIDP media API, lets the user play it back and uploads
 * it to the configured server. startRecording must run first: it stores the listener, shows the
 * start prompt and creates the display stack. onCommand then drives each step, and its record,
 * upload and play commands start a BackgroundTask that sends back a matching confirm command. That
 * confirm command does the work on the task's thread. Screens shown during the flow are pushed
 * onto the display stack; close pops back through them, and when only one is left it hands control
 * to the listener.
 */
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VolumeControl;

public final class RecordScreen implements CommandListener2
{
    /**
     * Receives every command not handled here; it is set by startRecording.
     */
    private CommandListener2 listener = null;

    /**
     * The user commands and their confirm twins share a text key but are separate objects, and
     * onCommand compares by identity, so the same label can mean either the user request or the
     * background confirmation.
     */
    private static final Command2 recordCmd = new Command2("shazam.cmd.record");
    private static final Command2 recordConfirmCmd = new Command2("shazam.cmd.record");
    private static final Command2 uploadConfirmCmd = new Command2("shazam.cmd.upload");
    public static final Command2 playCmd = new Command2("shazam.cmd.play");
    public static final Command2 playConfirmCmd = new Command2("shazam.cmd.play");
    public static final Command2 uploadCmd = new Command2("shazam.cmd.upload");

    /**
     * Displayables shown during this flow, the newest last; the first entry is the start prompt.
     */
    private Vector displayStack;
    /**
     * Set by the cancel command and polled once per second by the capture loop, which clears it
     * after cancelling.
     */
    private boolean cancelRequested = false;

    /**
     * The screen for the last completed recording, or null when there is none or it was discarded.
     */
    private RecordedSample recordedClip = null;
    private Hashtable headers = null;
    /**
     * Content type reported by the RecordControl, reused as the upload's X-Encoding header and for
     * playback.
     */
    private String contentType = null;

    /**
     * Show the start message for recording a new sound sample. Throws an
     * IllegalArgumentException if audio capture is not supported.
     * 
     * @param recordListener receives the commands not handled here
     */
    public final void startRecording(CommandListener2 recordListener)
    {
        listener = recordListener;

        // Capture counts as supported unless the property is missing or exactly "false".
        String captureSupported = System.getProperty("supports.audio.capture");
        if (captureSupported != null && !captureSupported.equals("false"))
        {
            // Current playback is closed before the prompt is shown.
            MediaPlayback.getInstance().close();

            AbstractMidpScreen.getInstance().postMessage(
                Application.getString("shazam.title"),
                Application.getString("shazam.msg.start"), 
                PlaylistScreen2.closeCmd, recordCmd, this);

            displayStack = new Vector();
            displayStack.addElement(AbstractMidpScreen.getInstance().displayable);
        }
        else
        {
            throw new IllegalArgumentException("Recording not supported");
        }
    }

    /**
     * Called when a user triggered command has occurred. Commands not handled
     * here are passed on to the listener given to the start recording method.
     */
    public final void onCommand(Object command)
    {
        if (command == recordCmd)
        {
            // The confirm commands come back through onCommand from the background task, so
            // capture, upload and playback run off the thread that delivered the user command.
            new BackgroundTask().start(this, recordConfirmCmd);
        }
        else if (command == recordConfirmCmd)
        {
            captureAudio();
        }
        else if (command == uploadCmd)
        {
            discardRecording();
            new BackgroundTask().start(this, uploadConfirmCmd);
        }
        else if (command == uploadConfirmCmd)
        {
        	upload();
        }
        else if (command == playCmd)
        {
        	new BackgroundTask().start(this, playConfirmCmd);
        }
        else if (command == playConfirmCmd)
        {
            playRecording();
        }
        else if (command == PlaylistScreen2.closeCmd)
        {
            discardRecording();
            deleteRecording();
            // With only the start prompt left, control goes back to the listener; otherwise the
            // top screen is popped and the one beneath is shown.
            if (displayStack.size() <= 1)
            {
                AbstractMidpScreen.getInstance().onCommand(listener);
            }
            else
            {
                displayStack.removeElementAt(displayStack.size()-1);
                AbstractMidpScreen.getInstance().showDisplayable((Displayable) displayStack.elementAt(displayStack.size()-1));
            }
        }
        else if (command == Command2.streamingCancelCmd)
        {
            cancelRequested = true;
        }
        else
        {
            // Any other command ends the flow, so the recorded file is deleted before the listener
            // gets the command.
            deleteRecording();
            listener.onCommand(command);
        }
    }

    private void upload()
    {
    	try
    	{
            AbstractMidpScreen.getInstance().postMessage(
                    Application.getString("shazam.title"),
                    Application.getString("shazam.msg.uploading"), 
                    null, null, this);
            
            AbstractMidpScreen.setHighlight(true);
		
            String url = Application.getInstance().config.getString("server.shazam");
	        // The exception is caught below and shown to the user as an error message.
	        if (url == null)
	        {
	            throw new IllegalArgumentException("21114");
	        }
	        url = ServerInfo.appendVersion(url, Version.getVersionCode());

	        headers = new Hashtable();
	        headers.put("X-Encoding", contentType);
	        
	        UploadRequest request = new UploadRequest("wp.ico_about", true, url, getRecordPath(), headers);
	        PlayerController.current().enqueueAndPlay(request);
    	}
    	catch (Exception e)
        {
            AbstractMidpScreen.getInstance().postMessage(
                Application.getString("shazam.title"),
                Application.getString("err.txt") + " " + e, 
                PlaylistScreen2.closeCmd, null, this);

            // The error screen is pushed so that close returns to the screen beneath it.
            displayStack.addElement(AbstractMidpScreen.getInstance().displayable);
        	return;
        }
    }
    
    private static void sleepRecordDelay()
    {
        // Delay in milliseconds, 0 by default; an interrupted sleep is ignored.
        int recordDelay = Application.getInstance().config.getInt("recordDelay", 0);
        if (recordDelay > 0)
        {
            try { Thread.sleep(recordDelay); }
            catch (Exception e) {}
        }        
    }
    
    /**
     * Record the audio by starting the audio capture and start the
     * recording.
     */
    private void captureAudio()
    {
    	// The letter advances at each stage and is shown as "Code 722-X" on failure: 'A' showing
    	// the page, 'B' creating and realizing the player, 'C' opening the file, 'D' setting up
    	// the RecordControl, 'E' starting the player and the timed loop, 'F' stop and commit, 'G'
    	// closing the player, 'H' closing the stream.
    	int state = 'A';
    	
        sleepRecordDelay();
        
        OutputStream stream = null;
        Player p = null;     
        try
        {
            try
            {
                RecordingPage page = new RecordingPage(this);
                AbstractMidpScreen.getInstance().onStatus(page, (String) null);
                AbstractMidpScreen.getInstance().showDisplayable(page);

                state++;
                // Standard MMAPI locator for the device microphone.
                p = Manager.createPlayer("capture://audio");
                p.realize();

                state++;
                ResourceStore source = Application.getInstance().createSource(getRecordPath());
                stream = source.openOutput();
                state++;
                RecordControl record = (RecordControl) ((Controllable) p).getControl("RecordControl");
                
                contentType = record.getContentType();
                record.setRecordStream(stream);
                record.startRecord();
                state++;
                p.start();
                long startTime = System.currentTimeMillis();

                VolumeControl volumeControl = (VolumeControl) ((Controllable) p)
                    .getControl("VolumeControl");

                if (volumeControl != null)
                {
                    volumeControl.setLevel(100);
                }

                // Records for about 15 seconds, checking for cancel before each one-second sleep
                // and updating the progress bar to i of 15 after it.
                for (int i = 1; i <= 15; i += 1)
                {
                    /* cancel operation */
                    if (cancelRequested)
                    {
                        // Cancel drops the partial recording and closes both resources itself,
                        // nulling them so the cleanup below does not close them again.
                        record.reset();

                        p.close();
                        stream.close();
                        p = null;
                        stream = null;

                        if (!source.isReadOnly())
                        {
                            Application.reportMessage(21113,
                                "Deleting sound sample " + "file failed...");
                        }
                        
                        cancelRequested = false;
                        // Returns to whatever screen is on top of the stack; the recording page is
                        // never pushed.
                        AbstractMidpScreen.getInstance().showDisplayable((Displayable) displayStack.elementAt(displayStack.size()-1));
                        return;
                    }

                    Thread.sleep(1000);
                    page.updateProgress(i, 15);
                }

                state++;
                long endTime = System.currentTimeMillis();
                record.stopRecord();
                record.commit();

                state++;
                p.close();
                p = null;

                state++;
                stream.close();
                stream = null;

                // Milliseconds times 1000, so microseconds: an elapsed 15000 ms gives 15000000.
                long recordTime = (endTime - startTime) * 1000L;
                recordedClip = new RecordedSample(this, recordTime);
                AbstractMidpScreen.getInstance().onStatus(recordedClip, (String) null);
                AbstractMidpScreen.getInstance().showDisplayable(recordedClip);
                // Pushed so that close from the sample screen returns to the screen below it.
                displayStack.addElement(recordedClip);
            }
            catch (Exception e)
            {
                // Checked exceptions end up here with the stage letter; the player and stream may
                // still be open and are closed by the cleanup after the outer try.
                AbstractMidpScreen.getInstance().postMessage(
                    Application.getString("shazam.title"),
                    Application.getString("err.txt") + " " + e + "\n\nCode 722-" + (char) state, 
                    PlaylistScreen2.closeCmd, null, this);

                displayStack.addElement(AbstractMidpScreen.getInstance().displayable);
            }
        }
        catch (Throwable e)
        {
        	// make sure resources are released
            try
            {
                if (p != null)
                {
                    p.close();
                }
                if (stream != null)
                {
                    stream.close();
                }

            }
            catch (Exception ioe)
            {
                Application.logInfo("closing recording player and stream failed");
            }

            // rethrow
            throw e;
        }
        
        // make sure resources are released
        try
        {
            if (p != null)
            {
                p.close();
            }
            if (stream != null)
            {
                stream.close();
            }

        }
        catch (Exception ioe)
        {
            Application.logInfo("closing recording player and stream failed");
        }
    }

    private static String getRecordPath()
    {
    	// The configured path profile, "any" by default, is resolved to a directory and the file
    	// name is appended directly, so every call gives the same file path.
    	String pathProfile = Application.getInstance().config.getString("jsr75.preview.path", "any");
        String rootDir = Application.getInstance().createDisplay().resolvePath(pathProfile);
        String recordingPath = rootDir + "record.qcp";
        
        return recordingPath;
    }
    
    /**
     * Remove the recorded file from the storage.
     */
    private void deleteRecording()
    {
        try 
        {
            ResourceStore c = Application.getInstance().createSource(getRecordPath());
            if (c.isWritable())
            {
                c.isReadOnly();
            }
        }
        catch (Exception e)
        {
            Application.reportException(63555216, e);
        }
    }
    
    /**
     * Does nothing when there is no recorded sample.
     */
    private void playRecording()
    {
        if (recordedClip != null)
        {
            if( !recordedClip.playing )
            {
                // Starting playback is delayed by the configured pause; pausing is not.
                sleepRecordDelay();
            }
            recordedClip.play(getRecordPath(), contentType);
        }
    }
    
    /**
     * Stops playback of the sample and forgets it, so a later play command does nothing until a
     * new recording exists.
     */
    private void discardRecording()
    {
        if (recordedClip != null)
        {
            recordedClip.stop();
            recordedClip = null;
        }
    }
}
