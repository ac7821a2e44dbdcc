/*
 * Keeps the full byte array it was given and passes the base a zero-padded copy of the first 25
 * bytes.
 */
package app.model.parcel;

import java.util.Arrays;

final class FixedCertificate extends CertificateBase {
  private final byte[] bytes;

  FixedCertificate(byte[] bytes) {
    super(Arrays.copyOfRange(bytes, 0, 25));
    this.bytes = bytes;
  }

  @Override
  final byte[] getBytes() {
    return this.bytes;
  }
}
