/**
 * An asymmetric key; fixed is true for a private key.
 */
public class CipherParams implements KeyParameters {
    public boolean fixed;

    public CipherParams(boolean fixed) {
        this.fixed = fixed;
    }
}
