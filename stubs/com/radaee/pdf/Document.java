package com.radaee.pdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Stand-in for the PDF renderer's document (the renderer is served nowhere). Open reads the file,
 * refuses what is not a PDF and encrypted files (it decrypts none), and counts the file's pages,
 * looking also into its compressed object streams; each page takes the size of the first media
 * box the file gives (US letter when it gives none).
 */
public class Document {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-.\\d]+)\\s+([-.\\d]+)\\s+([-.\\d]+)\\s+([-.\\d]+)");
    private static final Pattern STREAM = Pattern.compile("(?<!end)stream\\r?\\n(.*?)endstream", Pattern.DOTALL);

    private int pageCount;
    private float pageWidth = 612;
    private float pageHeight = 792;

    /** 0 when open; -2 encrypted, -3 not a PDF or no pages, -10 the file can't be read. */
    public int Open(String path, String password) {
        String text;
        try {
            text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            return -10;
        }
        if (!text.startsWith("%PDF-")) {
            return -3;
        }
        if (text.contains("/Encrypt")) {
            return -2;
        }
        StringBuilder all = new StringBuilder(text);
        Matcher stream = STREAM.matcher(text);
        while (stream.find()) {
            all.append(inflate(stream.group(1).getBytes(StandardCharsets.ISO_8859_1)));
        }
        Matcher page = PAGE.matcher(all);
        while (page.find()) {
            pageCount++;
        }
        Matcher box = MEDIA_BOX.matcher(all);
        if (box.find()) {
            pageWidth = Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1));
            pageHeight = Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2));
        }
        return pageCount > 0 ? 0 : -3;
    }

    /** A stream's text when it is deflated; "" when it is not. */
    private static String inflate(byte[] data) {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            while (!inflater.finished() && !inflater.needsInput()) {
                out.write(buffer, 0, inflater.inflate(buffer));
            }
        } catch (DataFormatException e) {
            return "";
        } finally {
            inflater.end();
        }
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    public int GetPageCount() {
        return pageCount;
    }

    public float GetPageWidth(int pageno) {
        return pageWidth;
    }

    public float GetPageHeight(int pageno) {
        return pageHeight;
    }

    public void Close() {
        pageCount = 0;
    }
}
