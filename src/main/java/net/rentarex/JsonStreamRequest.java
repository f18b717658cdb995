package net.rentarex;

import android.util.Log;

import app.m1x.submit.HttpClient;
import net.dortavo.ChainedInputStream;
import app.forms.util.MobileFormsUtils;

import i.t;
import i.y;

import j.f_2;
import j.m;
import j.o;
import j.u;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

public class JsonStreamRequest extends y
{
    public final boolean isPost;
    public final ChainedInputStream stream;

    public JsonStreamRequest(int method, String delimiterStringData, String... dynamicValues)
    {
        // The "<?>" marker is a literal, so it is quoted because "?" has a meaning in regular
        // expressions.
        String[] parts = delimiterStringData.split(Pattern.quote("<?>"));

        // A template made of the marker alone sends the single dynamic value as the whole body.
        if ("<?>".equals(delimiterStringData) && dynamicValues.length == 1)
        {
            /*
             * Only one big body
             */
            stream = new ChainedInputStream(MobileFormsUtils.openStream(method, dynamicValues[0]));

        } else
        {
            // Each dynamic value must sit between literal parts, so n values need n + 1 parts. For
            // example, "a<?>b" with one value gives the parts "a" and "b".
            if (dynamicValues.length + 1 != parts.length)
            {
                throw new RuntimeException("Invalid json request");
            }

            // Literal parts and dynamic values alternate, starting with a literal part
            int chainedParts = dynamicValues.length + parts.length;
            // For example, 2 values and 3 parts give 5 streams: part, value, part, value, part.
            InputStream[] streams = new InputStream[chainedParts];

            int partIndex = 0;
            int paramIndex = 0;
            int streamIndex = 0;
            for (int x = 0; x < chainedParts; x++)
            {
                if (x % 2 == 0)
                {
                    String jsonPart = parts[partIndex];
                    try
                    {
                        streams[streamIndex] = new ByteArrayInputStream(jsonPart.getBytes("utf-8"));
                    } catch (UnsupportedEncodingException e)
                    {
                        // The slot stays null here, and ChainedInputStream skips null entries.
                        Log.e("StreamChuckedHelper", "Error encoding string", e);
                    }
                    partIndex++;
                } else
                {
                    streams[streamIndex] = MobileFormsUtils.openStream(method, dynamicValues[paramIndex]);
                    paramIndex++;
                }
                streamIndex++;
            }

            stream = new ChainedInputStream(streams);
        }

        // Methods 0 and 2 count as post, which only changes the content type returned by b().
        isPost = (method == 0 || method == 2);
    }

    @Override
    public t b()
    {
        return (isPost) ? HttpClient.JSON : HttpClient.OCTET_STREAM;
    }

    @Override
    public void c(f_2 sink) throws IOException
    {
        // This stays null if m.g throws, and it is handed to the finally block either way.
        j.t source = null;
        try
        {
            source = m.g(stream, new u());
            ((o) sink).d(source);

        } finally
        {
            i.d0.c_2.f(source);
        }
    }
}
