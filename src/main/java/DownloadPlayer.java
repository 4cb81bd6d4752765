/*
 * Downloads a media item over HTTP into a local file and can play it while the bytes arrive.
 * start() settles the file extension and asks resume or overwrite questions through prompts; their
 * answers come back to onCommand, which may call start() again. It then opens an HttpConnection2
 * whose callback hands the stream to onStream, which picks one of three writers: resume, format
 * conversion, or parsed streaming. Each writer builds a DownloadStream and attaches a player to
 * its output. Progress updates, player events and prompt answers all read the shared flags
 * finished, aborted, complete and retryShown, and release() ends the job once.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Acts as its own prompt listener, progress sink and player listener, so prompt answers, progress
 * updates and media events all arrive on this object.
 */
public final class DownloadPlayer extends MediaTask implements PlayerListener, DownloadListener, DownloadHandler, InputListener
{
	/**
	 * Set only when the app is running and the config allows appending; when true, a resume writes
	 * after the existing bytes instead of replaying them from a temporary copy.
	 */
	private boolean resumeEnabled;
	/**
	 * Header info of a partly downloaded local file; it is set only after confirmStart accepts a
	 * resume, and while set it routes onStream to startPreload.
	 */
	private ContentInfo sourceInfo;
	/**
	 * Progress screen created in start(); progress, item and metadata updates are forwarded to it
	 * while it is non-null, and release clears it.
	 */
	private DownloadListener progressView;
	
	public HttpConnection2 connection;
	/**
	 * Writer for the current download; once set, a new stream from a retry is passed to reconnect
	 * instead of starting over.
	 */
	private DownloadStream streamWriter;
	
	private String url, title, subtitle, extension;
	/**
	 * Destination file; resolveFormat may replace its last four characters with the resolved
	 * extension.
	 */
	private String localPath;
	/**
	 * Temporary copy of an earlier partial file, set by openResumeStream; release acts on it if it
	 * is still writable.
	 */
	private String tempPath;
	/**
	 * Set by release and checked by the start paths and the playback setup, so work that arrives
	 * after release stops.
	 */
	public boolean finished = false;
	/**
	 * Set when a progress update reports its current value equal to its total; after that onBack
	 * leaves without asking.
	 */
	private boolean complete = false;
	/**
	 * Byte count the written file must reach; reportError compares it with the writer position and
	 * with the file size.
	 */
	private int totalLength;
	private boolean aborted = false;
	/**
	 * Guards the retry prompt so one broken connection shows it once; onStream clears it after
	 * reconnecting.
	 */
	private boolean retryShown = false;
	/**
	 * True for the ContentInfo constructor; it makes confirmStart offer a resume and changes the
	 * command offered after an abort.
	 */
	private boolean resumable = false;
	private boolean resumePrompted = false;
	/**
	 * Set by the alternative cancel command; the message after an abort then offers the home
	 * command instead of the shop.
	 */
	private boolean cancelRequested = false;
	public boolean playbackStarted = false;
	private StoredRecord metadata;
	private boolean digestChecked = false;
	public boolean playWhileDownloading;
	/**
	 * Last player state seen in playerUpdate: 100 at first, 400 after started, 300 after stopped.
	 */
	private int playerStatus;
	/**
	 * Copy of playerStatus taken when the audio device is lost, so playback resumes on its return
	 * only if it was playing.
	 */
	private int savedPlayerStatus;
	/**
	 * True when the extension maps to a MIME type; the stream is then stored and played through
	 * Manager with that type instead of being parsed.
	 */
	private boolean convertMode;
	/**
	 * Value passed to setFallbackDuration; -1 lets playback derive it from the content or from its
	 * length.
	 */
	private int expectedSize = -1;
	/**
	 * Total length used by the conversion path when the server reports none (-1).
	 */
	private int fallbackSize = -1;
	
	public Vector pendingItems;
	/**
	 * Size of the local file found by confirmStart; subtracted from the stored length to size a
	 * resume request.
	 */
	private int existingLength;
	/**
	 * Offset sent with the request: the stored content length when resuming, or the parsed header
	 * size when streaming.
	 */
	private int startOffset;
	/**
	 * Receiver of user-facing results: error messages and final navigation go to it.
	 */
	private InputListener callback;
	// when set, short responses are shown as an error message instead of being played
	public static boolean inlineText = false;
	
	private String convertedFormat;
	/**
	 * Serializes checkMetadataError, which both reportError and release call.
	 */
	private final Object metadataLock;
	/**
	 * Eight separate instances even though labels repeat, so onCommand can tell by identity which
	 * prompt and which answer a command belongs to.
	 */
	private static final Command2 overwriteYes, overwriteNo, abortYes, abortNo, retryYes, retryNo, resumeYes, resumeNo;
	
	static
	{
		overwriteYes = new Command2("msg.cmd.yes");
		overwriteNo = new Command2("msg.cmd.no");
		abortYes = new Command2("msg.cmd.yes");
		abortNo = new Command2("msg.cmd.no");
		retryYes = new Command2("msg.cmd.yes");
		retryNo = new Command2("msg.cmd.no");
		resumeYes = new Command2("msg.cmd.yes");
		resumeNo = new Command2("msg.cmd.no");
	}
	
	/**
	 * Builds the target path under the music root chosen with the minimum storage preference; a
	 * given file name is used with an empty suffix, otherwise title and subtitle form the name.
	 */
	public DownloadPlayer(final InputListener callback, final String url, final String title, final String subtitle,
		String fileName, final String extension, final int expectedSize, final int fallbackSize,
		final Vector pendingItems)
	{
		this.resumeEnabled = Application.getInstance().isRunning() && Application.getInstance()
			.config.getBoolean("resumeDLoadByFileAppending", true);
		this.playWhileDownloading = Application.getInstance().config.getBoolean("playWhileDownload", true);
		this.playerStatus = 100;
		this.savedPlayerStatus = 100;
		this.convertMode = false;
		this.convertedFormat = null;
		this.metadataLock = new Object();
		this.url = url;
		this.callback = callback;
		this.title = title;
		this.subtitle = subtitle;
		this.extension = extension;
		this.expectedSize = expectedSize;
		this.fallbackSize = fallbackSize;
		this.pendingItems = pendingItems;
		final long now = Preferences.getMinimumStorage();
		final HttpHelper displayableDev = Application.getInstance().createDisplay();
		final String path = displayableDev.findMusicRoot(now, 1, null);
		if (fileName != null)
		{
			fileName = Application.getInstance().createDisplay().buildPath(path, fileName, "");
		}
		else
		{
			fileName = Application.getInstance().createDisplay().buildPath(path, title, subtitle);
		}
		this.localPath = fileName;
	}
	
	/**
	 * Sets up a resume of an item described by stored content info: the URL comes from its
	 * content.url property and the file path is given.
	 */
	public DownloadPlayer(final ContentInfo ci, final String localPath)
	{
		this.resumeEnabled = Application.getInstance().isRunning() && Application.getInstance()
			.config.getBoolean("resumeDLoadByFileAppending", true);
		this.playWhileDownloading = Application.getInstance().config.getBoolean("playWhileDownload", true);
		this.playerStatus = 100;
		this.savedPlayerStatus = 100;
		this.convertMode = false;
		this.convertedFormat = null;
		this.metadataLock = new Object();
		this.url = (String) ci.properties.get("content.url");
		this.title = ci.getTitle();
		this.subtitle = ci.getArtist();
		this.localPath = localPath;
		// Every answer routed to this listener ends by shutting down the current PlayerController,
		// and isEnabled reports false.
		this.callback = new InputListener()
		{
			public final void onSubmit(final String s, final String s2, final String s3)
			{
				onBack();
			}
			
			public final boolean isEnabled()
			{
				return false;
			}
			
			public final void onCommand(final Object o)
			{
				this.onBack();
			}
			
			public final void onBack()
			{
				PlayerController.current().shutdown();
			}
			
			public final boolean isReady()
			{
				return true;
			}
			
			public final void onClose()
			{
			}
		};
		// Makes the first confirmStart ask whether to resume.
		this.resumable = true;
	}
	
	/**
	 * Nulls the field after closing, so reportError and setProgress then treat the download as
	 * having no writer.
	 */
	private void closeWriter()
	{
		if (this.streamWriter != null)
		{
			this.streamWriter.closeStreams(true);
			this.streamWriter = null;
		}
	}
	
	/**
	 * Code -1 shows the timeout text; any other code shows the generic text with the given detail.
	 * The job is released right after posting, so any failure ends it.
	 */
	public final void onError(final int n, final String s)
	{
		Object o = null;
		if (n == -1)
		{
			o = Application.getString("err.download.timeout");
		}
		else
		{
			o = Application.getString("err.download.anyErr") + "(" + s + ")";
		}
		AbstractMidpScreen.getInstance().postMessage(Application.getString("err.title.download"), (String) o, null,
			Command2.errorOkCmd, this.callback);
		this.release();
	}
	
	/**
	 * Before completion the user must confirm the abort, and the answer returns as abortYes or
	 * abortNo. After completion it releases and leaves at once, with aborted set so later reports
	 * stay silent.
	 */
	public final void onBack()
	{
		if (!this.complete)
		{
			final String text = Application.getString("download.abort.msg1") + "\n" + " \n" + "<B>" + this.title + "\n" + this.subtitle + "\n"
				+ " \n" + Application.getString("download.abort.msg2");
			AbstractMidpScreen.getInstance().postMessage(Application.getString("download.abort.title"), text, DownloadPlayer.abortYes,
				DownloadPlayer.abortNo, this);
		}
		else
		{
			this.aborted = true;
			this.release();
			this.callback.onBack();
		}
	}
	
	/**
	 * Text input from a prompt is passed unchanged to the callback.
	 */
	public final void onSubmit(final String s, final String s2, final String s3)
	{
		this.callback.onSubmit(s, s2, s3);
	}
	
	public final boolean isEnabled()
	{
		return this.callback.isEnabled();
	}
	
	public final boolean isReady()
	{
		return true;
	}
	
	public final void onClose()
	{
	}
	
	/**
	 * Dispatches by identity on commands from the progress screen and from this class's prompts;
	 * unknown commands go to the callback.
	 */
	public final void onCommand(final Object o)
	{
		if (o == Command2.streamingCancelCmd)
		{
			this.onBack();
		}
		else if (o == Command2.streamingCancelAltCmd)
		{
			// Remembered so the message after a confirmed abort offers the home command.
			this.cancelRequested = true;
			this.onBack();
		}
		else if (o == Command2.emptyCmd2)
		{
		}
		else if (o == Command2.msgOkAltCmd)
		{
			this.showDisplay();
		}
		else if (o == DownloadPlayer.retryYes)
		{
			// Retry reopens the URL on a new connection; the stream it delivers reaches onStream,
			// which hands it to the existing writer through reconnect.
			this.showDisplay();
			this.connection.close();
			// Bytes still missing, e.g. a total of 5000000 with 3200000 written asks for 1800000;
			// it goes in the same slot start() uses for the expected size, with startOffset last.
			final int currentPosition = this.totalLength - this.streamWriter.currentPos;
			this.connection = new HttpConnection2();
			this.connection.open(this.url, new ResourceCallback()
			{
				private final DownloadPlayer owner;
				
				{
					owner = DownloadPlayer.this;
				}
				
				public final void onStreamLoaded(final InputStream inputStream, final int n, final String s)
				{
					// With inlineText set, bodies of at most 500 bytes are read as text in the
					// given charset, or ISO8859_1 when none is given, and shown as an error.
					if (n != -1 && n <= 500 && DownloadPlayer.inlineText)
					{
						try
						{
							final byte[] fully = CodecUtil.readFully(inputStream, n);
							String s2 = s;
							if (s2 == null)
							{
								s2 = "ISO8859_1";
							}
							this.owner.onError(-2, new String(fully, s2));
						}
						catch (IOException ex)
						{
							this.owner.onError(-3, ex.toString());
						}
					}
					else
					{
						this.owner.onStream(inputStream, n);
					}
				}
				
				public final void onError(final int n, final String s)
				{
					this.owner.onError(n, s);
				}
			}, true, Preferences.getUserAgent(), currentPosition, this.startOffset);
		}
		else if (o == DownloadPlayer.retryNo || o == DownloadPlayer.resumeNo)
		{
			this.release();
			this.callback.onBack();
		}
		else
		{
			if (o == DownloadPlayer.abortYes)
			{
				// Setting aborted before release keeps reportError and the start paths from
				// posting more errors.
				this.aborted = true;
				this.release();
				// In conversion mode the partly written file is passed to isReadOnly and
				// addToLibrary; failures are ignored because the job is already ending.
				if (this.convertMode && Application.getInstance().isSupported(this.localPath))
				{
					try
					{
						Application.getInstance().createSource(this.localPath).isReadOnly();
						PlaylistScreen2.addToLibrary(this.localPath);
					}
					catch (Exception ex2)
					{
					}
				}
				final String s = Application.getString("download.abort.done1") + " \n" + "<B>" + this.title + "\n" + this.subtitle + "\n" + " \n"
					+ Application.getString("download.abort.done2");
				// Follow-up command: shop by default and home after the alternative cancel. For a
				// resumed item it is home when the screen is busy and the download player
				// otherwise; this case overrides the cancel flag.
				Command2 command2 = Command2.downloadShopCmd;
				if (this.cancelRequested)
				{
					command2 = Command2.backToWheelHomeCmd;
				}
				if (this.resumable)
				{
					if (AbstractMidpScreen.getInstance().isBusy())
					{
						command2 = Command2.backToWheelHomeCmd;
					}
					else
					{
						command2 = Command2.downloadPlayerCmd;
					}
				}
				AbstractMidpScreen.getInstance().postMessage(Application.getString("download.abort.doneTitle"), s, command2, null, this.callback);
				return;
			}
			if (o == Command2.msgOkCmd)
			{
				this.callback.onBack();
				return;
			}
			// These commands first let reportError decide whether the finished download needs an
			// error message.
			if (o == Command2.downloadShopCmd || o == Command2.downloadPlayerCmd || o == Command2.backToWheelHomeCmd)
			{
				// Captured to see whether reportError posted a message and so changed the screen.
				final Displayable displayable = AbstractMidpScreen.getInstance().displayable;
				this.reportError();
				// only navigate on if the error report did not switch the screen
				if (displayable == AbstractMidpScreen.getInstance().displayable)
				{
					if (o == Command2.downloadShopCmd)
					{
						this.callback.onBack();
					}
					else
					{
						this.callback.onCommand(o);
					}
				}
				return;
			}
			// Declining the abort returns to the progress screen while the download keeps running.
			if (o == DownloadPlayer.abortNo)
			{
				this.showDisplay();
				return;
			}
			if (o == DownloadPlayer.overwriteNo)
			{
				this.callback.onBack();
				return;
			}
			// On overwrite, the existing file is passed to isReadOnly and addToLibrary, and a
			// failure ends the job with a message naming the path; otherwise start() runs again
			// through the same checks.
			if (o == DownloadPlayer.overwriteYes)
			{
				AbstractMidpScreen.setHighlight(true);
				if (Application.getInstance().isSupported(this.localPath))
				{
					try
					{
						Application.getInstance().createSource(this.localPath).isReadOnly();
						PlaylistScreen2.addToLibrary(this.localPath);
					}
					catch (Exception ex3)
					{
						String s2 = Application.getString("download.delete.err") + " " + this.localPath;
						if (ex3.getMessage() != null && ex3.getMessage().length() > 0)
						{
							s2 = s2 + "\n(" + ex3.getMessage() + ")";
						}
						this.onError(-3, s2);
						return;
					}
				}
				this.start();
			}
			else if (o == DownloadPlayer.resumeYes)
			{
				this.start();
			}
			else
			{
				this.callback.onCommand(o);
			}
		}
	}
	
	/**
	 * Brings back the progress screen and locks the highlight on.
	 */
	private void showDisplay()
	{
		AbstractMidpScreen.getInstance().showDisplayable((Displayable) this.progressView);
		AbstractMidpScreen.setHighlight(true);
		AbstractMidpScreen.setHighlightLocked(true);
	}
	
	/**
	 * True means the download may begin now; false means a prompt was posted, whose answer
	 * re-enters through onCommand, or an error was reported. A path for which isSupported is false
	 * skips every check after the resume question.
	 */
	private boolean confirmStart()
	{
		// Asked only once; resumePrompted stops the question from repeating when the answer calls
		// start() again.
		if (this.resumable && !this.resumePrompted)
		{
			this.resumePrompted = true;
			final String text = "<B>" + this.title + "\n" + this.subtitle + "\n" + " \n" + Application.getString("resumeDownload.text");
			AbstractMidpScreen.getInstance().postMessage(Application.getString("resumeDownload.text.title"), text, DownloadPlayer.resumeNo, DownloadPlayer.resumeYes,
				this);
			return false;
		}
		if (!Application.getInstance().isSupported(this.localPath))
		{
			return true;
		}
		try
		{
			// In conversion mode an existing file always needs an overwrite confirmation.
			if (this.convertMode)
			{
				final String text2 = "<B>" + this.title + "\n" + this.subtitle + "\n" + " \n" + Application.getString("overwriteconfirm.text");
				AbstractMidpScreen.getInstance()
					.postMessage(Application.getString("overwriteconfirm.title"), text2, DownloadPlayer.overwriteNo, DownloadPlayer.overwriteYes, this);
				return false;
			}
			// Files under 4000 bytes are passed to isReadOnly, and the download starts from the
			// beginning without a question.
			if ((this.existingLength = (int) Application.getInstance().createSource(this.localPath).getSize()) < 4000)
			{
				Application.getInstance().createSource(this.localPath).isReadOnly();
				return true;
			}
			final ContentInfo ci = CodecUtil.loadPlaylist(this.localPath, BaseInputStream.isBuffered());
			// A stored length equal to the file size means the earlier download is whole, so the
			// user is asked to overwrite.
			if (ci.getSize() == this.existingLength)
			{
				final String text3 = "<B>" + this.title + "\n" + this.subtitle + "\n" + " \n" + Application.getString("overwriteconfirm.text");
				AbstractMidpScreen.getInstance()
					.postMessage(Application.getString("overwriteconfirm.title"), text3, DownloadPlayer.overwriteNo, DownloadPlayer.overwriteYes, this);
				return false;
			}
			final String s = (String) ci.properties.get("content.url");
			final int contentLength = getContentLength(ci);
			// Resuming needs the stored URL to equal this URL and a readable content.len;
			// otherwise overwriting is offered.
			if (s == null || !s.equals(this.url) || contentLength == -1)
			{
				final String text4 = "<B>" + this.title + "\n" + this.subtitle + "\n" + " \n" + Application.getString("overwriteconfirm.text");
				AbstractMidpScreen.getInstance()
					.postMessage(Application.getString("overwriteconfirm.title"), text4, DownloadPlayer.overwriteNo, DownloadPlayer.overwriteYes, this);
				return false;
			}
			// Accepted resume: the saved header and its content length become the restart point,
			// and onStream will take the startPreload path.
			this.playbackStarted = true;
			this.sourceInfo = ci;
			this.startOffset = contentLength;
			return true;
		}
		catch (Exception ex)
		{
			// Failure code 540 is reported with the path before the user sees the error.
			Application.reportFailure(540, ex, this.localPath);
			this.onError(-3, ex.toString());
			return false;
		}
	}
	
	/**
	 * Reads content.len as an int, returning -1 when it is missing or not a number.
	 */
	private static int getContentLength(final ContentInfo contentInfo)
	{
		try
		{
			final String s = (String) contentInfo.properties.get("content.len");
			if (s == null)
			{
				return -1;
			}
			return Integer.parseInt(s);
		}
		catch (Exception ex)
		{
			return -1;
		}
	}
	
	/**
	 * Returns false only after posting an unsupported-format message; otherwise it decides
	 * convertMode, which selects the writer onStream uses.
	 */
	private boolean resolveFormat()
	{
		this.convertMode = false;
		if (this.url == null)
		{
			// A missing URL leaves conversion off and lets start continue.
			return true;
		}
		String s = "";
		if (this.extension != null)
		{
			s = this.extension;
		}
		else
		{
			// Extension from the URL, where 46 is '.' and 63 is '?': for .../song.mp3?id=7 the
			// text after the last dot is .mp3?id=7, cut at the question mark to .mp3.
			final int lastIndex = this.url.lastIndexOf(46);
			if (lastIndex != -1)
			{
				int index;
				// strip a query string from the extension
				if ((index = (s = this.url.substring(lastIndex)).indexOf(63)) != -1)
				{
					s = s.substring(0, index);
				}
			}
		}
		final String lowercaseTrim = s.toLowerCase();
		// A .sdc extension keeps conversion off, so the stream takes the parsed path.
		if (lowercaseTrim.equals(".sdc"))
		{
			return true;
		}
		this.convertedFormat = ContentTypes.getInstance().getMimeType(lowercaseTrim);
		if (this.convertedFormat != null)
		{
			// Swaps the path's last four characters for the extension, e.g. track.tmp with .mp3
			// becomes track.mp3.
			this.localPath = this.localPath.substring(0, this.localPath.length() - 4) + lowercaseTrim;
			this.convertMode = true;
			return true;
		}
		AbstractMidpScreen.getInstance().postMessage(Application.getString("err.title.download"), Application.getString("download.unsupported.format") + " " + this.url, null,
			Command2.errorOkCmd, this.callback);
		return false;
	}
	
	/**
	 * Can run more than once, directly and again after an overwrite or resume answer; current
	 * playback is closed before the existing file is examined.
	 */
	public final void start()
	{
		if (!this.resolveFormat())
		{
			return;
		}
		AbstractMidpScreen.setHighlight(true);
		MediaPlayback.getInstance().close();
		if (!this.confirmStart())
		{
			return;
		}
		// The progress screen is created only once the download will really begin.
		this.progressView = AbstractMidpScreen.getInstance().createEntry(this, Application.getString("downloadPage.title"), this.title,
			this.subtitle, false, this.playWhileDownloading);
		int expectedSize = -1;
		int startOffset = -1;
		// On resume the request starts at the stored content length and expects the stored length
		// minus the bytes already on disk; without saved info both stay -1.
		if (this.sourceInfo != null)
		{
			try
			{
				startOffset = this.startOffset;
				expectedSize = this.sourceInfo.getLength() - this.existingLength;
			}
			catch (Exception ex)
			{
				this.onError(-3, ex.toString());
			}
		}
		(this.connection = new HttpConnection2()).open(this.url, new ResourceCallback()
		{
			private final DownloadPlayer owner;
			
			{
				owner = DownloadPlayer.this;
			}
			
			public final void onStreamLoaded(final InputStream inputStream, final int n, final String s)
			{
				if (n != -1 && n <= 500 && DownloadPlayer.inlineText)
				{
					try
					{
						final byte[] fully = CodecUtil.readFully(inputStream, n);
						String s2 = s;
						if (s2 == null)
						{
							s2 = "ISO8859_1";
						}
						this.owner.onError(-2, new String(fully, s2));
					}
					catch (IOException ex)
					{
						this.owner.onError(-3, ex.toString());
					}
				}
				else
				{
					this.owner.onStream(inputStream, n);
				}
			}
			
			public final void onError(final int n, final String s)
			{
				this.owner.onError(n, s);
			}
		}, true, Preferences.getUserAgent(), expectedSize, startOffset);
	}
	
	/**
	 * A saved header means resume, conversion mode stores raw bytes using the server length, and
	 * otherwise the header is parsed for streaming. A later stream for the same job, from a retry,
	 * goes to reconnect.
	 */
	public final void onStream(final InputStream inputStream, final int n) {
		if (this.streamWriter == null) {
			if (this.sourceInfo != null) {
				this.startPreload(inputStream);
			} else if (this.convertMode) {
				this.startPlaybackWithLength(inputStream, n);
			} else {
				this.startStreamingPlayback(inputStream);
			}
		} else {
			this.streamWriter.reconnect(inputStream);
			// Cleared so a new connection break can show the retry prompt again; only after
			// reconnect has cleared the old break's error, which would show the prompt once more.
			this.retryShown = false;
		}
	}
	
	/**
	 * Events are matched by reference against the PlayerListener constant strings; end of media
	 * before release and without an abort triggers the final check of the download.
	 */
	public final void playerUpdate(final Player player, final String s, final Object o)
	{
		if (s == "started")
		{
			this.playerStatus = 400;
		}
		else if (s == "stopped")
		{
			this.playerStatus = 300;
		}
		else if (s == "deviceUnavailable")
		{
			this.savedPlayerStatus = this.playerStatus;
			MediaPlayback.getInstance().pause();
		}
		else if (s == "deviceAvailable")
		{
			if (this.savedPlayerStatus == 400)
			{
				MediaPlayback.getInstance().play();
			}
		}
		else if (s == "endOfMedia" && !this.finished && !this.aborted)
		{
			this.reportError();
		}
	}
	
	/**
	 * Picks one message in priority order: writer error (a), stream error (b), written position
	 * not equal to totalLength (c), file size mismatch (e). verifyWritten, which closes the
	 * writer, runs only when the first three do not apply, and a metadata error is shown only when
	 * none did. The job is released either way.
	 */
	private void reportError()
	{
		String s = null;
		String s2 = null;
		if (this.streamWriter != null && this.streamWriter.writerError != null)
		{
			s = Application.getString("err.download.connectionBroken.title");
			s2 = Application.getString("err.download.connectionBroken.msg") + this.streamWriter.writerError.toString() + " (a)\n";
		}
		else if (this.streamWriter != null && this.streamWriter.streamError != null)
		{
			s = Application.getString("err.download.writeError.title");
			s2 = Application.getString("err.download.writeError.msg") + this.streamWriter.streamError.toString() + " (b)\n";
		}
		else if (this.streamWriter != null && this.totalLength != this.streamWriter.currentPos)
		{
			s = Application.getString("err.download.connectionBroken.title");
			s2 = Application.getString("err.download.connectionBroken.msg") + " (c)";
		}
		else if (!this.verifyWritten())
		{
			s = Application.getString("err.download.writeError.title");
			s2 = Application.getString("err.download.writeError.msg2") + " (e)";
		}
		final String checkMetadataError = this.checkMetadataError();
		if (checkMetadataError != null)
		{
			if (s2 == null)
			{
				s2 = checkMetadataError;
				s = Application.getString("err.download.writeError.title");
			}
		}
		// After a user abort nothing is shown, but release still runs.
		if (s2 != null && !this.aborted)
		{
			AbstractMidpScreen.getInstance().postMessage(s, s2, null, Command2.errorOkCmd, this.callback);
		}
		this.release();
	}
	
	/**
	 * Closes the writer first so the file size is final. An unknown size (-1) passes, and any
	 * other size must equal totalLength; a failure to read it is reported with code 301 and counts
	 * as a mismatch.
	 */
	private boolean verifyWritten()
	{
		this.closeWriter();
		try
		{
			final long size;
			if ((size = Application.getInstance().createSource(this.localPath).getSize()) != -1L && size != this.totalLength)
			{
				return false;
			}
		}
		catch (Exception ex)
		{
			Application.reportException(301, ex);
			return false;
		}
		return true;
	}
	
	/**
	 * True only when the drm.version setting is 4, which is also its default.
	 */
	private static boolean isDrmEnabled()
	{
		final int int1;
		if ((int1 = Application.getInstance().config.getInt("drm.version", 4)) == 4)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Parses the header from the writer's output, maps its MIME type to an extension and throws if
	 * there is none, then attaches a player built from the parsed info with this object as
	 * listener.
	 */
	private void playDownloaded(final InputStream inputStream) throws Exception
	{
		final ContentInfo contentInfo = new ContentInfo();
		final InputStream parseStream = contentInfo.open(inputStream, BaseInputStream.isBuffered());
		final String contentType;
		final String extensionForMime = ContentTypes.getInstance().extensionForMime(contentType = contentInfo.getMimeType());
		if (extensionForMime == null)
		{
			throw new Exception(Application.getString("download.unsupported.format") + " " + contentType);
		}
		int expectedSize;
		// Without a given value, the duration from the header is used; if reading it throws, the
		// rate divided by 4000 is used.
		if ((expectedSize = this.expectedSize) == -1)
		{
			try
			{
				expectedSize = contentInfo.getDuration();
			}
			catch (Exception ex)
			{
				expectedSize = contentInfo.getRate() / 4000;
			}
		}
		MediaPlayback.getInstance().setFallbackDuration(expectedSize);
		// Stops if release has run, checked both before and after closing the current playback, so
		// a released job attaches no player.
		if (this.finished)
		{
			return;
		}
		MediaPlayback.getInstance().close();
		if (this.finished)
		{
			return;
		}
		MediaPlayback.getInstance().close();
		String s;
		// The stored record's path gets a leading // when it has none.
		if (!(s = this.localPath).startsWith("//"))
		{
			s = "//" + s;
		}
		this.setCallback(new StoredRecord(s, contentInfo));
		// One-slot output that createPlayer may fill with bytes; when filled, they go to the
		// progress screen as a DataEvent.
		final Object[] array = {
			null
		};
		final boolean boolean1 = Application.getInstance().config.getBoolean("useDataSourcePlayback", false);
		final Player player = MediaBase.getInstance().createPlayer(new PlayerConfig(contentInfo.properties,
			extensionForMime, contentInfo.getTypeId(), contentInfo.getOffset(), contentInfo.getLength(), BaseInputStream.isBuffered(), boolean1,
			parseStream), array);
		if (array[0] != null)
		{
			this.setItem(new DataEvent(this.localPath, (byte[]) array[0]));
		}
		MediaPlayback.getInstance().attachPlayer(player, extensionForMime, this);
	}
	
	/**
	 * Runs once: finished is set first so repeated calls and late stream callbacks return early.
	 * It closes writer and connection, sleeps 100 ms and yields, closes playback, handles a
	 * leftover temporary file and runs the metadata check.
	 */
	public final void release()
	{
		if (this.finished)
		{
			return;
		}
		this.finished = true;
		this.closeWriter();
		if (this.connection != null)
		{
			this.connection.close();
			this.connection = null;
		}
		try
		{
			Thread.sleep(100L);
			Thread.yield();
		}
		catch (Exception ex2)
		{
		}
		MediaPlayback.getInstance().close();
		// A temporary resume copy that is still writable is passed to isReadOnly; a failure is
		// reported with code 733 and not thrown.
		if (this.tempPath != null && Application.getInstance().createSource(this.tempPath).isWritable())
		{
			try
			{
				Application.getInstance().createSource(this.tempPath).isReadOnly();
			}
			catch (Exception ex)
			{
				Application.reportFailure(733, ex, this.tempPath);
			}
		}
		this.checkMetadataError();
		this.progressView = null;
	}
	
	// progressview functions
	public final void setProgress(final int n, final int n2, final int progressSnapshot, final int n3, final boolean b)
	{
		if (this.progressView != null)
		{
			this.progressView.setProgress(n, n2, progressSnapshot, n3, b);
		}
		// A progress update whose second and third values are equal marks the job complete.
		if (n2 == progressSnapshot)
		{
			this.complete = true;
		}
		// The first writer error since the last reconnect sets the writer's seeking flag and shows
		// the retry prompt.
		if (this.streamWriter != null && this.streamWriter.writerError != null && !this.retryShown)
		{
			this.streamWriter.seeking = true;
			this.retryShown = true;
			AbstractMidpScreen.getInstance().postMessage(Application.getString("err.title.download"), Application.getString("download.retry"),
				DownloadPlayer.retryNo, DownloadPlayer.retryYes, this);
		}
	}
	
	public final void setItem(final DataEvent item)
	{
		if (this.progressView != null)
		{
			this.progressView.setItem(item);
		}
	}
	
	/**
	 * Keeps the record for checkMetadataError as well as forwarding it, so the check works without
	 * a progress screen.
	 */
	public final void setCallback(final StoredRecord metadata)
	{
		this.metadata = metadata;
		if (this.progressView != null)
		{
			this.progressView.setCallback(metadata);
		}
	}
	
	/**
	 * Resume path: with appending on, the network stream is written after the existing bytes and
	 * the writer is marked started; otherwise the old file is moved to a temporary copy and
	 * replayed ahead of the new data.
	 */
	private void startPreload(final InputStream inputStream)
	{
		if (this.finished)
		{
			return;
		}
		try
		{
			InputStream resumeStream;
			if (this.resumeEnabled)
			{
				resumeStream = inputStream;
			}
			else
			{
				// replay the already stored part before the newly downloaded rest
				final InputStream openResumeStream = this.openResumeStream();
				resumeStream = new ConcatenatedInputStream(new InputStream[]
				{
					openResumeStream, inputStream
				}, BaseInputStream.isBuffered());
			}
			// The full size comes from the saved header, not from the server response.
			this.totalLength = this.sourceInfo.getSize();
			this.streamWriter = new DownloadStream(resumeStream, this.localPath, this.totalLength,
				this.sourceInfo.getInt("track.playrate"), this, getPreloadMinSize(), getPreloadMaxSize(), !this.playWhileDownloading);
			this.streamWriter.started = this.resumeEnabled;
			this.streamWriter.download();
			this.playDownloaded(this.streamWriter.getInputStream());
		}
		catch (Throwable t)
		{
			// Failures after an abort stay silent; others are reported with code 309 and shown
			// unless the retry prompt is already up.
			if (this.aborted)
			{
				return;
			}
			Application.reportException(309, t);
			if (!this.retryShown)
			{
				String message = t.toString();
				if (t instanceof DrmException)
				{
					message = Application.getString("err." + ((DrmException) t).code);
					// DRM code 14 adds the text for the media state, or Code followed by the state
					// when no text key exists.
					if (((DrmException) t).code == 14)
					{
						final int state;
						final String string = "srl." + (state = MediaBase.getInstance().getState());
						if (Application.hasKey(string))
						{
							message = message + "\n" + Application.getString(string);
						}
						else
						{
							message = message + "\nCode " + state;
						}
					}
				}
				this.onError(-2, message);
			}
		}
	}
	
	/**
	 * Uses a fixed temporary name in the music root: a writable leftover is first passed to
	 * isReadOnly, then the current file is renamed to that name and opened. tempPath is set before
	 * opening, so release handles the copy even if opening fails.
	 */
	private InputStream openResumeStream() throws Exception
	{
		final String s = "ResumeDownload.tmp";
		final long now = Preferences.getMinimumStorage();
		final HttpHelper displayableDev = Application.getInstance().createDisplay();
		final String path = displayableDev.findMusicRoot(now, 1, null);
		final String tempPath = path + s;
		if (Application.getInstance().createSource(tempPath).isWritable())
		{
			Application.getInstance().createSource(tempPath).isReadOnly();
		}
		Application.getInstance().createSource(this.localPath).setName(s);
		this.tempPath = tempPath;
		return Application.getInstance().createSource(this.tempPath).openInput();
	}
	
	/**
	 * Preload thresholds from config, 80000 and 150000 bytes by default, given to every
	 * DownloadStream.
	 */
	private static int getPreloadMinSize()
	{
		return Application.getInstance().config.getInt("download.preload.minSize", 80000);
	}
	
	private static int getPreloadMaxSize()
	{
		return Application.getInstance().config.getInt("download.preload.maxSize", 150000);
	}
	
	/**
	 * Parsed streaming path: the header size becomes startOffset, and buildContainer returns
	 * through a two-slot array the total length in slot 0 and the prefetch amount in slot 1.
	 */
	private void startStreamingPlayback(final InputStream inputStream)
	{
		if (this.finished)
		{
			return;
		}
		try
		{
			final ContentInfo contentInfo = new ContentInfo();
			final InputStream parseStream = contentInfo.open(inputStream, BaseInputStream.isBuffered());
			this.startOffset = contentInfo.getSize();
			final int[] array = new int[2];
			final InputStream wrapStream = MediaBase.getInstance().buildContainer(parseStream,
				contentInfo.properties, contentInfo.encoding, BaseInputStream.isBuffered(), array, isDrmEnabled(),
				this.url, this.startOffset);
			this.totalLength = array[0];
			this.streamWriter = new DownloadStream(wrapStream, this.localPath, this.totalLength,
				contentInfo.getInt("track.playrate"), this, getPreloadMinSize(), getPreloadMaxSize(), !this.playWhileDownloading);
			final int prefetch = array[1];
			this.streamWriter.prefetch(prefetch);
			this.streamWriter.download();
			this.playbackStarted = true;
			this.playDownloaded(this.streamWriter.getInputStream());
		}
		catch (Throwable t)
		{
			if (this.aborted)
			{
				return;
			}
			Application.reportException(300, t);
			if (!this.retryShown)
			{
				String message = t.toString();
				if (t instanceof DrmException)
				{
					message = Application.getString("err." + ((DrmException) t).code);
				}
				this.onError(-2, message);
			}
		}
	}
	
	/**
	 * Returns an error text from playFromPath, or null. After one null result digestChecked is set
	 * and later calls return null at once, so release's call after reportError's does not repeat
	 * the work.
	 */
	public final String checkMetadataError()
	{
		synchronized (this.metadataLock)
		{
			String playFromPath = null;
			if (!this.digestChecked && Application.getInstance().isSupported(this.localPath) && this.metadata != null)
			{
				if ((playFromPath = PlaylistScreen2.playFromPath(this.localPath, this.metadata)) == null)
				{
					this.digestChecked = true;
				}
			}
			return playFromPath;
		}
	}
	
	/**
	 * Conversion path: the server length, or fallbackSize when it is -1, is the total; the writer
	 * uses a fixed rate and prefetch of 4000, and its output goes to playStream.
	 */
	private void startPlaybackWithLength(final InputStream inputStream, final int n)
	{
		if (this.finished)
		{
			return;
		}
		try
		{
			this.totalLength = n;
			if (this.fallbackSize != -1 && this.totalLength == -1)
			{
				this.totalLength = this.fallbackSize;
			}
			this.streamWriter = new DownloadStream(inputStream, this.localPath, this.totalLength, 4000, this, getPreloadMinSize(),
				getPreloadMaxSize(), !this.playWhileDownloading);
			this.streamWriter.prefetch(4000);
			this.streamWriter.download();
			this.playbackStarted = true;
			this.playStream(this.streamWriter.getInputStream());
		}
		catch (Throwable t)
		{
			if (this.aborted)
			{
				return;
			}
			Application.reportException(300, t);
			if (!this.retryShown)
			{
				String message = t.toString();
				if (t instanceof DrmException)
				{
					message = Application.getString("err." + ((DrmException) t).code);
				}
				this.onError(-2, message);
			}
		}
	}
	
	/**
	 * Plays raw bytes through Manager with the resolved MIME type; the stored record carries no
	 * parsed header.
	 */
	private void playStream(final InputStream inputStream) throws Exception
	{
		if (this.finished)
		{
			return;
		}
		MediaPlayback.getInstance().close();
		if (this.finished)
		{
			return;
		}
		String s;
		if (!(s = this.localPath).startsWith("//"))
		{
			s = "//" + s;
		}
		this.setCallback(new StoredRecord(s));
		int expectedSize;
		// Without a given value, the duration hint is totalLength/4000, e.g. 4000000 bytes give
		// 1000.
		if ((expectedSize = this.expectedSize) == -1)
		{
			expectedSize = this.totalLength / 4000;
		}
		MediaPlayback.getInstance().setFallbackDuration(expectedSize);
		MediaPlayback.getInstance()
			.attachPlayer(Manager.createPlayer(inputStream, this.convertedFormat), this.convertedFormat, this);
	}
}
