/*
 * Subclasses decide what getBytes returns; the base only keeps prefix as handed in, readable
 * throughout the package.
 */
package app.model.parcel;

/**
 * A certificate whose bytes getBytes gives. It also holds the leading bytes it was made with.
 */
abstract class CertificateBase {
    final byte[] prefix;

    CertificateBase(byte[] prefix) {
        this.prefix = prefix;
    }

    abstract byte[] getBytes();
}
