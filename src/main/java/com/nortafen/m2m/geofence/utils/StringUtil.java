package com.nortafen.m2m.geofence.utils;

import android.location.Address;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Useful String and I/O output utilities
 *
 */
public class StringUtil {
    /**
     * Regular expression Pattern used for copyright replacement
     */
    private static final Pattern COPYRIGHT_SYMBOLS = Pattern.compile("(\\(c\\))|(&copy;)", Pattern.CASE_INSENSITIVE);
    /**
     * Regular expression Pattern used for registered replacement
     */
    private static final Pattern REGISTERED_SYMBOLS = Pattern.compile("(\\(r\\))|(&reg;)", Pattern.CASE_INSENSITIVE);
    /**
     * Regular expression Pattern used for trademark replacement
     */
    private static final Pattern TRADEMARK_SYMBOLS = Pattern.compile("(\\(tm\\))|(&tm;)", Pattern.CASE_INSENSITIVE);

    /**
     * Regular expression Pattern used for newline replacement
     */
    private static final Pattern NEWLINE_PATTERN = Pattern.compile("(\\\\r\\\\n)|\\\\r|\\\\n");
    /**
     * Returns the specified String wrapped in double quotes, or "null" if it is null.
     *
     * @param in The String value to be quoted.
     * @return The quoted string.
     */
    public static String asLiteral(String in) {
        // Embedded quotes are appended as they are, without escaping.
        StringBuilder sb = new StringBuilder();
        asLiteral(in, sb);
        return sb.toString();
    }

    /**
     * Appends the specified String to the StringBuilder wrapped in double quotes, or "null" if it is null.
     *
     * @param in The String value to be quoted.
     * @param sb The StringBuilder to append the string to.
     */
    public static void asLiteral(String in, StringBuilder sb) {
        if (in == null) {
            sb.append("null");
        } else {
            sb.append('"');
            sb.append(in);
            sb.append('"');
        }
    }

    /**
     * Prints error stack trace to String.  If you are trying to display a stack trace in a widget - maybe wrap it in tags
     * first.
     *
     * @param error The Throwable to generate a stack trace for
     */
    public static String dumpStackTrace(Throwable error) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, false);

        //Print it into the string
        pw.println(error);
        error.printStackTrace(pw);
        pw.flush();

        //Dump it
        return sw.toString();
    }

    /**
     * Uses whatever string-encoding the system defaults to and reads the InputStream contents
     * into a String, line by line.
     *
     * @param net_input The InputStream to read
     * @return A String containing the stream's data.
     */
    public static String inputToString(InputStream net_input) throws IOException {
        // Each line ends with the platform line separator, including the last one, whatever the
        // input used. An empty stream gives "". This method does not close the stream.
        BufferedReader buffer = new BufferedReader(new InputStreamReader(net_input));
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        String line = buffer.readLine();
        while (line != null) {
            pw.println(line);
            line = buffer.readLine();
        }

        return sw.toString();
    }

    /**
     * Checks if a String is null or of zero length
     *
     * @param value The String
     * @return True if the String is null or zero length
     */
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }


    public static SpannableString makeUnderlined(String str) {
        SpannableString spannableAddress = new SpannableString(str);
        // The span covers the whole text and uses no flags.
        spannableAddress.setSpan(new UnderlineSpan(), 0, spannableAddress.length(), 0);

        return spannableAddress;
    }

    /**
     * Converts a byte array into a hex string
     *
     * @param bytes The byte array
     * @return The hex string
     */
    public static String toHexString(byte[] bytes) {
        // The output is always lower case, two characters per byte.
        char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        char[] hexChars = new char[bytes.length * 2];
        int j, v;
        for (j = 0; j < bytes.length; j++) {
            // The mask maps a signed byte to the range 0..255, so -1 becomes 255 and prints as
            // "ff".
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v / 16];
            hexChars[j * 2 + 1] = hexArray[v % 16];
        }
        return new String(hexChars);
    }

    /**
     * Replace any of the copyright (c), registered (r) or trademark (tm) placeholders with the appropriate symbol characters
     *
     * @param input The string containing placeholders
     * @return A string with the symbols correctly replaced
     */
    public static String replaceSymbols(String input) {
        if (!TextUtils.isEmpty(input)) {
            Matcher copyright = COPYRIGHT_SYMBOLS.matcher(input);
            String copyright_replaced = copyright.replaceAll("\u00A9");
            Matcher registered = REGISTERED_SYMBOLS.matcher(copyright_replaced);
            String registered_replaced = registered.replaceAll("\u00AE");

            Matcher tm_symbol = TRADEMARK_SYMBOLS.matcher(registered_replaced);
            String tm_replaced = tm_symbol.replaceAll("\u2122");
            input = tm_replaced;
        }

        return input;
    }

    /**
     * Creates a string read starting at the beginning of the file provided
     * as argument until the end of the file.
     *
     * @param file - File from which to read
     * @return A String of the input file's contents.
     */
    public static String read(File file) throws IOException {
        // The FileInputStream opened here is closed by read(InputStream).
        return read(new FileInputStream(file));
    }

    /**
     * Creates a string read starting at the beginning of the stream provided
     * as argument until the end of the inputstream. The stream is closed afterwards.
     *
     * @param in - a stream from which to read
     * @return A String of the input stream's contents.
     */
    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // All bytes are decoded at once with the platform default charset, so a character split
        // between two chunks stays whole. The finally block closes the stream even when a read fails.
        try {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) != -1; ) {
                out.write(b, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toString();
    }

    /**
     * This method replaces newline the string with the provided replacement
     *
     * @param input A string containing newlines
     * @param replacement The text to replace the newline with
     * @return A string where the newlines have been replaced
     */
    public static String replaceNewlines(String input, String replacement) {
        // The pattern matches the two-character text sequences backslash-r and backslash-n, not
        // real control characters. The combined backslash-r backslash-n alternative is tried
        // first, so that pair is replaced once, not twice. A null input throws.
        return NEWLINE_PATTERN.matcher(input).replaceAll(replacement);
    }
    
    /**
	 * Builds an old-style address-line from a list of fields 
	 */
	public static String generateDisplayAddress(Address address) {
		// A null address, or any exception while reading fields, gives "". Null fields are
		// skipped. The first line is followed by a comma and two spaces, so the fields A, B, C and
		// D give "A,  B, C D".
		if (address == null) return "";
		String add_line = "";
		try{
			if(address.getAddressLine(0) != null ){
				add_line = (address.getAddressLine(0) + ",  ");
			}
			
			String city = "";			
			if(address.getLocality() != null){
				city = address.getLocality() + ", ";				
			}
			
			String state = "";
			if(address.getAdminArea() != null){
				state = address.getAdminArea() + " ";
			}
			
			String postalCode = "";
			if(address.getPostalCode() != null){
				postalCode = address.getPostalCode();
			}
			return add_line + city + state + postalCode;
			
		}catch (Exception e) {
		}	
		return "";
	}
}
