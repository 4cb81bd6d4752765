/**
 * Applies raw RSA to one block: the input bytes become a number that is raised to the key exponent
 * modulo the modulus, or recombined through the Chinese remainder theorem when a CRT key is set.
 * setListener must be called first, since the size methods and process all read the key.
 */
public final class RsaNoPaddingCipher implements StreamFilter {
    private RsaKey     key;
    private boolean usePrivate;

    public final void setListener(final boolean forEncryption, final KeyParameters key) {
       this.key = (RsaKey) key;
       usePrivate = forEncryption;
    }

    public final int getInputSize() {
       final int bitSize = key.modulus.bitLength();
       // For a 1024-bit modulus, (1024 + 7) / 8 = 128, so encryption takes 127 bytes and emits
       // 128; decryption is the reverse.
       if (usePrivate) return (bitSize + 7) / 8 - 1;
       return (bitSize + 7) / 8;
    }

    public final int getOutputSize() {
       final int bitSize = key.modulus.bitLength();
       if (usePrivate) return (bitSize + 7) / 8;
       return (bitSize + 7) / 8 - 1;
    }

    public final byte[] process(byte[] in, int inOff, int inLen) {
       // A block one byte over the input size passes only if its top bit is clear.
       if (inLen > getInputSize() + 1) throw new CryptoException(100);
       if (inLen == getInputSize() + 1 && (in[inOff] & 0x80) != 0) throw new CryptoException(101);

       byte[] data;
       if (inOff == 0 && inLen == in.length) {
          data = in;
       } else {
          data = new byte[inLen];
          System.arraycopy(in, inOff, data, 0, data.length);
       }
       final FieldElement mod = new FieldElement(1, data);
       byte[] res;
       if (key instanceof RsaCrtKey) {
          // Chinese remainder theorem
          final RsaCrtKey crtKey = (RsaCrtKey) key;
          final FieldElement p = crtKey.p, q = crtKey.q, dP = crtKey.dP, dQ = crtKey.dQ, qInv = crtKey.qInv;
          FieldElement mP, mQ, h, m;
          mP = (mod.remainder(p)).modPow(dP, p);
          mQ = (mod.remainder(q)).modPow(dQ, q);
          h = mP.subtract(mQ);
          h = h.multiply(qInv);
          // Computes m = ((mP - mQ) * qInv mod p) * q + mQ, the same value as the full modPow.
          m = h.mod(p).multiply(q);
          m = m.add(mQ);
          res = m.toBytes();
       } else {
          res = mod.modPow(key.exponent, key.modulus).toBytes();
       }

       // adjust sign stuffs
       if (usePrivate) {
          // With a 128-byte output, a 129-byte result with a leading zero loses that byte, and a
          // 126-byte result gets two zero bytes in front.
          if (res[0] == 0 && res.length > getOutputSize()) {
             final byte[] tmp = new byte[res.length - 1];
             System.arraycopy(res, 1, tmp, 0, tmp.length);
             return tmp;
          } else if (res.length < getOutputSize()) {
             final byte[] tmp = new byte[getOutputSize()];
             System.arraycopy(res, 0, tmp, tmp.length - res.length, res.length);
             return tmp;
          }
       } else {
          // Decryption only drops a leading zero byte and never pads.
          if (res[0] == 0) {
             final byte[] tmp = new byte[res.length - 1];
             System.arraycopy(res, 1, tmp, 0, tmp.length);
             return tmp;
          }
       }

       return res;
    }
}
