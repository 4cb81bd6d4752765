import java.io.InputStream;
import java.util.Hashtable;

/**
 * Holds the loaded license configuration and builds error data from it.
 */
public final class LicenseManager2 {
   private static LicenseManager2 instance;
   public Long endDate;
   public int playCount;
   /**
    * Currently loaded configuration data.
    */
   public    PlayerConfig configData;
   private ContentInfo temporary;

   public static LicenseManager2 instance() {
      return instance;
   }

   /**
    * Each construction replaces the shared instance, so instance() returns the last one created.
    */
   public LicenseManager2() {
      instance = this;
   }

   /**
    * Reads the configuration from the stream.
    * @param playerConfig starts from begin of stream
    * @throws Exception .
    */
   public final void load(final InputStream playerConfig) throws Exception {
      // temporary is replaced before reading, so a failed read leaves a partly filled ContentInfo
      // and configData from the previous load.
      temporary = new ContentInfo();
      final InputStream content = temporary.open(playerConfig, true);

      configData = new PlayerConfig(temporary.properties, "dummyMime", temporary.getTypeId(), temporary.getOffset(), temporary.getLength(), false, false, content);
   }

   /**
    * Builds error data: code, cause, counter, license url, license type and type specific values.
    */
   public final Object[] buildErrorData(final Throwable einen) {
      // Slots: 0 code, 1 cause, 2 counter, 3 license url, 4 type, 5 to 7 type-specific values;
      // unused slots stay null.
      Object[] leer = new Object[8];
      // nothing loaded
      if (temporary == null) {
         // 405 means nothing loaded; 406 means reading the metadata failed; 407 means an exception
         // gave no more specific code.
         leer[0] = new Long(405);
         // cause
         leer[1] = einen;
      } else {
         try {
            final Hashtable h;
            final String type;
            type = (String) (h = temporary.properties).get("license.type");

            // errcode
            leer[0] = new Long(0);
            // cause
            leer[1] = einen;
            leer[2] = new Long(playCount);
            // recovery link
            leer[3] = h.get("shop.getLicense.url");
            // type (for info up)
            leer[4] = type;

            // A missing license.type throws NullPointerException here and ends in code 406.
            if (type.equals("subscriptionPlayback")) {
               final long[] stats = MediaBase.getInstance().getStats();
               leer[2] = new Long(stats[4]);
               leer[5] = new Long(stats[1]);
               leer[6] = new Long(stats[2]);
               leer[7] = new Long(stats[3]);
            } else if (type.equals("counterLimitedPlayback")) {
               leer[5] = new Long(Long.parseLong((String) h.get("license.playCount")));
               leer[6] = endDate;
            } else if (type.equals("timeLimitedPlayback")) {
               leer[5] = new Long(Long.parseLong((String) h.get("license.startdate.plain")));
               leer[6] = new Long(Long.parseLong((String) h.get("license.enddate.plain")));
               leer[7] = new Long(Long.parseLong((String) h.get("license.graceperiod")));
            } else if (type.equals("unlimitedPlayback")) {
            } else {
                  System.out.println("Unknown license type: " + type);
            }

            if (einen != null) {
               // derive the error code from the exception
               if (einen instanceof DrmException) {
                  final DrmException dEinen = (DrmException) einen;

                  // A VmException cause gives its own code; DRM codes 14, 13 and 10 map to the
                  // media state or 672, and other DRM codes fall through to 407.
                  if (dEinen.myException instanceof VmException) {
                     leer[0] = new Long(((VmException) dEinen.myException).code);
                  } else if (dEinen.code == 14) {
                     leer[0] = new Long(MediaBase.getInstance().getState());
                  } else if (dEinen.code == 13 || dEinen.code == 10) {
                     leer[0] = new Long(672);
                  }
               }

               // no specific code found
               if (((Long) leer[0]).longValue() == 0) leer[0] = new Long(407);
            }
         } catch (Throwable er) {
            System.err.println("error when handling metadata");

            leer[0] = new Long(406);
            leer[1] = einen;
         }
      }

      return leer;
   }

   /**
    * End date, or Integer.MIN_VALUE if not set
    * @return .
    */
   public final long remainingTime() {
      // A missing end date gives Integer.MIN_VALUE, widened to long.
      return endDate == null ? Integer.MIN_VALUE : endDate.longValue();
   }
}
