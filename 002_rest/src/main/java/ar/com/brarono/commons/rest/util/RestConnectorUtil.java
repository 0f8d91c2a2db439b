package ar.com.brarono.commons.rest.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Utilities for HTTP logging. Provides log file creation, tagging, and header formatting for
 * JAX-RS clients.
 */
public class RestConnectorUtil {

    public static final int MAX_ENTITY_SIZE = 8192;

    /**
     * Maximum filename length (minus 4 for ".log" extension).
     */
    public static final int MAX_FILENAME_NO_EXT_SIZE = 255 - 4;

    /**
     * Generates a cache-safe base-36 value for request tracking and log file naming.
     * @return Base-36 string based on current system time.
     */
    public static String getCacheSafeValue() {
        // The value is milliseconds in base 36, for example 1000 ms gives "rs". Two calls in the
        // same millisecond give the same value.
        long ts = System.currentTimeMillis();

        return Long.toString(ts, 36);
    }


    /**
     * Constructs a log {@link File} object for request/response logging, including directory
     * creation if needed.
     * @param formattedDate Formatted date string (typically <code>yyyyMMdd-HHmmss-SSS</code>).
     * @param timestamp36 Unique identifier for this HTTP interaction.
     * @param serverClientTag Indicates whether the log is for client or server context.
     * @param requestResponseTag Indicates whether it is a request or response log.
     * @param tag Additional tag to describe the log (e.g., method and URI).
     * @return A {@link File} pointing to the target log file (will not create the file itself).
     * @throws IOException If the log directory cannot be created.
     */
    public static File getLogFile(String formattedDate, String timestamp36, String serverClientTag,
            String requestResponseTag, String tag) throws IOException {
        // The first 11 characters of "yyyyMMdd-HHmmss-SSS" are "yyyyMMdd-HH", so files are grouped
        // into one subdirectory per hour. The string must have at least 11 characters.
        String subdirTag = formattedDate.substring(0, 11);
        String logFilenameNoExt = "restconnector_" + serverClientTag + "_" + formattedDate + "_"
                + requestResponseTag + "_" + timestamp36
                + (tag != null ? "_" + tag : "");
        // The name is cut to 251 characters so it stays at 255 once ".log" is added. The cut falls
        // on the tag end, so long URIs sharing a prefix give the same tail.
        if(logFilenameNoExt.length() > MAX_FILENAME_NO_EXT_SIZE) {
            logFilenameNoExt = logFilenameNoExt.substring(0, MAX_FILENAME_NO_EXT_SIZE);
        }

        return new File(FilenameUtils.concat(getLogDirectory(subdirTag), logFilenameNoExt + ".log"));
    }

    /**
     * Retrieves (or creates) the directory for storing log files.
     * @return Directory path as a string.
     * @throws IOException if the directory cannot be created.
     */
    private static String getLogDirectory() throws IOException {
        return getLogDirectory(null);
    }

    /**
     * Retrieves (or creates) the directory for storing log files.
     * @param subdir Optional subdirectory under the log directory.
     * @return Directory path as a string.
     * @throws IOException if the directory cannot be created.
     */
    private static String getLogDirectory(String subdir) throws IOException {
        // The property must be set; Paths.get with a null first element throws
        // NullPointerException.
        String jbossLogDir = System.getProperty("jboss.server.log.dir");
        Path path;
        if(subdir != null) {
            path = Paths.get(jbossLogDir, "io", subdir);
        } else {
            path = Paths.get(jbossLogDir, "io");
        }
        File logDirectory = new File(path.toUri());
        if(!logDirectory.exists()) {
            boolean result = logDirectory.mkdirs();
            if(!result) {
                throw new IOException("No se pudo crear el directorio de log [" + logDirectory + "]");
            }
        }
        return logDirectory.getAbsolutePath();
    }

    /**
     * Constructs a detailed tag for log file naming using the HTTP method and URI.
     * @param method HTTP method (GET, POST, etc.).
     * @param uri The request URI string.
     * @return Shortened tag for log file naming.
     */
    public static String createTag(String method, String uri) {
        uri = uri.replace("?", "_").replace("&", "_").replace("//", "").replace("https", "")
                .replace("http", "").replace(":", "").replace("=", "_").replace("/", "_")
                .replace(".", "_").replace(",", "_").replace("__", "_")
                ;
        // Known methods become three letters so the tag prefix has a fixed width; a null method
        // gives three spaces.
        if(method != null) {
            switch (method.toUpperCase()) {
            case "GET":
                method = "GET";
                break;
            case "POST":
                method = "POS";
                break;
            case "PUT":
                method = "PUT";
                break;
            case "DELETE":
                method = "DEL";
                break;
            case "HEAD":
                method = "HEA";
                break;
            case "OPTIONS":
                method = "OPT";
                break;
            case "PATCH":
                method = "PAT";
                break;
            default:
                method = "UNK";
                break;
            }
        } else {
            method = "   ";
        }
        return method + "_" + uri;
    }

    /**
     * Formats a set of JAX-RS headers into a single string for logging.
     * @param headers A {@link MultivaluedMap}<String, Object> of HTTP headers.
     * @return A pipe-delimited string of headers and their values.
     */
    public static String getHeadersStringObject(MultivaluedMap<String, Object> headers) {
        if(headers == null) {
            return "";
        }

        StringBuilder result = new StringBuilder();
        String sep = "";

        for (String headerKey : headers.keySet()) {
            List<Object> values = headers.get(headerKey);
            sep = getHeaderValues(result, sep, headerKey, values);
        }
        return result.toString();
    }

    /**
     * Formats a set of JAX-RS headers into a single string for logging.
     * @param headers A {@link MultivaluedMap}<String, String> of HTTP headers.
     * @return A pipe-delimited string of headers and their values.
     */
    public static String getHeadersStringString(MultivaluedMap<String, String> headers) {
        if(headers == null) {
            return "";
        }

        StringBuilder result = new StringBuilder();
        String sep = "";

        for (String headerKey : headers.keySet()) {
            List<String> values = headers.get(headerKey);
            // The values are copied because a List<String> cannot be passed as a List<Object>.
            sep = getHeaderValues(result, sep, headerKey, new ArrayList<>(values));
        }
        return result.toString();
    }

    /**
     * Appends one header and its values to the result and returns the separator for the next one.
     */
    private static String getHeaderValues(StringBuilder result, String sep, String headerKey,
            List<Object> values) {
        // Example output: "Accept:[a;b]|Host:x". A single value has no brackets, and null or empty
        // values leave just "key:".
        result.append(sep).append(headerKey).append(":");
        if(values != null && values.size() > 0) {
            if(values.size() > 1) {
                result.append("[");
            }
            String valueSep = "";
            for (Object value : values) {
                result.append(valueSep).append(value);
                valueSep = ";";
            }
            if(values.size() > 1) {
                result.append("]");
            }
        }
        // The first header gets "" and every later one gets "|", so no separator leads or trails.
        sep = "|";
        return sep;
    }

    public static String getBasicAuthHeader(String user, String pass) {
        if(user == null) {
            user = "";
        }
        if(pass == null) {
            pass = "";
        }
        String authString = user + ":" + pass;
        // getBytes() uses the platform default charset, which decides how non-ASCII credentials
        // are encoded.
        String authStringEnc = Base64.getEncoder().encodeToString(authString.getBytes());
        return "Basic " + authStringEnc;
    }

    /**
     * Returns a formatted date string for log naming and traceability.
     * @param date The {@link Date} to format.
     * @return Formatted date string (yyyyMMdd-HHmmss-SSS).
     */
    public static String getFormattedDate(Date date) {
        return DateFormatUtils.format(date, "yyyyMMdd-HHmmss-SSS");
    }


}
