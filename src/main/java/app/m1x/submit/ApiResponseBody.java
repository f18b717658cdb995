package app.m1x.submit;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.InflaterInputStream;

/**
 * Body of a web service reply. For a streamed reply the body is the path of the deflate-compressed
 * temporary file that WebServiceConsumer.processResponse wrote; otherwise it is the body text.
 */
public class ApiResponseBody implements Closeable {

    /**
     * The body text, or the path of the temporary file when isFile is set. Null when no reply was
     * read (buffered or failed calls).
     */
    public final String body;

    public final boolean isFile;

    public Reader reader;

    public ApiResponseBody(String body) {
        this(body, false);
    }

    public ApiResponseBody(String body, boolean isFile) {
        this.body = body;
        this.isFile = isFile;
    }

    /**
     * Opens a reader over the body: the temporary file is inflated while read.
     */
    public Reader toReader() throws IOException {
        if (isFile) {
            reader = new InputStreamReader(new InflaterInputStream(new FileInputStream(body)), StandardCharsets.UTF_8);
        } else {
            reader = new StringReader(body);
        }
        return reader;
    }

    /**
     * Closes the reader opened by toReader and deletes the temporary file of a streamed reply.
     */
    @Override
    public void close() {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                // Nothing
            }
            reader = null;
        }
        if (isFile && body != null) {
            new File(body).delete();
        }
    }
}
