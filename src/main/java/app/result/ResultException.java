/*
 * Unchecked exception that carries only a message string.
 */
package app.result;

public final class ResultException extends RuntimeException {
    public ResultException(String str) {
        super(str);
    }
}
