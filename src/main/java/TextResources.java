/*
 * Loads a text resource laid out in bracketed sections and answers string lookups from it.
 * readText decodes the bytes, loadSections splits the text into lines and stores each section's
 * non-blank lines as a String array in sections under its header name, and the three lookup
 * methods read that table. Lookups never throw: an unknown section, a missing key or an index past
 * the end returns a string starting with "null: " or "out: ", and any exception becomes "error: "
 * plus the key. Nothing is found until the second constructor or loadSections has run.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public class TextResources {

    /**
     * Maps each section name to its lines in file order; a repeated header with lines replaces the
     * earlier section's array.
     */
    public Hashtable sections = new Hashtable();
    public StringBuffer buffer = new StringBuffer();
    public String text = null;

    public TextResources() {
    }

    public TextResources(MIDlet midlet, String fileName) throws IOException {
        loadSections(midlet, fileName);
    }

    /**
     * For "[menu]\r\nstart=Play\r\n" the '\n' at index 7 yields "[menu]" and opens section menu,
     * the next line gives "start=Play", and the empty text after the last '\n' ends the loop,
     * storing menu as {"start=Play"}. Sections with no non-blank lines are never stored.
     */
    public void loadSections(MIDlet midlet, String fileName) throws IOException {
        int i = 0;
        int lineStart = 0;
        String section = null;
        Vector values = new Vector();

        String text = readText(fileName);

        do {
            i = text.indexOf("\n", i);

            // Lines are expected to end with "\r\n"; the character before '\n' is dropped
            String line = text.substring(lineStart, i == -1 ? text.length() : i - 1);


            // The final line has no '\n' after it, so it is added here before the flush below,
            // keeping its full length.
            if (i == -1 && section != null && line != null && line.trim().length() > 0)
                values.addElement(line);

            // A header or the end of the text flushes the collected lines into the open section;
            // lines before any header are ignored because section is still null.
            if ((line.startsWith("[") && line.endsWith("]")) || i == -1) {
                if (section != null && values.size() > 0) {
                    String[] s = new String[values.size()];
                    values.copyInto(s);
                    sections.put(section, s);
                    values = new Vector();
                }
                if (i == -1)
                    break;
                section = line.substring(1, line.length() - 1);
                values = new Vector();
            } else if (section != null && line != null && line.trim().length() > 0) {
                values.addElement(line);
            }

            // Skipping the '\n' puts the next search and the next line start just past it.
            i += 1;
            lineStart = i;

        } while (true);
    }

    /**
     * A byte whose top four bits are 0-7 is one char, 12-13 starts two bytes and 14 starts three;
     * e.g. C3 A9 gives (3 << 6) | 41 = 233, 'é'. Any other lead byte, a cut-off sequence or a bad
     * continuation byte hands the whole array to the platform default decoding instead.
     */
    public String readText(String fileName) throws IOException {
        byte[] rawBytes = readResourceBytes(fileName);
        if (rawBytes == null)
            throw new IOException("resource not found: " + fileName);
        char[] chars = new char[rawBytes.length];
        int len = rawBytes.length;
        int count = 0;
        // Decode UTF-8; on malformed input fall back to the platform decoding
        for (int i = 0; i < len; i++) {
            int b = rawBytes[i] & 255;
            switch (b >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    chars[count++] = (char) b;
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                default:
                    return new String(rawBytes, 0, len);
                case 12:
                case 13:
                    if (i + 2 > len)
                        return new String(rawBytes, 0, len);
                    // The byte is signed, but the masks below use only its low bits, so a negative
                    // value still decodes correctly.
                    int second = rawBytes[i + 1];
                    if ((second & 192) != 128)
                        return new String(rawBytes, 0, len);
                    chars[count++] = (char) ((b & 31) << 6 | second & 63);
                    i++;
                    break;
                case 14:
                    if (i + 3 > len)
                        return new String(rawBytes, 0, len);
                    second = rawBytes[i + 1];
                    int third = rawBytes[i + 2];
                    if ((second & 192) != 128 || (third & 192) != 128)
                        return new String(rawBytes, 0, len);
                    chars[count++] = (char) ((b & 15) << 12 | (second & 63) << 6 | (third & 63));
                    i += 2;
                    break;
            }

        }

        // Skip anything before the first section header
        int i;
        // Only the decoded path drops text before the first '['; the fallback returns above keep
        // it. With no '[' the result is empty and loadSections stores nothing.
        for (i = 0; i < count && chars[i] != '['; i++) ;
        return new String(chars, i, count - i);
    }

    /**
     * Returns null when the resource is missing or reading fails; the finally block swallows the
     * exception a null stream raises on close.
     */
    public byte[] readResourceBytes(String fileName) {
        InputStream in = null;
        ByteArrayOutputStream out = null;
        byte[] ret = null;

        try {
            in = getClass().getResourceAsStream(fileName);

            if (in != null) {
                out = new ByteArrayOutputStream();
                for (int c = in.read(); c >= 0; c = in.read())
                    out.write(c);
                ret = out.toByteArray();
            }
        } catch (Exception e) {
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
            try {
                out.close();
            } catch (Exception e) {
            }
        }
        return ret;
    }

    /**
     * A key without a dot returns the first line of that section; "menu.start" returns the trimmed
     * text after '=' of the first line in menu whose name trims to start. The split is at the
     * first dot, so "a.b.c" looks for b.c in section a; a null key gives "error: null".
     */
    public String getValue(String keyName) {
        try {
            if (keyName == null) {
                throw new NullPointerException("key is null");
            } else if (keyName.indexOf(".") == -1) {
                return getIndexedValue(keyName, 0);
            } else {
                String sectionName = keyName.substring(0, keyName.indexOf(".", 0));
                String valueName = keyName.substring(keyName.indexOf(".", 0) + 1, keyName.length());
                if (sections.get(sectionName) == null) {
                    return "null: " + keyName;
                } else {
                    String values[] = (String[]) sections.get(sectionName);
                    // Lines without '=' never match, and a value may itself contain '=' since only
                    // the first one splits.
                    for (int i = 0; i < values.length; i++) {
                        if (values[i].indexOf("=") != -1 && values[i].substring(0, values[i].indexOf("=")).trim().equals(valueName)) {
                            return values[i].substring(values[i].indexOf("=") + 1, values[i].length()).trim();
                        }
                    }

                }
                return "null: " + keyName;
            }
        } catch (Exception e) {
            return "error: " + keyName;
        }
    }

    /**
     * A line without '=' comes back whole and untrimmed; a negative index throws inside the try
     * and yields "error: key[-1]".
     */
    public String getIndexedValue(String keyName, int index) {
        String retVal = null;
        try {
            if (keyName == null) {
                throw new NullPointerException("key is null");
            } else if (sections.get(keyName) == null) {
                return "null: " + keyName + "[" + index + "]";
            } else {
                String values[] = (String[]) sections.get(keyName);

                if (index >= values.length) {
                    return "out: " + keyName + "[" + index + "]";
                } else if (values[index].indexOf("=") == -1) {
                    return values[index];
                } else {
                    retVal = values[index].substring(values[index].indexOf("=") + 1, values[index].length()).trim();
                }
                return retVal;
            }
        } catch (Exception e) {
            return "error: " + keyName + "[" + index + "]";
        }
    }

    /**
     * Returns the stored array itself, so a caller's changes show in later lookups; failures come
     * back as a one-element array.
     */
    public String[] getValues(String keyName) {
        String retVal;
        try {
            if (keyName == null) {
                throw new NullPointerException("key is null");
            } else if (sections.get(keyName) == null) {
                retVal = "null: " + keyName;
                return new String[]{retVal};
            } else {
                return (String[]) sections.get(keyName);
            }
        } catch (Exception e) {
            retVal = "error: " + keyName;
        }
        return new String[]{retVal};
    }
}
