/*
 * Writes and reads a sequence of string, int and long values in a line-based text file, where each
 * value is a type-code line followed by its payload. Writer and Reader are inner classes obtained
 * only through the static factories, each wrapping a stream with a 1024-char buffer. newWriter
 * truncates the file and newAppendWriter adds to its end. A Reader must request values in the same
 * order and with the same types as they were written, or a RuntimeException is thrown. The codes
 * in use are -1 for a null string, 0 for a string, 1 for an int and 3 for a long.
 */
package com.android.sidekick;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public final class SimpleParcelFile {

    /**
     * Prefix for the messages of the RuntimeExceptions thrown when the data does not match the
     * expected layout.
     */
    private static String DATA_MALFORMED_EXCEPTION = "SimpleParcelFile:input data malformed--";

    private SimpleParcelFile() {
    }

    public static Reader newReader(String filename) throws FileNotFoundException {
        // Reader is a non-static inner class, so a throwaway outer instance is needed to create
        // it.
        return new SimpleParcelFile().new Reader(new BufferedReader(new FileReader(filename),
                1024));
    }

    public static Writer newWriter(String filename) throws IOException {
        return new SimpleParcelFile().new Writer(
                new BufferedWriter(new FileWriter(filename), 1024));
    }

    public static Writer newAppendWriter(String filename) throws IOException {
        return new SimpleParcelFile().new Writer(new BufferedWriter(new FileWriter(filename, true),
                1024));
    }

    public class Writer {
        BufferedWriter mWriter;

        private Writer(BufferedWriter writer) {
            this.mWriter = writer;
        }

        private void putType(int type) throws IOException {
            mWriter.write(Integer.toString(type));
            mWriter.newLine();
        }

        private void putSize(int size) throws IOException {
            mWriter.write(Integer.toString(size));
            mWriter.newLine();
        }

        private void putNull() throws IOException {
            mWriter.write(Integer.toString(-1));
            mWriter.newLine();
        }

        /**
         * The layout is a type line, a length line, then the raw chars with no newline after them,
         * so "ab" followed by putInteger(5) gives "0\n2\nab1\n5\n"; null is written as the single
         * line "-1".
         */
        public void putString(String val) throws IOException {
            if (val == null) {
                putNull();
            } else {
                // write type
                putType(0);
                // write string size
                final int size = val.length();
                putSize(size);
                // An empty string writes only "0\n0\n"; the reader returns "" on size 0 without
                // reading any chars.
                if (size != 0) {
                    mWriter.write(val);
                }
            }
        }

        /**
         * Written as "1\n<value>\n"; getInteger expects exactly this.
         */
        public void putInteger(int val) throws IOException {
            // type
            putType(1);
            // data
            mWriter.write(Integer.toString(val));
            mWriter.newLine();
        }

        public void putLong(long val) throws IOException {
            // type
            putType(3);
            // data
            mWriter.write(Long.toString(val));
            mWriter.newLine();
        }

        public void close() throws IOException {
            mWriter.flush();
            mWriter.close();
        }
    }

    public class Reader implements Closeable {
        BufferedReader mReader;

        private Reader(BufferedReader reader) {
            this.mReader = reader;
        }

        private int getType() throws NumberFormatException, IOException {
            int type = Integer.parseInt(readLine());
            // Accepts codes -1 to 6; any other number throws a RuntimeException, and a non-numeric
            // line throws NumberFormatException from parseInt.
            if (type > -2 && type < 7) return type;
            throw new RuntimeException(DATA_MALFORMED_EXCEPTION + "invalid data type range.");
        }

        private String readLine() throws IOException {
            String line = mReader.readLine();
            // Both end of stream and a blank line are reported as EOFException, which lets callers
            // detect the end of the data by catching it.
            if (line == null || line.length() == 0) throw new EOFException();
            return line;
        }

        private int getSize() throws NumberFormatException, IOException {
            return Integer.parseInt(readLine());
        }

        public String getString() throws NumberFormatException, IOException {
            int type = getType();
            if (type == 0) {// string
                int size = getSize();
                if (size == 0) return "";
                char[] buf = new char[size];
                // Reads exactly size chars starting right after the length line; any text after
                // them on the same line belongs to the next value's type line.
                final int readCount = mReader.read(buf, 0, size);
                if (readCount != size) {
                    throw new RuntimeException(DATA_MALFORMED_EXCEPTION
                            + "string length dismatch.");
                }
                return String.valueOf(buf);
            } else if (type == -1) // null
                return null;
            else
                throw new RuntimeException(DATA_MALFORMED_EXCEPTION + "invalid type(string)");
        }

        public int getInteger() throws NumberFormatException, IOException {
            int type = getType();
            if (type == 1) {
                return Integer.parseInt(readLine());
            }
            throw new RuntimeException(DATA_MALFORMED_EXCEPTION + "getInteger()");
        }

        public long getLong() throws NumberFormatException, IOException {
            int type = getType();
            // Any type code other than 3, including an int's 1, is treated as malformed.
            if (type == 3) {
                return Long.parseLong(readLine());
            }
            throw new RuntimeException(DATA_MALFORMED_EXCEPTION + "invalid type(long)");

        }

        public void close() throws IOException {
            mReader.close();
        }
    }
}
