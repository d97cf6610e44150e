/*
 * Builds a small encrypted textbook package on disk for Robolectric tests. write lays out the
 * configuration, unit list, cover and three page images under a folder. install does that in the
 * app's external files folder and records the folder in the "DATA" preferences as the current
 * book. Most files go through put, which encrypts with CipherUtils' transformation and key before
 * plain writes the bytes; only the cover is written unencrypted. zip packs any folder into an
 * archive whose entry names are relative to that folder, and png supplies the single-colour images
 * used for the cover and pages.
 */
package com.melretor.reading.readingbook;

import android.content.Context;

import com.melretor.reading.readingbook.utils.CipherUtils;

import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/** Makes a small textbook package the way the app reads it: encrypted with CipherUtils' key. */
public class TestBook {

    public static final String ID = "b1";
    public static final String NAME = "测试英语三年级";

    /** configuration.json with the given version, three pages, the first two free, all exercises on. */
    public static String configuration(int version) {
        // The version is inserted as a bare JSON number. Other tests make variants by
        // string-replacing "b1", NAME and flag text such as "fillInTheBlanksFlag\":1", so those
        // exact substrings must stay as they are here.
        return "{\"name\":\"" + NAME + "\",\"bookid\":\"" + ID + "\",\"version\":" + version
                + ",\"units\":\"Unit 1,Unit 2\",\"bookPageSum\":3,\"memberStartsBilling\":2,"
                + "\"wordSortingFlag\":1,\"englishTranslationChineseFlag\":1,\"fillInTheBlanksFlag\":1,"
                + "\"dictationWordFlag\":1,\"foolowUpFlag\":1}";
    }

    /**
     * In each unit object, n matches the number of lesson entries that follow it: 2 for Unit 1 and
     * 1 for Unit 2.
     */
    public static final String UNITS = "{\"uintmanagement\":["
            + "{\"t\":\"Unit 1\",\"h\":\"u1\",\"n\":2,\"Lesson A\":\"1\",\"Lesson B\":\"2\"},"
            + "{\"t\":\"Unit 2\",\"h\":\"u2\",\"n\":1,\"Lesson C\":\"3\"}]}";

    /** The folder a downloaded book unzips into: external files dir + "/" + id + "/". */
    public static File folder() {
        // The returned path has no trailing slash; install adds "/" when it stores the path, and
        // tests compare against that form.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), ID);
    }

    /** Writes the package's common files (configuration, cover, uintpage, page images p1..p3: the reader counts
     *  from p0, which is left out as a lost file). */
    public static File write(File folder, int version) throws Exception {
        put(folder, "configuration.json", configuration(version));
        // The cover goes through plain, so unlike every other file here it is stored unencrypted.
        plain(folder, "book_cover.png", png(0xFF3366CC));
        put(folder, "textbook_configuration/uintpage", UNITS);
        for (int page = 1; page <= 3; page++)
            put(folder, "book/p" + page + ".data", png(0xFF000000 | page * 0x404040));
        return folder;
    }

    /** Writes the book into the app's folder and makes it the current textbook, as a download would. */
    public static File install() throws Exception {
        File folder = write(folder(), 1);
        // commit writes synchronously, so the value is stored before the activity is started and
        // reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("DATA", Context.MODE_PRIVATE).edit()
                .putString("CurrentTextbookFolder", folder.getPath() + "/").commit();
        return folder;
    }

    public static void put(File folder, String path, String text) throws Exception {
        put(folder, path, text.getBytes(StandardCharsets.UTF_8));
    }

    public static void put(File folder, String path, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(CipherUtils.TRANSFORMATION);
        // This must mirror the app's decryption: the key is the UTF-8 bytes of CipherUtils.KEY,
        // used as an AES key with CipherUtils.TRANSFORMATION. Changing either one in CipherUtils
        // changes every file this helper writes.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CipherUtils.KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        plain(folder, path, cipher.doFinal(data));
    }

    public static void plain(File folder, String path, byte[] data) throws IOException {
        File file = new File(folder, path);
        // Creates intermediate folders for nested paths such as "book/p1.data" or
        // "textbook_configuration/uintpage"; folders that already exist are left as they are.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    /** A 64x96 page image (640x960 in proportion) of one colour. */
    public static byte[] png(int argb) throws IOException {
        BufferedImage image = new BufferedImage(64, 96, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 96; y++)
                image.setRGB(x, y, argb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    public static void zip(File folder, File zip) throws IOException {
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // All regular files are collected first, and each entry name is relativized against
            // the folder. The archive root therefore matches the package root, for example
            // configuration.json sits at the top level.
            for (File file : Files.walk(folder.toPath()).map(p -> p.toFile()).filter(File::isFile).toArray(File[]::new)) {
                out.putNextEntry(new ZipEntry(folder.toPath().relativize(file.toPath()).toString()));
                out.write(Files.readAllBytes(file.toPath()));
                out.closeEntry();
            }
        }
    }
}
