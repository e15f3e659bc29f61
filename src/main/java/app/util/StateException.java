/*
 * Non-final unchecked exception with only a no-argument constructor, so it carries no message.
 */
package app.util;

public class StateException extends RuntimeException {

    public StateException() {

    }

}
