package it.dordalix.booktab.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class KitabooUtils {


    /**
     * The key is the last four ISBN characters plus a fixed suffix, Base64-encoded and cut to 9
     * characters. An ISBN shorter than 4 characters throws.
     */
    public static String getSecret(String isbn13)
    {
        String str = isbn13.substring(isbn13.length() - 4) + "examplesalt";
        String baseStr = Base64.encodeToString(str.getBytes(),
                Base64.DEFAULT);
        return baseStr.substring(0, 9);
    }

    private static int byteArrayToInt(byte[] b) {
        // ByteBuffer reads big-endian, so bytes 00 00 01 00 give 256.
        return ByteBuffer.wrap(b).getInt();
    }

    /**
     * Layout is a 4-byte header length, the Base64 Blowfish header, then a plain body. Only the
     * header is decrypted, then placed back in front of the body. For example, 1000 bytes with
     * headerSize 200 leave a 796-byte body.
     */
    public static byte[] decryptHeaderBlowFish(byte[] content, String secret) throws Exception
    {
        // estraggo l'header
        byte[] headerSizeByte = new byte[4];
        for (int i = 0; i < 4; i++)
            headerSizeByte[i] = content[i];

        int headerSize = byteArrayToInt(headerSizeByte);
        android.util.Log.d("BOOKTAB", "headerSize: " + headerSize);

        byte[] header = new byte[headerSize];
        // Content shorter than 4 + headerSize bytes makes these copies throw.
        System.arraycopy(content, headerSizeByte.length, header, 0, headerSize);

        // estraggo il corpo
        byte[] body = new byte[content.length - headerSize - headerSizeByte.length];
        System.arraycopy(content, headerSize + headerSizeByte.length, body, 0, body.length);

        // decripto l'header
        header = decryptBlowFish(header, secret);

        // ricompongo il contenuto
        byte[] pdf = new byte[header.length + body.length];
        System.arraycopy(header, 0, pdf, 0, header.length);
        System.arraycopy(body, 0, pdf, header.length, body.length);

        return pdf;

    }


    public static byte[] decryptBlowFish(byte[] badWord, String secret) throws Exception
    {
        byte[] decrypted = null;

        // The transformation names no mode or padding, so the provider defaults apply. They must
        // match how the header was encrypted.
        SecretKeySpec skeyspec = new SecretKeySpec(secret.getBytes(), "Blowfish");

        Cipher cipher = Cipher.getInstance("Blowfish");
        cipher.init(Cipher.DECRYPT_MODE, skeyspec);
        // The input is Base64 text, decoded before decryption, so the output is shorter than the
        // input.
        String word = new String(badWord, "UTF-8");
        byte[] encrypted = Base64.decode(word, Base64.DEFAULT);
        decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }//fine metodo



    public static byte[] decompress(byte[] bytes) throws IOException
    {
        InputStream in            = new ByteArrayInputStream(bytes);
        GZIPInputStream gzipIn    = new GZIPInputStream(in, 32);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int next                  = 0;
        // Reads one byte at a time until -1, so the whole stream is inflated into memory.
        while (next != -1)
        {
            next = gzipIn.read();
            if (next != -1)
            {
                out.write(next);
            }
        }
        out.close();
        gzipIn.close();
        in.close();
        return out.toByteArray();
    }



    public static byte[] loadContent(File baseDir, String fileName) throws IOException
    {
        android.util.Log.d("TAG", "BASEDIR: " + baseDir + " fileName: " +fileName);

        File file = new File(baseDir, fileName);

        // Falls back by swapping the first path segment for "base". replace changes every
        // occurrence of that text in the absolute path, not just the segment.
        if (!file.exists()) {
            // fall back to "base" in place of the first path segment
            String[] path  = fileName.split("/");
            String subdir  = path[0];
            String newPath = file.getAbsolutePath().replace(subdir, "base");
            file = new File (newPath);
        }

        // read the file contents
        InputStream input = null;
        try
        {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            input = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int bytesRead;
            while(-1 != (bytesRead = input.read(buffer)))
            {
                output.write(buffer, 0, bytesRead);
            }
            output.flush();
            return output.toByteArray();
        }
        catch (FileNotFoundException e)
        {
            // A missing file returns null rather than throwing. Other IOExceptions propagate after
            // the stream is closed.
            android.util.Log.e("BOOKTAB", "File " + fileName + " not found", e);
        }
        finally
        {
            if (input != null)
            {
                input.close();
            }
        }
        return null;
    }



}//fine classe
