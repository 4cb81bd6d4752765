import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Handles the stored license, its VM and license checking.
 */
public final class LicenseManager {

  /**
   * Zero means success and every other value is an error code. Most steps below do nothing once
   * status is nonzero, so the first error recorded is kept.
   */
  private static int OK_STATUS = 0;
  private int status = OK_STATUS;

  private CodecStream licenseCipher;
  private Hashtable properties;
  private byte[] payload;
  private ScriptInterpreter vmEngine;

  private int payloadOffset;
  private long licenseVersion;
  private boolean listenerRegistered;

  private boolean enabled;

  /**
   * Removes the stored license file if it exists. A failure sets 570 only when no earlier error is
   * recorded, so an earlier cause is not overwritten.
   */
  private void deleteStoredLicense() {
    try {
      if (RecordStoreUtil.hasRecords("SubscriptionRentalLicense.lic"))
        RecordStoreUtil.deleteStore("SubscriptionRentalLicense.lic");
      return;
    } catch (VmException e) {
      if (status == OK_STATUS)
        status = 570;
      MediaBase.getInstance();
      Diagnostics.logException(738234, e);
    }
  }

  /**
   * Reads and decrypts the license container and stores the VM payload.
   */
  private int parseContainer(InputStream in, ContentInfo cs) {
    // After an earlier error this does nothing and returns that same code.
    if (status != OK_STATUS)
      return status;

    licenseVersion = 0;
    byte[] dec;
    try {
      // The expected size comes from the container header. The loop reads until that many bytes
      // have arrived or the stream ends, and a short stream gives 463.
      int l = cs.getInt("container.length.java"), offset = 0, read;
      dec = new byte[l];
      for (; offset < l && (read = in.read(dec, offset,
          Math.min(dec.length, l - offset))) >= 0; offset += read){}
      if (offset != l)
        return 463;
    } catch (Exception e) {
      return 463;
    }

    DrmContainer h;
    if ((h = (DrmContainer) ((DrmContainer) MediaBase.getInstance())
        .findHandler(properties)) == null)
      return 672;

    CodecStream cp;
    try {
      String id;
      id = h.getStatusText();
      byte[] enc = null;
      // Key ids are numbered from 1 and the search stops at the first missing number, so a gap
      // hides later keys. At most 99 ids are tried.
      for (int idId = 1; idId < 100; ++idId) {
        String i = "cipher.publicKey." + idId;
        String ids = (String) properties.get(i);
        if (ids == null) {
          break;
        } else if (ids.equals(id)) {
          enc = HexCodec.decodeHex((String) properties
              .get("cipher.secretKey.vm." + idId));
          break;
        }
      }
      // No matching key id, or any failure decoding or decrypting the key, gives 473.
      if (enc == null)
        return 473;

      cp = new CodecStream(h.decrypt(enc), true);
    } catch (Exception e) {
      return 473;
    }

    // decrypt stream
    dec = cp.process(dec);

    // Decrypted data must start with "SDC", otherwise 478. Bytes 3-4 give the license version,
    // bytes 5-6 the unsigned payload offset, and the payload is everything from byte 7 on.
    // Example: bytes 3-4 of 1 and 6 give version 262 (0x106).
    if ((dec[0] == 'S' && dec[1] == 'D' && dec[2] == 'C') == false) {
      return 478;
    } else {
      licenseVersion = dec[3] * 256 + dec[4];
      payloadOffset = (dec[5] & 0xFF) << 8 | (dec[6] & 0xFF);
      payload = new byte[dec.length - 7];
      System.arraycopy(dec, 7, payload, 0, payload.length);
    }

    return OK_STATUS;
  }

  /**
   * The contents of the license are parsed and the licensing information is
   * stored.
   * 
   * @param props
   *            the content information of the license file
   * @param data
   *            the data contained in the license file
   */
  public final void activate(Hashtable props, byte[] data) {
    // Clears the cached state so the checks below read the license back from the file written
    // here. parseContainer resets the version.
    status = OK_STATUS;
    licenseCipher = null;
    properties = null;
    payload = null;
    payloadOffset = 0;
    vmEngine = null;
    String props2;
    // The declared container length must equal the data length. A missing property gives 280 and a
    // mismatch gives 281.
    if ((props2 = (String) props.get("container.length.java")) == null) {
      status = 280;
    } else if (Integer.parseInt(props2) != data.length) {
      status = 281;
    } else {
      String s = DrmContainer.serializeProperties(props);

      // delete any current stored license
      deleteStoredLicense();
      if (status != OK_STATUS)
        return;

      //
      // write the new license properties and license
      //
      try {
        // File layout: the serialized properties, a zero byte, then the raw container, with the
        // text encoded as ISO-8859-1.
        byte[] sb = new StringBuffer().append(s).append('\0')
            .toString().getBytes("ISO8859_1");
        byte[] buf = new byte[sb.length + data.length];
        System.arraycopy(sb, 0, buf, 0, sb.length);
        System.arraycopy(data, 0, buf, sb.length, data.length);
        RecordStoreUtil.saveRecord("SubscriptionRentalLicense.lic", buf);
      } catch (Exception e) {
        if (status == OK_STATUS)
          status = 578;
        MediaBase.getInstance();
        Diagnostics.log(738233, " SubscriptionRentalLicense.lic");
      }

      // check to see whether the initialization was successful
      if (status != OK_STATUS)
        return;

      // validate the newly-stored license
      loadStoredProperties();
      // Any failure loading the file or starting the VM deletes the newly written license, so an
      // unusable file is not left stored.
      initVm();
      if (status != OK_STATUS) {
        deleteStoredLicense();
        return;
      }

      // now call VM
      if (licenseVersion >= 0x106) // at least 1.6 license
      {
        runCommand(ScriptInterpreter.RESULT_ERROR);
        if (status != OK_STATUS) {
          deleteStoredLicense();
          return;
        }
        validate();
      } else {
        validate();
        if (status == 152) {
          status = OK_STATUS;
          runCommand(ScriptInterpreter.TYPE_DISPLAY);
          if (status == OK_STATUS)
            validate();
        }
      }
    }
  }

  public LicenseManager() {
    status = OK_STATUS;
    licenseCipher = null;
    properties = null;
    payload = null;
    vmEngine = null;
    payloadOffset = 0;
    licenseVersion = 0;
    listenerRegistered = false;
    enabled = true;
    Diagnostics.register(this);
  }

  /**
   * Runs only with a VM, a payload and no pending error. A VmException's code becomes the status.
   */
  private void runCommand(int command) {
    if (vmEngine != null && payload != null && status == OK_STATUS) {
      try {
        status = OK_STATUS;
        vmEngine.execute(payload, payloadOffset, command);
      } catch (VmException e) {
        System.out.println("executeVM: " + e + " when processing command "
            + command);
        status = e.code;
      }
    }
  }

  /**
   * Loads the stored properties, if we can find them.
   */
  private void loadStoredProperties() {
    // Loads only once, and later calls reuse the cached properties. A missing file gives 360 and
    // any read failure gives 463.
    if (properties == null && status == OK_STATUS) {
      try {
        if (RecordStoreUtil.hasRecords("SubscriptionRentalLicense.lic")) {
          ContentInfo cs = new ContentInfo();
          InputStream in = cs.open(
                    new ByteArrayInputStream(RecordStoreUtil.loadRecord("SubscriptionRentalLicense.lic")), false);
          
          properties = cs.properties;
          status = parseContainer(in, cs);
        } else
          status = 360;
      } catch (Exception e) {
        status = 463;
      }
    }
  }

  /**
   * Initialise the VM, if not already initialised.
   */
  private void initVm() {
    if (vmEngine == null && status == OK_STATUS)
      vmEngine = new ScriptInterpreter(properties);
  }

  /**
   * Checks the current status of the licensing.
   * 
   * @return the status of the licensing; 0 if everything is okay, otherwise
   *         an error code.
   */
  public final int validate() {
    // The first successful pass runs kindZero and keeps the VM output as the license cipher. Later
    // passes run kindOne, then kindTwo if kindOne succeeded.
    if (status != OK_STATUS)
      return status;

    loadStoredProperties();

    initVm();
    if (status != OK_STATUS) {
      deleteStoredLicense();
      return status;
    }

    boolean cont = false;
    if (licenseCipher == null) {
      runCommand(ScriptInterpreter.TYPE_NONE);

      if (status == OK_STATUS) {
        licenseCipher = new CodecStream(vmEngine.output, true);
        cont = true;
      }
    }

    // Errors up to creating the cipher delete the stored license. Errors from kindOne or kindTwo
    // only return the code.
    if (status != OK_STATUS) {
      deleteStoredLicense();
      return status;
    }

    if (!cont) {
      runCommand(ScriptInterpreter.TYPE_PLAY);
      if (status == OK_STATUS) {
        runCommand(ScriptInterpreter.TYPE_DISPLAY);
      }
    }

    return status;
  }

  /**
   * Get licensing info
   * 
   * @return licensing info
   */
  public final long[] getLicenseInfo() {
    // Slot 0 holds the status. Slots 1-3 hold start date, end date and grace period, filled only
    // when the status is 0. Slot 4 holds the version, even on error.
    long result[] = new long[5];
    result[0] = validate();
    if (result[0] == OK_STATUS) {
      result[1] = Long.parseLong((String) properties
          .get("license.startdate.plain"));
      result[2] = Long.parseLong((String) properties.get("license.enddate.plain"));
      result[3] = Long.parseLong((String) properties.get("license.graceperiod"));
    }
    result[4] = licenseVersion;
    return result;
  }

  /**
   * Returns licensing properties if possible.
   */
  public final Hashtable getProperties() {
    // Falls back to reading the headers straight from the file, without decrypting and without
    // touching status. Returns null if the file is absent or unreadable.
    if (properties != null)
      return properties;
    try {
      if (RecordStoreUtil.hasRecords("SubscriptionRentalLicense.lic")) {
        ContentInfo cs = new ContentInfo();
        cs.open(new ByteArrayInputStream(RecordStoreUtil.loadRecord("SubscriptionRentalLicense.lic")), false);
        return cs.properties;
      }
    } catch (Exception e) {}
    return null;
  }
  
  /**
   * Removes the currently stored license
   */
  public final int removeLicense() {
    // Always returns 0. The outcome shows in status, which becomes 360 unless an earlier error is
    // recorded. Cached properties and the VM are kept.
    licenseCipher = null;
    try {
      if (RecordStoreUtil.hasRecords("SubscriptionRentalLicense.lic"))
        RecordStoreUtil.deleteStore("SubscriptionRentalLicense.lic");
      
      if(status == OK_STATUS)
        status = 360;
    } catch (Exception e) {
      if (status == OK_STATUS)
        status = 570;
      MediaBase.getInstance();
      Diagnostics.logException(738235, e);
    }
    return 0;
  }

  /**
   * Get a stream cipher with keys based on the supplied object
   */
  public final CodecStream getCipher(Hashtable triggerBy) {
    // The playback listener is registered at most once per instance.
    if (enabled && !listenerRegistered) {
      listenerRegistered = true;
      PlaybackMonitor.addListener(this);
    }
    vmEngine.variables = triggerBy;
    if (enabled)
      runCommand(ScriptInterpreter.TYPE_COPY);
    // Stays null until a validate pass has created the cipher.
    return licenseCipher;
  }

  /**
   * Reads the tracking data.
   * @return the tracking data obtained by running the VM, or null if the VM
   * reported an error.
   */
  public final byte[] readTrackingData() {
    if (!enabled)
      throw new IllegalArgumentException("76332");
    runCommand(ScriptInterpreter.TYPE_BURN);
    if (status != 0)
      return null;
    // The first 7 bytes are skipped only for the printed copy. The full slot content is returned
    // unchanged, and decoding failures are only printed.
    byte[] result = (byte[]) vmEngine.getSlot(ScriptInterpreter.STATE_NONE);
    try {
      byte[] buf = new byte[result.length - 7];
      System.arraycopy(result, 7, buf, 0, buf.length);
      
      ScriptInterpreter.rotateBytesLeft(buf, buf.length, 67);
      String x = new String(buf);
      if (!x.startsWith("<tracking")) {
        ScriptInterpreter.rotateBytesLeft(buf, buf.length, 69);
        System.out.println("Metering converted from 1.5 to 1.6");
      }
      System.out.println(new String(buf));
    } catch (Exception e) {
      System.err.println("9845 " + e);
    }
    return result;
  }

  /**
   * Allows a manual refresh of VM.
   */
  public final void requestRefresh() {
    runCommand(ScriptInterpreter.RESULT_OK);
  }

  /**
   * Will record how much of the track was actually played.
   * 
   * @param cur
   *            how much of the track was actually played
   */
  public final void recordUsage(int cur) {
    // The played amount goes to slot modeOne as a Long before kindFive runs.
    vmEngine.setSlot(ScriptInterpreter.STATE_ACTIVE, new Long(cur));
    runCommand(ScriptInterpreter.TYPE_EXPORT);
  }

  /**
   * Reports that an output stream has been started.
   */
  public final void reportStart() {
    runCommand(ScriptInterpreter.TYPE_MOVE);
  }
}
