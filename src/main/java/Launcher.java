/**
 * Non-instantiable holder whose launch() only constructs a LicenseManager.
 */
public final class Launcher {
    private Launcher() {
    }

    public static void launch() {
        new LicenseManager();
    }
}
