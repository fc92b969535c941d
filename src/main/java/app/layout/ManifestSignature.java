/*
 * Holds a manifest signature's algorithm name, key id and value strings.
 */
package app.layout;

public final class ManifestSignature {
    public final String alg;
    public final String keyId;
    public final String value;

    public ManifestSignature(String alg, String keyId, String value) {
        this.alg = alg;
        this.keyId = keyId;
        this.value = value;
    }
}
