package com.talrero.sc.l10n;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;

/**
 * Utility class that provides a generic facility for retrieving stack traces for an exception
 * and all of its "caused by" exceptions.
 */
public class ExceptionUtils {
    /**
     * Not instantiable; all members are static.
     */
    private ExceptionUtils() {
        super();
    }

    /**
     * This method prints the given exception and all of its nested cause exceptions to the given 
     * writer which must be opened for write operation.
     * 
     * @param t
     *            The throwable to parse. Nothing is printed if it is <code>null</code>.
     * @param writer
     *            The <code>PrintWriter</code> to print the stack traces.
     * @param nostack
     *            A boolean indicating whether the stack trace should be left out of the output.
     */
    public static void printException(Throwable t, PrintWriter writer, boolean nostack) {
        // A null throwable prints nothing, so the Writer-returning forms then hand back an empty
        // writer.
        if (t == null) {
            return;
        }

        // Find the base exception.
        Throwable innerMostThrowable = getInnerMostException(t);
        // Only the innermost exception decides the format. If it is a LocalizedException, just its
        // message is printed: no type, thread, details or stack trace, whatever nostack says.
        if (innerMostThrowable instanceof LocalizedException) {
            // Base exception is a LocalizedException, so use its l7d error message.
            String msg = innerMostThrowable.getMessage();
            if (!StringUtils.isBlank(msg)) {
                writer.println(msg);
            }

        } else {
            // Default printout information for any exception.
            String errorType = innerMostThrowable.getClass().getName();
            writer.println(StringUtils.ripple("Error type: {1}", errorType));
            if (!nostack) {
                writer.println(StringUtils.ripple("Thread: {1}", String.valueOf((Thread.currentThread()))));
            }
            // Details are gathered from the outer exception t, not the innermost one, because the
            // DetailedException chain is walked from the top down.
            String s = buildDetailString(t, "");
            if (!StringUtils.isBlank(s)) {
                writer.println(s);
            }
            if (!nostack) {
                writer.println("Stack trace:");
                // Only the innermost stack trace is printed; the outer exceptions' frames are not.
                innerMostThrowable.printStackTrace(writer);
            } else {
                // No stack trace wanted, so print only the message of the outer exception.
                writer.println("\n" + t.getMessage());
            }
        }
    }

    /**
     * This method prints the given exception and all of its nested cause exceptions to the given 
     * writer which must be opened for write operation. Stack traces are reported.
     * 
     * @param t
     *            The throwable to parse.
     * @param writer
     *            The <code>PrintWriter</code> to print the stack traces.
     */
    public static void printException(Throwable t, PrintWriter writer) {
        printException(t, writer, false);
    }
    
    /**
     * This method prints the given exception and all of its nested cause exceptions to a Writer.
     * 
     * @param t
     *            The throwable to parse.
     * @param nostack
     *            A boolean indicating whether the stack trace should be left out of the output.
     * @return A <code> Writer </code> containing a series of nicely-formatted messages that correspond to
     *         the exception and all of its "caused by" exception messages.
     */
    public static Writer printException(Throwable t, boolean nostack) {
        // Initial capacity is 32 * 1024 = 32768 chars; CharArrayWriter grows past that when
        // needed.
        CharArrayWriter c = new CharArrayWriter(32 * 1024);
        PrintWriter w = new PrintWriter(c);
        printException(t, w, nostack);
        // The CharArrayWriter is returned so that print() can take the text with toString().
        return c;
    }

    /**
     * This method prints the given exception and all of its nested cause exceptions to a Writer.
     * Stack traces are reported.
     * 
     * @param t
     *            The throwable to parse.
     * @return A <code> Writer </code> containing a series of nicely-formatted messages that correspond to
     *         the exception and all of its "caused by" exception messages.
     */
    public static Writer printException(Throwable t) {
        return printException(t, false);
    }
    
    /**
     * Returns the output of {@link #printException(Throwable, boolean)} as a string.
     */
    public static String print(Throwable t, boolean nostack) {
        return printException(t, nostack).toString();
    }
    
    public static String print(Throwable t) {
        return print(t, false);
    }
    
    /**
     * This method parses a throwable for nested cause exceptions.  When a cause
     * exception is found the method recurses until no further cause is found.
     *
     * @param t The throwable to parse.
     * @return If not null, a nested throwable.
     */
    public static Throwable getInnerMostException(Throwable t) {
        // Returns null only for null input; an exception with no cause is returned as is. The
        // specific types are checked before the general getCause() branch, and the recursion goes
        // one level per link in the chain.
        if (t == null) {
            return null;
        } else if (t instanceof LocalizedException) {
            // For LocalizedException, getException() returns getCause().
            Throwable throwable = ((LocalizedException) t).getException();
            return throwable == null ? t : getInnerMostException(throwable);
        } else if (t instanceof InvocationTargetException) {
            Throwable throwable = ((InvocationTargetException) t).getTargetException();
            return throwable == null ? t : getInnerMostException(throwable);
        } else if (t instanceof ExceptionInInitializerError) {
            Throwable throwable = ((ExceptionInInitializerError) t).getException();
            return throwable == null ? t : getInnerMostException(throwable);
        } else if (t.getCause() != null) {
            Throwable throwable = t.getCause();
            return throwable == null ? t : getInnerMostException(throwable);
        } else {
            return t;
        }
    }

    /**
     * This method concatenates the localized details of a chain of <code>DetailedException</code>s.
     * @param t The throwable to parse.
     * @param prevDetailString The previous chunk of a detail string to which the details from the
     *        given throwable will be appended. This parameter is used recursively. Pass in an empty
     *        string to start with.
     * @return A resulting detail string, constructed by appending the message details from the given throwable
     *         to the previous string.
     */
    protected static String buildDetailString(Throwable t, String prevDetailString) {
        // Walking stops at the first link that is not a DetailedException, so details of
        // DetailedExceptions below a plain exception are never collected. Outer details come
        // first: an outer "A" over an inner "B" gives smartConcat(smartConcat("", "A"), "B").
        if (t == null) {
            return prevDetailString;
        } else if (!(t instanceof DetailedException)) {
            return prevDetailString;
        } else {
            String s = ((DetailedException) t).getLocalizedDetail();
            s = StringUtils.smartConcat(prevDetailString, s);
            // The cast holds because DetailedException extends LocalizedException.
            return buildDetailString(((LocalizedException) t).getException(), s);
        }
    }
}
