/**
 * Unchecked exception whose message is "Crypto Error " followed by the given integer code.
 */
public final class CryptoException extends RuntimeException
{

    public CryptoException(int i)
    {
        super((new StringBuffer()).append("Crypto Error ").append(i).toString());
    }
}
