/*
 * Turns a StoredRecord into display text of labelled lines. Each line is the bold tag and label, a
 * line break, then the value. format resets the shared buffer and track, then appends title and
 * artist, album data, file data and DRM data in that order, so it must run before any append
 * method. appendDrmInfo can open the track's source and read license data; any failure there
 * becomes a status line instead of an exception.
 */
import java.io.InputStream;

/**
 * Formatiert die Titelinformationen für die Anzeige.
 */
public final class TrackInfoFormatter 
{

	/**
	 * Every label is marked bold and followed by a break, so the value always sits on its own line
	 * below.
	 */
	private static String boldTag = "<B>";
	private static String lineSeparator = "\n";
	private static boolean formatSizes = true;

	private StringBuffer output;
	private StoredRecord track;

	/**
	 * Formatiert die angegebenen Titelinformationen für die Anzeige.
	 * 
	 * @param track Anzuzeigender Track
	 * @return Anzeigetext
	 */
	public final String format(final StoredRecord track)
	{
		// A new buffer per call keeps one track's text out of the next call's result.
		this.output = new StringBuffer();
		this.track = track; 
		
		appendTitleInfo();
		appendAlbumInfo();
		appendFileInfo();
		appendDrmInfo();
		
		return this.output.toString();
	}

	/**
	 * Ergänzt die Titelinformationen um Angaben über den Dateityp
	 * des Titels.
	 */
	private void appendFileInfo() 
	{
		int duration = track.duration;
		if (duration > 0)
		{
			// Only positive durations are shown, so zero or an unset length adds no line.
			this.appendLine(Application.getString("ti.len"), AbstractMidpScreen.formatTime(duration));
		}

		String path = track.source;
		// "//music/a/b.mp3" becomes "music/a/b.mp3", giving the file name "b.mp3" and the location
		// "music/a/". A path with no slash yields only the file name line.
		if (path.startsWith("//"))
		{
			// führendes "//" bei der Anzeige weglassen
			path = path.substring(2);
		}

		final int pos = path.lastIndexOf('/');
		final String filename = pos != -1?path.substring(pos + 1):path;

		this.appendLine(Application.getString("ti.fn"), filename);

		final String filepath = pos != -1?path.substring(0, pos + 1):null;

		if (filepath != null)
		{
			this.appendLine(Application.getString("ti.fl"), filepath);
		}

		// A negative value from getRemoteStatus suppresses the size line; zero is still shown.
		final long fileSize = track.getRemoteStatus();
		if (fileSize >= 0)
		{
			this.appendLine(Application.getString("ti.fs"), CodecUtil.formatSize(fileSize, formatSizes));
		}

		this.appendLine(Application.getString("ti.ft"),track.mimeType);
	}

	/**
	 * Ergänzt die Titelinformationen um Albuminformationen.
	 */
	private void appendAlbumInfo()
	{
		final String album = track.album;
		if (album != null && album.length() > 0)
		{
			// Present album title
			this.appendLine(Application.getString("ti.alb"), album);

			// Show album artist on compilation albums
			final int artistCount = track.getAlbumTotal();
			// The album-number line appears when the total is above 1 or exactly -1; a total of 0
			// or 1 hides it. The track number follows the same rule.
			if (artistCount > 1 || artistCount == -1)
			{
				final String an = track.albumNumber;
				if (an != null && an.length() > 0)
				{
					this.appendLine(Application.getString("ti.anm"), an);
				}
			}

			// Present track name, if available and we have
			// a multi track album
			final int count = track.getTrackTotal();
			if (count > 1 || count == -1)
			{
				final String tn = track.trackNumber;
				if (tn != null && tn.length() > 0)
				{
					this.appendLine(Application.getString("ti.tnm"), tn);
				}
			}
		}

		// Aufnahme-/Veröffentlichungsdatum
		if (track.date != -1)
		{
			// A date of -1 means none was set, so the date line is skipped.
			final String aufnahmeDaten = track.getFormattedDate();
			this.appendLine(Application.getString("ti.dat"), aufnahmeDaten);
		}

		// Genres
		final Genre[] genres = track.getGenreEntries();
		// Genres are joined by ", ", so Rock and Pop give "Rock, Pop". An empty array still adds
		// the line with an empty value.
		if (genres != null)
		{
			final StringBuffer sb = new StringBuffer();
			for (int i = 0;  i < genres.length; i++)
			{
				sb.append(genres[i].toString());
				if (i < genres.length - 1)
				{
					sb.append(", ");
				}
			}
			this.appendLine(Application.getString("ti.gen"), sb.toString());
		}
	}

	/**
	 * Ergänzt die Titelinformationen um den Titel und den
	 * Interpreten.
	 */
	private void appendTitleInfo()
	{
		// Titel (ggf. zuerst)
		if (Application.getInstance().config.getBoolean("showTitleFirst", false))
		{
			this.appendLine(Application.getString("ti.tit"), track.title);
			final String artist = track.artist;
			// The title line is always written, while an empty artist is left out. The config flag
			// only swaps which of the two comes first.
			if (artist.length() > 0)
			{
				this.appendLine(Application.getString("ti.art"), artist);
			}
		}
		else
		{
			// Interpret (ggf. zuerst)
			final String artist = track.artist;
			if (artist.length() > 0)
			{
				this.appendLine(Application.getString("ti.art"), artist);
			}
			this.appendLine(Application.getString("ti.tit"), track.title);
		}
	}

	/**
	 * Ergänzt die Titelinformationen um eine Zeile.
	 * @param label Überschrift der Zeile.
	 * @param value Inhalt der Zeile.
	 */
	private void appendLine(final String label, final String value)
	{
		this.output.append(boldTag).append(label).append(lineSeparator).append(value).append('\n');
	}

	/**
	* Appends detailled informations about DRM-protected media to the track informations presented.
	*/
	private void appendDrmInfo()
	{
		// Details are read only when the track has a license and the config flag is set. Otherwise
		// the plain yes or no line at the end is the only DRM line.
		if (track.hasLicense())
		{
			if (Application.getInstance().config.getBoolean("detailledDrmTrackInfo", false))
			{
				this.appendLine(Application.getString("ti.drm"), Application.getString("ti.drmYes"));
				try
				{
					InputStream is = Application.getInstance().createSource(track.source).openInput();

					Object[] status = MediaBase.getInstance().readObjects(is);

					// A missing status array or status code goes to the same catch path as read or
					// cast failures, so the line still ends with a status entry.
					if (status == null || status[0] == null)
					{
						throw new Exception("9355a");
					}

					final String usageRule = (String)status[4];

					// The usage rule selects its own label key, and an unknown rule gets the
					// generic label.
					if (Application.hasKey("lt." + usageRule))
					{
						this.appendLine(Application.getString("lt.type"), Application.getString("lt." + usageRule));
					}
					else
					{
						this.appendLine(Application.getString("lt.type"), Application.getString("lt.unknown"));
					}

					final int statusCode = (int)((Long)status[0]).longValue();

					// Status 0 means valid. The subscription and time-limited rules then show
					// status[6] as an end date, and the counter-limited rule fills the count text
					// with status[6] and status[5].
					if (statusCode == 0)
					{
						this.appendLine(Application.getString("lt.status"), Application.getString("lt.isValid"));

						if (usageRule.equals("subscriptionPlayback") || usageRule.equals("timeLimitedPlayback"))
						{
							this.appendLine(Application.getString("srl.set.end"), CodecUtil.formatDateTime(((Long)status[6]).longValue(), null, true, true));
						}
						else if (usageRule.equals("counterLimitedPlayback"))
						{							
							this.appendLine(Application.getString("lt.remainingPlays"), 
											Application.getFormattedString(
											"lt.remainingPlays.cnt", 
											new String[] {
												"" + ((Long)status[6]).longValue(),
												"" + ((Long)status[5]).longValue()								
											}));
						}
					}
					else
					{
						// For nonzero codes, a matching "srl." message is used when present;
						// otherwise the code number is put into the generic invalid text.
						if (Application.hasKey("srl." + statusCode))
						{
							this.appendLine(Application.getString("lt.status"), Application.getString("srl." + statusCode));
						}
						else
						{
							this.appendLine(Application.getString("lt.status"), 
								Application.getFormattedString("lt.isInvalid", 
								new String[] { "" + statusCode }));
						}

						if (status[1] != null)
						{
							System.err.println("Track Status Exception " + status[1]);
						}
					}
				}
				catch (Exception e)
				{
					Application.reportException(9355, e);

					// A failed read still leaves a status line, built with the fixed code shown
					// here.
					this.appendLine(Application.getString("lt.status"),Application.getFormattedString("lt.isInvalid", new String[] {"408"}));
				}

				// Returning here skips the plain line, which would repeat the DRM entry already
				// written above.
				return;
			}
		}

		this.appendLine(Application.getString("ti.drm"), 
		Application.getString(track.hasLicense() ? "ti.drmYes" : "ti.drmNo"));
	}
}
