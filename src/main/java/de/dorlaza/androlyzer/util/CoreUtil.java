/*
 * General helpers: converting a bytecode class descriptor to a Java package name, turning a thread
 * interrupt into ScanAbortedException, writing a string set to a file or stream one sorted line
 * per element, and reading such lines back. Every stream passed in is closed by the method it is
 * passed to.
 */
package de.dorlaza.androlyzer.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Various util methods for common tasks.
 *
 */
public final class CoreUtil {

    private CoreUtil() {
    }

    public static final char NEWLINE = '\n';

    public static final String SLASH = "/";

    /**
     * For example, "Lcom/foo/Bar;" has its last slash at index 8, so substring(1, 8) gives
     * "com/foo", which becomes "com.foo". A descriptor with no slash, such as "LBar;", returns
     * null. An empty string throws from charAt(0).
     */
    public static String getJavaPackage(String bytecodeClassname) {
        if (bytecodeClassname.charAt(0) != 'L'
                || bytecodeClassname.charAt(bytecodeClassname.length() - 1) != ';') {
            throw new IllegalArgumentException("Not a valid class name: " + bytecodeClassname);
        }
        int cut = bytecodeClassname.lastIndexOf(SLASH);
        if (cut > 0) {
            return bytecodeClassname.substring(1, cut).replace('/', '.');
        }
        return null;
    }

    /**
     * Thread.interrupted() also clears the interrupt flag, so a second call does not throw unless
     * the thread is interrupted again.
     */
    public static void checkInterrupted() throws ScanAbortedException {
        if (Thread.interrupted()) {
            throw new ScanAbortedException();
        }
    }

    /**
     * FileOutputStream truncates an existing file, so the file ends up with only this set. The
     * other overload closes the stream.
     */
    public static void dumpSet(Set<String> set, String filePath) throws IOException {
        File f = new File(filePath);
        if (!f.exists()) {
            if (!f.createNewFile()) {
                throw new IOException("Could not create " + f.getAbsolutePath());
            }
        }
        FileOutputStream output = new FileOutputStream(f);
        dumpSet(set, output);
    }

    /**
     * Copying into a TreeSet writes the elements in sorted order, and a null element throws here.
     * The writer uses the platform default charset. The caller's stream is closed in finally even
     * when a write fails.
     */
    public static void dumpSet(Set<String> set, OutputStream outputStream) throws IOException {
        BufferedOutputStream buffered = new BufferedOutputStream(outputStream);
        OutputStreamWriter writer = new OutputStreamWriter(buffered);
        try {
            TreeSet<String> sortedSet = new TreeSet<String>(set);
            for (String element : sortedSet) {
                writer.write(element);
                writer.write(NEWLINE);
            }
            writer.flush();
            writer.close();
            buffered.flush();
            buffered.close();
            outputStream.flush();
        } finally {
            outputStream.close();
        }
    }

    /**
     * Reading stops at the first empty line or at end of stream, so any lines after a blank line
     * are not read. Duplicate lines collapse into one entry, and the given stream is closed.
     */
    public static Set<String> loadSet(InputStream inputStream) throws IOException {
        HashSet<String> result = new HashSet<String>();
        InputStreamReader reader = new InputStreamReader(inputStream);
        BufferedReader buffered = new BufferedReader(reader);
        String line;
        do {
            line = buffered.readLine();
            if (line != null && !line.equals("")) {
                result.add(line);
            }
        } while (line != null && !line.equals(""));
        buffered.close();
        reader.close();
        return result;
    }
    
    /**
     * On a standard JVM the first stack frame is Thread.getStackTrace itself, so any other class
     * there is taken to mean Android.
     */
    public static boolean isAndroid() {
    	StackTraceElement[] stack = java.lang.Thread.currentThread().getStackTrace();
    	return ! stack[0].getClassName().equals("java.lang.Thread");
    }
}
