/*
 * Shows a license notice and blocks until the user accepts or declines it. The notice is shown
 * only when a language-specific notice resource exists and the configured agreement version
 * differs from the last accepted one; otherwise the result is acceptance. onCommand, called on
 * another thread, records the choice under a shared lock, saves the version on acceptance and
 * wakes the waiting loadNotice. refreshText swaps the notice for the full agreement text.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class EulaScreen extends LabeledScreen implements CommandListener2
{
	/**
	 * Null until an answer exists; hasAnswer and waitForAnswer rely on that.
	 */
	private Boolean accepted;
	/**
	 * Zero-length array used only as a monitor for wait and notify.
	 */
	private final Object[] lock = new Object[0];

	private final String acceptedVersion;
	private final String currentVersion;

	private ActionItem noticeView;

	private final Object acceptKey;
	private final Object declineKey;

	public EulaScreen()
	{
		super("", null, null, (TextStyle)SkinRegistry.getInstance().getSkin("page.message"));

		acceptKey = new Command2("eula.accept", 8);
		declineKey = new Command2("eula.decline", 2);

		Application app = Application.getInstance();

		// Null when nothing was ever accepted, so any non-null current version then differs from
		// it.
		acceptedVersion = (String)app.config.settings.get("accepted.eula.version");
		currentVersion = app.config.getString("eula.version");
	}

	public final boolean loadNotice()
	{
		InputStream input;
		if((input = getClass().getResourceAsStream("eula_notice_" + Application.getInstance().getLanguage() + ".txt")) != null
		&& currentVersion != null && !currentVersion.equals(acceptedVersion))
		{
			addCommand(declineKey, false);
			addCommand(acceptKey, false);
			setListener(this);

			String text;
			// If the notice cannot be read, the agreement counts as accepted and no screen is
			// shown.
			if((text = readText(input)) != null)
			{
				noticeView = new ActionItem(skin, text, -3);
				noticeView.expanded = true;

				setTitle(Application.getString("eula.title"));

				final RecordEntry skin = (RecordEntry) SkinRegistry.getInstance().getSkin("SDAtitle");

				final Image bg = ImageCache.loadImage(skin.name);
				final Image bgExt = ImageCache.loadImage(skin.description);
				setBackground( bg, bgExt, skin.width, skin.height);

				addItem(noticeView);

				AbstractMidpScreen.getInstance().showDisplayable(this);
				// Blocks the calling thread, so loadNotice must not be called on the thread that
				// delivers onCommand, or it never returns.
				waitForAnswer();
			}
			else accepted = Version.toBoolean(true);
		}
		else accepted = Version.toBoolean(true);

		return accepted;
	}

	private static String readText(InputStream input)
	{
		try
		{
			byte[] data = CodecUtil.readFully(input, -1);

			// Removes every carriage return in place by shifting later bytes left by the number
			// removed so far; for example, a CR LF b (4 bytes) becomes a LF b with length 3.
			int gaps = 0;
			for( int i = 0; i < data.length; ++i )
				if( data[i] == '\r' )
					gaps++;
				else data[i - gaps] = data[i];

			return new String(data, 0, data.length - gaps, "ISO8859_1");
		}
		catch( IOException ex ) { return null; }
		finally
		{
			// Runs after success and failure alike; a close error is reported, not thrown.
			try{ input.close(); }
			catch( IOException ie ) { Application.reportException(107155, ie); }
		}
	}

	private void waitForAnswer()
	{
		// Rechecks after each wake, because wait can return early and interrupts are ignored.
		while(!hasAnswer())
		{
			try
			{
				synchronized(lock)
				{ lock.wait(); }
			}
			catch( InterruptedException ex ) {}
		}
	}

	private boolean hasAnswer()
	{
		synchronized(lock)
		{ return accepted != null; }
	}

	public final void refreshText()
	{
		loadEulaText();
	}

	/**
	 * Requires noticeView, so it must only run after loadNotice has built the notice view.
	 */
	private void loadEulaText()
	{
		InputStream input = getClass().getResourceAsStream("eula_" + Application.getInstance().getLanguage() + ".txt");

		String text = readText(input);

		noticeView.setText(text);
		noticeView.expanded = false;

		relayout();

		repaint();
	}

	public final void onCommand( Object cmd )
	{
		synchronized(lock)
		{
			// Any command other than acceptKey counts as declining.
			accepted = Version.toBoolean(cmd.equals(acceptKey));

			if(accepted)
			{
				try
				{
					Application.getInstance().config.settings.put("accepted.eula.version", currentVersion);
					Application.getInstance().config.save();
				}
				catch( Exception ex ) { Application.reportException(107154, ex); }
			}

			synchronized(lock)
			{ lock.notifyAll(); }
		}
	}
}
