/*
 * Maps HTTP content-coding names to stream wrappers. wrapEncoder and compress produce deflate or
 * gzip output, while wrapDecoder, readDecoded and decompress turn br, deflate or gzip input back
 * into text. Empty or "identity" encodings pass data through unchanged, and any other name makes
 * the wrappers throw IOException. compress logs any failure and returns null; readDecoded does the
 * same for failures while reading, but an unknown encoding still throws from it.
 */
package com.rm20.lt;

import android.text.TextUtils;

import org.brotli.dec.BrotliInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ContentEncodings
{
    public static OutputStream wrapEncoder(OutputStream stream, String encoding) throws IOException
    {
        if (TextUtils.isEmpty(encoding))
        {
            return stream;
        }

        // Brotli is not supported for encoding
        switch (encoding)
        {
            // Names are matched exactly and case-sensitively, so "GZIP" or a list such as "gzip,
            // br" falls to the default branch and throws.
            case "deflate":
                return new DeflaterOutputStream(stream);

            case "gzip":
                return new GZIPOutputStream(stream);

            case "identity":
                return stream;

            default:
                throw new IOException("No encoder available for " + encoding);
        }
    }

    public static String acceptEncodingHeader()
    {
        return AppUtils.join(", ", "br", "", "gzip");
    }

    public static String readDecoded(InputStream stream, String encodingHeaderValue) throws IOException
    {
        // An empty header yields null rather than the raw text, unlike decompress, which handles
        // that case itself.
        if (TextUtils.isEmpty(encodingHeaderValue)) return null;

        // Called outside the try, so an unsupported encoding propagates as IOException instead of
        // being logged.
        InputStream wrapped = ContentEncodings.wrapDecoder(stream, encodingHeaderValue);

        try (ByteArrayOutputStream output = new ByteArrayOutputStream())
        {
            AppUtils.copyStream(wrapped, output);
            // Decoded bytes become text using the platform default charset.
            return output.toString();
        }
        catch (Exception ex)
        {
            Logger.logError("readDecoded " + encodingHeaderValue, ex);
        }

        return null;
    }

    public static byte[] compress(byte[] rawData, String encoding)
    {
        if (TextUtils.isEmpty(encoding) || TextUtils.equals(encoding, "identity"))
        {
            return rawData;
        }

        byte[] result = null;

        try (ByteArrayOutputStream ostream = new ByteArrayOutputStream())
        {
            try (OutputStream compressedStream = ContentEncodings.wrapEncoder(ostream, encoding))
            {
                compressedStream.write(rawData);
                // Closing the compressor writes the deflate or gzip trailer, so the buffer must be
                // read only after this line or the output would be truncated.
                compressedStream.flush();
                compressedStream.close();

                result = ostream.toByteArray();
            }
            finally
            {
                ostream.close();
            }
        }
        catch (Exception ex)
        {
            Logger.logError("compress to " + encoding, ex);
        }

        return result;
    }

    public static InputStream wrapDecoder(InputStream stream, String encodingWithParams) throws IOException
    {
        if (TextUtils.isEmpty(encodingWithParams) || "identity".equals(encodingWithParams))
        {
            return stream;
        }

        // The whole header value is compared, so parameters are not stripped before matching.
        switch (encodingWithParams)
        {
            case "br":
                return new BrotliInputStream(stream);

            case "deflate":
                return new InflaterInputStream(stream);

            case "gzip":
                return new GZIPInputStream(stream);

            default:
                throw new IOException("No decoder available for " + encodingWithParams);
        }
    }

    public static String decompress(byte[] rawData, String encoding) throws IOException
    {
        // An empty encoding is decoded with String's default charset; every other value goes
        // through readDecoded, so "identity" passes through there.
        if (TextUtils.isEmpty(encoding))
        {
            return new String(rawData);
        }

        return readDecoded(new ByteArrayInputStream(rawData), encoding);
    }
}
