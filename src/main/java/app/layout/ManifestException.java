package app.layout;

import java.io.IOException;

/** A manifest that breaks a rule. An IOException, so download code catches it with the others. */
public class ManifestException extends IOException {
    public ManifestException(String message) {
        super(message);
    }
}
