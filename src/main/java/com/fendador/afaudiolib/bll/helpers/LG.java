/*
 * Static logging and file helpers. Every level method (Warn, Error, Info, Debug, Verbose) ends in
 * a private log overload that shortens the tag and writes to android.util.Log only while the
 * shared LOGGING_ENABLED flag is true. That flag starts from the build's DEBUG value, and
 * IsDebuggable overwrites it from the installed app's debuggable flag. The overloads that take
 * format arguments run String.format first and report a formatting failure through Error. Separate
 * helpers check external storage state, create a temp file in the cache directory, and copy one
 * stream into another.
 */
package com.fendador.afaudiolib.bll.helpers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.fendador.afaudiolib.BuildConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.MissingFormatArgumentException;

/**
 * Logging class which disables log output based on whether or not the app is release / debug.
 */
public class LG {

    public final static String TAG = "LG";

    protected static final String NATIVE_SHARED_LOG_DIR = File.separator + "nlog" + File.separator;
    protected static final String NATIVE_LOG_FILENAME = "nlog.log";
    protected static String NATIVE_LOG_FILE_PATH;

    public static final boolean DEBUG = BuildConfig.DEBUG;

    /**
     * This is public, mutable and not volatile; the log overloads read it on every call, so a
     * change made by IsDebuggable applies to the very next message.
     */
    public static boolean LOGGING_ENABLED = DEBUG;

    /**
     * This evaluates to "LG_", which is exactly the three-character minimum that
     * File.createTempFile requires of a prefix.
     */
    public static final String CACHE_PREFIX = LG.TAG + "_";

    /**
     * Check if external storage is in at least read-only state
     *
     * @return boolean
     */
    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    /**
     * Check if external storage is in write state
     *
     * @return boolean
     */
    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Creates a temporary file using the specified filename in the device cache
     *
     * @param context  Context
     * @param filename String
     * @return File
     */
    public static File getTempFile(Context context, String filename) {
        // A null filename skips the try block and returns null, as does an IOException from
        // createTempFile.
        File ret = null;

        if (filename != null) {
            try {
                // Derives the suffix: "log" becomes ".log", and ".log" also becomes ".log" because
                // every dot is stripped before one dot is put back in front.
                String ext = "." + (filename.startsWith(".") ? filename.replace(".", "") : filename);

                // createTempFile puts generated characters between the prefix and the suffix, such
                // as LG_<generated>.log, inside the cache directory.
                ret = File.createTempFile(CACHE_PREFIX, ext, context.getCacheDir());

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Copies a stream to an output stream, then closes both streams.
     *
     * @param inputStream
     * @param out
     * @throws IOException
     */
    public static void copyFile(InputStream inputStream, OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at the end of the stream; the > 0 test also ends the copy on a read
            // that returns 0.
            while ((read = inputStream.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The exception is rethrown after printing, so the caller still sees the failure, and
            // the finally block below still closes both streams.
            throw e;
        } finally {
            // The nested finally blocks ensure three things: out is closed even if flush throws,
            // and the input stream is closed even if closing out throws. An exception thrown while
            // closing escapes and replaces any exception rethrown above.
            try {
                if (out != null) {
                    try {
                        out.flush();
                    } catch (Exception i) {
                        i.printStackTrace();
                    } finally {
                        out.close();
                    }
                }
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }
    }

    public static boolean IsDebuggable(Context context) {

        PackageManager pm = context.getPackageManager();
        ApplicationInfo appinfo = new ApplicationInfo();
        // The flag is cleared first, so if the package lookup fails the method leaves logging off
        // and returns false.
        LOGGING_ENABLED = false;
        try {
            appinfo = pm.getApplicationInfo(context.getPackageName(), 0);
            // The mask isolates FLAG_DEBUGGABLE among the other ApplicationInfo flags, so only
            // that bit decides the result.
            if ((appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) {
                LOGGING_ENABLED = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return LOGGING_ENABLED;
    }

    public static void Warn(String tag, String msg) {
        log(tag, Log.WARN, msg);
    }

    public static void Warn(String tag, String msg, Object... format) {
        log(tag, Log.WARN, msg, format);
    }

    public static void Error(String tag, String msg) {

        log(tag, Log.ERROR, msg);
    }

    /**
     * A call with an Exception as the third argument resolves to this overload and not to the
     * varargs one, because Java tries fixed-arity overloads first. The inner call likewise goes to
     * the Exception overload of log.
     */
    public static void Error(String tag, String msg, Exception ex) {

        log(tag, Log.ERROR, msg, ex);
    }

    public static void Error(String tag, String msg, Object... format) {

        log(tag, Log.ERROR, msg, format);
    }

    public static void Info(String tag, String msg) {

        log(tag, Log.INFO, msg);
    }

    public static void Info(String tag, String msg, Object... format) {

        log(tag, Log.INFO, msg, format);
    }

    public static void Debug(String tag, String msg) {

        log(tag, Log.DEBUG, msg);
    }

    public static void Debug(String tag, String msg, Object... format) {

        log(tag, Log.DEBUG, msg, format);
    }

    public static void Verbose(String tag, String msg) {

        log(tag, Log.VERBOSE, msg);
    }

    public static void Verbose(String tag, String msg, Object... format) {
        log(tag, Log.VERBOSE, msg, format);
    }


    private static void log(final String tag, final int logLevel, final String msg, final Object... args) {
        try {
            // A formatting failure is reported through Error with the exception; that path uses
            // the Exception overload, which does no formatting, so it cannot loop back here. For
            // example, "%s %s" with one argument throws MissingFormatArgumentException, and a null
            // msg lands in the generic catch.
            log(tag, logLevel, String.format(msg, args));
        } catch (MissingFormatArgumentException e) {
            Error(tag, "Exception in logging formatting:", e);
        } catch (Exception e) {
            Error(tag, "Exception in logging:", e);
        }
    }

    private static void log(String tag, int logLevel, String msg) {
        if (msg == null) {
            msg = "";
        }

        try {
            // Tags longer than 23 characters are cut to their first 22. A null tag throws
            // NullPointerException here, and this method does not catch it, because its catch
            // handles only IllegalArgumentException.
            if (tag.length() > 23) {
                tag = tag.substring(0, 22);
            }

            if (LOGGING_ENABLED) {

                switch (logLevel) {
                    case Log.WARN:
                        Log.w(tag, msg);
                        break;
                    case Log.ERROR:
                        Log.e(tag, msg);
                        break;
                    case Log.INFO:
                        Log.i(tag, msg);
                        break;
                    case Log.DEBUG:
                        Log.d(tag, msg);
                        break;
                    case Log.VERBOSE:
                        Log.v(tag, msg);
                        break;
                    // An unrecognised level value is still written, at verbose priority.
                    default:
                        Log.v(tag, msg);
                        break;

                }
            }
        } catch (IllegalArgumentException iaex) {
            // The failure is reported under this class's own TAG, and only when that tag is
            // loggable at ERROR.
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, iaex.getMessage());
            }
        }
    }

    /**
     * Same flow as the overload above, with the throwable passed to Log so that its stack trace is
     * printed too.
     */
    private static void log(String tag, int logLevel, String msg, Exception ex) {
        if (msg == null) {
            msg = "";
        }

        try {
            if (tag.length() > 23) {
                tag = tag.substring(0, 22);
            }

            if (LOGGING_ENABLED) {

                switch (logLevel) {
                    case Log.WARN:
                        Log.w(tag, msg, ex);
                        break;
                    case Log.ERROR:
                        Log.e(tag, msg, ex);
                        break;
                    case Log.INFO:
                        Log.i(tag, msg, ex);
                        break;
                    case Log.DEBUG:
                        Log.d(tag, msg, ex);
                        break;
                    case Log.VERBOSE:
                        Log.v(tag, msg, ex);
                        break;
                    default:
                        Log.v(tag, msg, ex);
                        break;

                }
            }
        } catch (IllegalArgumentException iaex) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, iaex.getMessage(), iaex);
            }
        }
    }
}
