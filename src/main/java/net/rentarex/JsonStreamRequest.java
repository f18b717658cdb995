/*
 * OkHttp request body built from a template whose "<?>" placeholders are filled by streams that
 * MobileFormsUtils.openInputStream opens for each dynamic value with the method code. The
 * constructor chains literal parts and value streams in order into one ChainedInputStream.
 * contentType picks JSON or octet stream from the method code. writeTo copies the whole chain into
 * the sink and closes it, so the chain is read through once.
 */
package net.rentarex;

import android.util.Log;

import app.m1x.submit.HttpClient;
import net.dortavo.ChainedInputStream;
import app.forms.util.MobileFormsUtils;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

public class JsonStreamRequest extends RequestBody
{
    public final boolean isPost;
    public final ChainedInputStream stream;

    public JsonStreamRequest(int method, String delimiterStringData, String... dynamicValues)
    {
        // A limit of -1 keeps trailing empty parts: "a<?>b<?>" splits into "a", "b" and "", three
        // parts for two values.
        String[] parts = delimiterStringData.split(Pattern.quote("<?>"), -1);

        // A template of just "<?>" would split into two empty parts; this case sends the single
        // value stream without them.
        if ("<?>".equals(delimiterStringData) && dynamicValues.length == 1)
        {
            /*
             * Only one big body
             */
            stream = new ChainedInputStream(MobileFormsUtils.openInputStream(method, dynamicValues[0]));

        } else
        {
            // n placeholders give n + 1 parts, so the number of values must be exactly one less
            // than the number of parts.
            if (dynamicValues.length + 1 != parts.length)
            {
                throw new RuntimeException("Invalid json request");
            }

            // Literal parts and dynamic values alternate, starting with a literal part
            int chainedParts = dynamicValues.length + parts.length;
            // For {"id":<?>,"v":<?>} with two values there are five streams: part, value, part,
            // value, part.
            InputStream[] streams = new InputStream[chainedParts];

            int partIndex = 0;
            int paramIndex = 0;
            int streamIndex = 0;
            for (int x = 0; x < chainedParts; x++)
            {
                // Even positions hold literal parts and odd positions hold values, so the chain
                // starts and ends with a literal part.
                if (x % 2 == 0)
                {
                    String jsonPart = parts[partIndex];
                    try
                    {
                        streams[streamIndex] = new ByteArrayInputStream(jsonPart.getBytes("utf-8"));
                    } catch (UnsupportedEncodingException e)
                    {
                        // If encoding fails, the slot stays null, and ChainedInputStream skips
                        // null entries.
                        Log.e("StreamChuckedHelper", "Error encoding string", e);
                    }
                    partIndex++;
                } else
                {
                    streams[streamIndex] = MobileFormsUtils.openInputStream(method, dynamicValues[paramIndex]);
                    paramIndex++;
                }
                streamIndex++;
            }

            stream = new ChainedInputStream(streams);
        }

        // Methods 0 and 2 count as post, which only changes the content type returned by contentType().
        isPost = (method == 0 || method == 2);
    }

    @Override
    public MediaType contentType()
    {
        return (isPost) ? HttpClient.jsonMimeType : HttpClient.octetStreamMimeType;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException
    {
        // This stays null if Okio.source throws, and it is handed to the finally block either way.
        Source source = null;
        try
        {
            source = Okio.source(stream);
            sink.writeAll(source);

        } finally
        {
            // Closing the source also closes the chained stream and every stream left in it.
            Util.closeQuietly(source);
        }
    }
}
