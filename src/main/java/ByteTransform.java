/**
 * Interface: configure with a flag and key parameters, check readiness, transform byte ranges
 * between arrays.
 */
public interface ByteTransform {
  public void respond(boolean flag, KeyParameters params);

  public int isReady();

  public int transform(byte[] input, int inOffset, byte[] output, int outOffset);
}
