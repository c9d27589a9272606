package app.text;

import java.nio.charset.Charset;

/**
 * Provides the predefined UTF-8 [Charset]; the other standard encodings
 * (`UTF-16*`, `US-ASCII`, `ISO-8859-1`) are only resolved on class load.
 */
public abstract class Charsets {

    /**
     * UTF-8, variable-length encoding compatible with ASCII (each ASCII character is encoded just as in ASCII file),
     * supporting all Unicode characters.
     */
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    static {
        // The results are discarded. Each lookup throws if the charset is missing, but these are
        // the standard charsets every Java platform provides.
        Charset.forName("UTF-16");
        Charset.forName("UTF-16BE");
        Charset.forName("UTF-16LE");
        Charset.forName("US-ASCII");
        Charset.forName("ISO-8859-1");
    }

}
