/*
 * Static, non-final fields shared program-wide: file and library names, a flag, an Activity, three
 * strings and an int, all writable by any code.
 */
package td.utils;

import android.app.Activity;

public class Constants {
    static public String VERSION_FILE = "version.txt";
    static public String SONAME = "cocos2djs";
    static public String SO_FILE = "libcocos2djs.so";
    static public String DIFF_FILE = "path.diff";
    static public String NEW_FILE = "libcocos2djs.so.new";
    static public Boolean IS_SO = false;

    /**
     * Starts null; it must be assigned before anything uses it.
     */
    static public Activity context = null;
    static public String LAST_CRC;
    static public String FULL_CRC;
    static public String LAST_PATH;

    static public int PUBLISH_TIME = 0;
}
