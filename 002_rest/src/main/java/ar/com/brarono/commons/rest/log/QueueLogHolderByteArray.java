/*
 * Holds one request or response body together with the file it belongs in, and writes it when
 * log() is called by whoever drains the queue. Files.write creates the file or truncates an
 * existing one. A failure is logged with the path, the call id and the log line and is not
 * rethrown, so one failed write does not stop the others.
 */
package ar.com.brarono.commons.rest.log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Bytes a escribir en un archivo de log cuando el QueuedLogWriter lo indique.
 */
public class QueueLogHolderByteArray implements QueueLogHolder {
    private static final Logger log = LogManager.getLogger(QueueLogHolderByteArray.class);

    private final byte[] bytes;
    private final String filePath;
    private final String logLine;
    private final String timestamp36;

    public QueueLogHolderByteArray(byte[] bytes, String filePath, String logLine, String timestamp36) {
        this.bytes = bytes;
        this.filePath = filePath;
        this.logLine = logLine;
        this.timestamp36 = timestamp36;
    }

    @Override
    public void log() {
        try {
            Files.write(Paths.get(filePath), bytes);
        } catch (IOException e) {
            log.error("No se pudo escribir el log [" + filePath + "] de [" + timestamp36 + "]: "
                    + logLine, e);
        }
    }
}
