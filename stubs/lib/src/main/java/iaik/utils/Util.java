// Stand-in for the IAIK toolkit's utilities (iaik.utils.Util), which can't be had here.
package iaik.utils;

public class Util {
    private static volatile String encoding = "ISO8859_1";

    /** Sets the character encoding the toolkit uses for byte/text conversions. */
    public static void setEncoding(String e) {
        encoding = e;
    }

    public static String getEncoding() {
        return encoding;
    }
}
