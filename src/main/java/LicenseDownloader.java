/*
 * Requests a license with HttpConnection2 and acts on the response, posting each step as a message
 * through AbstractMidpScreen with this object as listener. The five-argument constructor leaves
 * directMode false, so the response is opened as a ContentInfo and installLicense writes a
 * licensed ".sdc" copy of the current playlist media and renames it. The four-argument constructor
 * sets directMode, so processLicenseStream passes the response to MediaBase and may post a second
 * request to a tracking URL. The downloading flag tells the first response from the tracking
 * reply. onCommand then either moves on through goNext or releases the task and shuts the player
 * down.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Downloads a license, shows status messages and writes the licensed copy of the current media file.
 */
public final class LicenseDownloader extends MediaTask implements ResourceCallback, CommandListener2 {
    private InputListener host;
    private HttpConnection2 download;
    private String url;
    private String nextPage;
    private String headerText;
    private String bodyText;

    /**
     * Set true once the tracking request is sent, so processLicenseStream reads the next response
     * as a plain-text reply, not as a license container.
     */
    private boolean downloading;
    /**
     * Set only by release; onStreamLoaded returns at once while it is true.
     */
    private boolean cancelled;
    /**
     * Set when the tracking reply is not "DONE"; it makes onCommand end the session even when OK
     * is chosen.
     */
    private boolean serverFailed;
    /**
     * Null in the five-argument constructor; FALSE makes start skip the license request and
     * shouldShowSuccess return false; any non-null value makes goNext shut the player down when
     * there is no next page.
     */
    private Boolean subscribed;
    private boolean directMode;

    /**
     * Opened by installLicense and kept as fields so release can close them.
     */
    private InputStream inputStream;
    private OutputStream outputStream;

    public LicenseDownloader(InputListener host, String url, String nextPage,
                             String headerText, String bodyText) {
        this.host = host;
        this.url = url;
        this.nextPage = nextPage;
        this.headerText = headerText;
        this.bodyText = bodyText;
    }

    public LicenseDownloader(final InputListener host, final String url,
                             final String nextPage, final Boolean subscribed) {
        directMode = true;
        this.host = host;
        this.url = url;
        this.nextPage = nextPage;
        this.subscribed = subscribed;
        this.headerText = "";
        // Empty rather than null, so the message text start builds from them never contains
        // "null".
        this.bodyText = "";
    }

    public void start() {
        if (shouldShowSuccess())
            AbstractMidpScreen.getInstance().postMessage(Application.getString("lic.title"), "<B>" + headerText + "\n" + bodyText + "\n " + "\n" + Application.getString("lic.msgDL"), Command2.msgCancelCmd, null, this);
        AbstractMidpScreen.setHighlight(true);

        // Only an explicit FALSE gets here. Because only the direct-mode constructor sets
        // subscribed, the reply to this request goes to the "DONE" check in processLicenseStream.
        if (subscribed != null && !subscribed) {
            try {
                // A failed config write is only reported; the flow goes on.
                Application.getInstance().config.setInt("isSubscribed", 0);
            } catch (Exception ex) {
                Application.reportMessage(23624, "could not write to digicontProps");
            }
            MediaBase rights = MediaBase.getInstance();
            Hashtable tags = MediaBase.getProperties();
            String url = null;
            byte[] requestData = null;

            if (tags != null) {
                url = (String) tags.get("license.tracking.url");
            }

            if (url != null) {
                requestData = MediaBase.getData();
            }

            rights.getMode();

            if (requestData != null) {
                // Set before the request, so the response is treated as the tracking reply.
                downloading = true;

                if (shouldShowSuccess()) {
                    showDownloadingMessage();
                }
                download = new HttpConnection2();
                download.data = requestData;
                download.request(url, this, true, Preferences.getConnectionOptions());
            } else {
                showCompletion();
            }
        } else {
            // Null or TRUE subscription: the license itself is requested from url, and its
            // response arrives in onStreamLoaded.
            download = new HttpConnection2();
            download.request(url, this, true, Preferences.getConnectionOptions());
        }
    }

    /**
     * Error in download task
     */
    public void onError(int code, String text) {
        // A code of -1 is shown as a timeout; any other code shows the generic text with the given
        // text in parentheses.
        if (code == -1) {
            showError(Application.getString("err.download.timeout"));
        } else {
            showError(Application.getString("err.download.anyErr") + "(" + text + ")");
        }
    }

    private void showError(String text) {
        AbstractMidpScreen.getInstance().postMessage(Application.getString("lic.err.title"), text, null, Command2.errorOkCmd, this);
    }

    public void release() {
        // Set first, so a response arriving while or after resources close is dropped. Each
        // resource is nulled after closing, and close failures are ignored so the remaining ones
        // still get closed.
        cancelled = true;

        if (download != null) {
            download.close();
            download = null;
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception ignored) {
            }
            inputStream = null;
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception ignored) {
            }
            outputStream = null;
        }
    }

    public void onStreamLoaded(InputStream is, int sz, String contentType) {
        // Responses that arrive after release() are dropped.
        if (cancelled) {
            return;
        }
        try {
            if (directMode) {
                processLicenseStream(is);
            } else {
                ContentInfo info = new ContentInfo();
                InputStream in = info.open(is, BaseInputStream.isBuffered());
                // Shown before the install and replaced by the done message with OK afterwards;
                // choosing OK then leads to goNext through onCommand.
                AbstractMidpScreen.getInstance().postMessage(Application.getString("lic.title"), "<B>" + headerText + "\n" + bodyText + "\n " + "\n" + Application.getString("lic.msgUD"), Command2.msgCancelCmd, null, this);
                AbstractMidpScreen.setHighlight(true);
                installLicense(info, in, info.encoding);
                AbstractMidpScreen.getInstance().postMessage(Application.getString("lic.title"), "<B>" + headerText + "\n" + bodyText + "\n " + "\n" + Application.getString("lic.msgDone"), null, Command2.msgOkCmd, this);
            }
        } catch (Exception e) {
            // The exception text is built by CodecUtil with code 23623. Direct mode also calls
            // clearLicenseState before the error is shown.
            if (directMode) {
                clearLicenseState();
            }
            showError(Application.getString("lic.err") + CodecUtil.errorMessage(e, 23623));
            Application.reportException(23623, e);
        }
    }

    /**
     * Handles the command chosen in a message dialog.
     */
    public void onCommand(Object result) {
        // Any other result, or OK after a failed tracking reply, releases the task, closes the
        // host and shuts the player down.
        if (result.equals(Command2.msgOkCmd) && !serverFailed) {
            goNext();
        } else {
            release();
            host.onClose();
            PlayerController.current().shutdown();
        }

    }

    /**
     * Writes the licensed copy of the current media file and replaces the original with it.
     */
    private void installLicense(ContentInfo info, InputStream irrmedia,
                                String name) throws Exception {
        // The current playlist entry is cast to BaseEntry to get its source path.
        String path = ((BaseEntry) PlaylistScreen2.getMediaControl()).source;

        try {
            inputStream = Application.getInstance().createSource(path).openInput();
        } catch (Exception e) {
            Application.reportException(2300, e);
            // Each failing step reports its own code (2300 open source, 2301 open output, 2302
            // check or rename) and rethrows with that message. onStreamLoaded catches it and shows
            // it.
            throw new Exception(CodecUtil.errorMessage(e, 2300));
        }

        // For example "/music/song.mp3" gives "/music/song.mp3.sdc".
        String licensePath = path + ".sdc";

        try {
            outputStream = Application.getInstance().createSource(licensePath).openOutput();
        } catch (Exception e) {
            Application.reportException(2301, e);
            throw new Exception(CodecUtil.errorMessage(e, 2301));
        }

        MediaBase rights = MediaBase.getInstance();
        // The original content, the container properties and the license stream go to MediaBase,
        // which writes the combined result to outputStream.
        rights.writeContainerTo(inputStream, info.properties, outputStream, irrmedia,
                name, BaseInputStream.isBuffered());
        // The streams have to be closed before the original is deleted and the copy renamed.
        // release() does this, and it also sets cancelled, so later onStreamLoaded calls on this
        // task return at once.
        release();

        try {
            // Only an exception thrown by this check stops the install.
            Application.getInstance().createSource(path).isReadOnly();
        } catch (Exception e) {
            Application.reportException(2302, e);
            throw new Exception(CodecUtil.errorMessage(e, 2302));
        }

        // Renames the written file to its name without the ".sdc" extension.
        try {
            // "/music/song.mp3.sdc" becomes "song.mp3.sdc" here and "song.mp3" on the next line.
            // With no '/', lastIndexOf gives -1 and the whole name is kept.
            String baseName = licensePath.substring(licensePath.lastIndexOf('/') + 1, licensePath.length());
            baseName = baseName.substring(0, baseName.length() - 4);
            Application.getInstance().createSource(licensePath).setName(baseName);
            // The path is marked as checked and the playlist cache is saved, if needed, only after
            // the rename succeeds.
            PlaylistScreen2.subscriptionChecked().markChecked(path);
            PlaylistCache.getInstance().saveIfNeeded();
        } catch (Exception e) {
            Application.reportException(2302, e);
            throw new Exception(CodecUtil.errorMessage(e, 2302));
        }
    }

    private void processLicenseStream(final InputStream is) throws Exception {
        // First response: the container properties and payload go to MediaBase. A nonzero state
        // after setTags or after getData shows the server response and calls getMode. Otherwise
        // the subscription is stored and the tracking request or completion follows.
        if (!downloading) {
            ContentInfo info = new ContentInfo();
            InputStream stream = info.open(is, BaseInputStream.isBuffered());

            if (shouldShowSuccess())
                AbstractMidpScreen.getInstance().postMessage(Application.getString("lic.title"), " \n" + Application.getString("lic.msgUD"), null, null, this);
            byte[] protectedMedia = CodecUtil.readFully(stream, -1);
            MediaBase.getInstance().setTags(info.properties, protectedMedia);
            int state = MediaBase.getInstance().getState();

            if (state != 0) {
                showServerResponse(state);
                MediaBase.getInstance().getMode();
            } else {
                String url = (String) info.properties.get("license.tracking.url");
                byte[] requestData = null;

                if (url != null) {
                    requestData = MediaBase.getInstance().getData();
                }

                state = MediaBase.getInstance().getState();

                if (state != 0) {
                    showServerResponse(state);
                    MediaBase.getInstance().getMode();
                } else {
                    Application.getInstance().config.setBoolean("isSubscribed", true);

                    if (requestData != null) {
                        if (shouldShowSuccess()) {
                            showDownloadingMessage();
                        }
                        // Any earlier connection is closed before it is replaced.
                        if (download != null) {
                            download.close();
                        }
                        downloading = true;
                        download = new HttpConnection2();
                        download.data = requestData;
                        download.request(url, this, true, Preferences.getConnectionOptions());

                    } else {
                        showCompletion();
                    }
                }

            }
        } else {
            // The whole body is decoded with the platform default charset. It must equal "DONE"
            // exactly; case and surrounding whitespace count.
            String response = new String(CodecUtil.readFully(is, -1));
            if (response.equals("DONE")) {
                MediaBase.getInstance().flush();
                showCompletion();
            } else {
                serverFailed = true;
                // Posted with OK only; serverFailed makes that OK end the session instead of
                // calling goNext.
                AbstractMidpScreen.getInstance().postMessage(Application.getString("lic.title"), response, null, Command2.msgOkCmd, this);
                clearLicenseState();
            }
        }
    }

    private void showDownloadingMessage() {
        // Posted with no commands, so it stays until another message replaces it.
        AbstractMidpScreen.getInstance().postMessage(Application.getString("lic.title"), " \n " + Application.getString("lic.msgUMD"), null, null, this);
        AbstractMidpScreen.setHighlight(true);
    }

    // Messages are shown only when enabled in the config and the subscription flag is not explicitly false.
    private boolean shouldShowSuccess() {
        boolean showMessage = Application.getInstance().config.getBoolean("showSuccessAfterLicenseDownload", false);
        if (showMessage) {
            if (subscribed != null && !subscribed) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    private static void clearLicenseState() {
        MediaBase.getInstance().getMode();
    }

    private void showCompletion() {
        // With a next page and the config flag on, shouldShowSuccess picks between an OK dialog
        // and going on directly. With the flag off, a message with only Cancel is posted and
        // nextPage is submitted right away without waiting for the user.
        if (nextPage != null) {
            if (Application.getInstance().config.getBoolean("showSuccessAfterLicenseDownload", false)) {
                if (shouldShowSuccess()) {
                    AbstractMidpScreen.getInstance().postMessage(Application.getString("lic.title"), Application.getString("lic.msgCS"), null, Command2.msgOkCmd, this);
                } else {
                    goNext();
                }
            } else {
                AbstractMidpScreen.getInstance().postMessage(Application.getString("lic.title"), Application.getString("lic.msgCS"), null, Command2.msgCancelCmd, this);
                AbstractMidpScreen.setHighlight(true);
                host.onSubmit(nextPage, null, null);
            }
        } else {
            if (shouldShowSuccess()) {
                AbstractMidpScreen.getInstance().postMessage(Application.getString("lic.title"), Application.getString("lic.msgCS"), null, Command2.msgOkCmd, this);
            } else {
                goNext();
            }
        }
    }

    private void goNext() {
        // The host is closed first. Then the next page is submitted, or, in direct mode, the
        // player is shut down; otherwise default playback starts.
        host.onClose();
        if (nextPage != null) {
            host.onSubmit(nextPage, null, null);
        } else if (subscribed != null) {
            PlayerController.current().shutdown();
        } else {
            PlayerController.current().playDefault();
        }
    }

    private void showServerResponse(final int code) {
        // For example code 5 looks up "srl.5"; if that key is missing the text is "Code 5".
        String key = "srl." + code;
        String description;

        if (Application.hasKey(key)) {
            description = Application.getString(key);
        } else {
            description = "Code " + code;
        }

        // Only Cancel is offered, so any choice goes to the release-and-shutdown branch of
        // onCommand.
        AbstractMidpScreen.getInstance().postMessage(Application.getString("lic.title"), " \n" + Application.getString("err.14") + "\n \n" + description, Command2.msgCancelCmd, null, this);
    }

}
