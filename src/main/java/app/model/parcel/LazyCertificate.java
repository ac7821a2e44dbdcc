/*
 * Certificate base whose bytes are computed on demand by a subclass and cached only through a weak
 * reference, so the garbage collector can drop them.
 */
package app.model.parcel;

import java.lang.ref.WeakReference;

abstract class LazyCertificate extends CertificateBase {
  /**
   * Shared reference that already holds nothing, so the first getBytes call always computes.
   */
  private static final WeakReference EMPTY_REF = new WeakReference(null);
  private WeakReference cachedRef;

  LazyCertificate(byte[] bytes) {
    super(bytes);
    cachedRef = EMPTY_REF;
  }

  protected abstract byte[] computeBytes();

  // Recomputes the bytes whenever the weakly held copy has been collected.
  @Override
  final byte[] getBytes() {
    // Locking on the instance stops two threads from computing the bytes at the same time.
    synchronized (this) {
      byte[] computedBytes = (byte[]) cachedRef.get();
      if (computedBytes == null) {
        computedBytes = computeBytes();
        cachedRef = new WeakReference(computedBytes);
      }
      return computedBytes;
    }
  }
}
