/*
 * Stand-in for the queue client library (not available here): a failed exchange with the server.
 */
package ru.almetor.qsystem.common.exceptions;

public class QException extends Exception {

    public QException(String message) {
        super(message);
    }

    public QException(Throwable cause) {
        super(cause);
    }
}
