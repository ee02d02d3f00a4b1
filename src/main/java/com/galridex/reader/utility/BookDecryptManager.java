package com.galridex.reader.utility;

import android.content.Context;
import android.webkit.WebResourceResponse;

import org.apache.commons.io.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads a downloaded fixed-format or reflow book from the folder its archive
 * (<base>/<user>/<bookId>.spk) is unzipped into (<base>/<user>/<bookId>/), the way
 * PdfFileDecryptManager reads PDF books: file names are hex ciphertext of the plain names and
 * every file is AES/CBC encrypted with a key derived from its plain name and the book id. All key
 * and IV material comes from the native 'hello-jni' library.
 *
 * Plain names inside the book: "toc.json", "meta.json", "documents/{sectionId}.html" for the
 * pages, and "assets/..." / "styles/..." for images, fonts and style sheets (the pages refer to
 * them as ../assets and ../styles, which the reader rewrites to .../readerapi/assets|styles URLs).
 *
 * One book is open per process. The instance opened by the reader is also the one the image
 * zoomer uses for the book's images.
 */
public class BookDecryptManager {

    private static BookDecryptManager sInstance;

    private final String bookId;
    private final File bookFolder;
    private final Map<String, String> filesMap = new HashMap<String, String>();

    // Loads the native library that provides the key and IV material. The native methods below
    // fail unless it is loaded.
    static {
        System.loadLibrary("hello-jni");
    }

    public static synchronized BookDecryptManager getInstance(Context context, String bookID, String path) {
        if (sInstance == null || sInstance.bookFolder == null || !sInstance.bookId.equals(bookID)) {
            File folder = new File(path);
            sInstance = new BookDecryptManager(bookID, folder.isDirectory() ? folder : null);
        }
        return sInstance;
    }

    /**
     * The book opened by the reader; without one, a manager that finds no asset.
     */
    public static synchronized BookDecryptManager getInstanceForImageZoom() {
        if (sInstance == null) {
            return new BookDecryptManager("", null);
        }
        return sInstance;
    }

    public static synchronized void destroyInstance(Context context) {
        sInstance = null;
    }

    private BookDecryptManager(String bookID, File folder) {
        bookId = bookID;
        bookFolder = folder;
        if (bookFolder == null) {
            return;
        }
        try {
            // Map each decrypted file name to its encrypted name (its path in the folder)
            SecretKeySpec fileNameKey = getFileNameDecryptKey();
            byte[] iv = getEncryptedIV();
            for (File file : FileUtils.listFiles(bookFolder, null, true)) {
                String name = bookFolder.toURI().relativize(file.toURI()).getPath();
                String plainName = decryptFileName(name, fileNameKey, iv);
                if (plainName != null) {
                    filesMap.put(plainName, name);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getToc() throws IOException {
        return new String(getContent("toc.json"), "UTF-8");
    }

    public String getMeta() throws IOException {
        return new String(getContent("meta.json"), "UTF-8");
    }

    /**
     * HTML of one page (section) of the book; "" when the page is missing or does not decrypt.
     */
    public String getSection(String sectionId) throws IOException {
        return new String(getContent("documents/" + sectionId + ".html"), "UTF-8");
    }

    /**
     * A book asset requested by a page or the image zoomer, or null (let the WebView load it) when
     * the URL names no entry of this book.
     */
    public WebResourceResponse getAsset(String url) {
        if (bookFolder == null || url == null) {
            return null;
        }
        String name = getAssetName(url);
        if (name == null || !filesMap.containsKey(name)) {
            return null;
        }
        try {
            byte[] content = getContent(name);
            return new WebResourceResponse(Utility.getMimeType(name), "UTF-8", new ByteArrayInputStream(content));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private String getAssetName(String url) {
        String path = url;
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        try {
            path = URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return null;
        }
        int index = path.indexOf("/assets/");
        if (index < 0) {
            index = path.indexOf("/styles/");
        }
        if (index >= 0) {
            return path.substring(index + 1);
        }
        index = path.indexOf("/readerapi/");
        if (index >= 0) {
            return path.substring(index + "/readerapi/".length());
        }
        return null;
    }

    private byte[] getContent(String name) throws IOException {
        String fileName = filesMap.get(name);
        if (bookFolder == null || fileName == null) {
            return new byte[0];
        }
        File file = new File(bookFolder, fileName);
        if (!file.isFile()) {
            return new byte[0];
        }
        return decryptBookContent(FileUtils.readFileToByteArray(file), name);
    }

    private byte[] decryptBookContent(byte[] contents, String contentName) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, getBookContentDecryptKey(contentName), new IvParameterSpec(getEncryptedIV()));
            return cipher.doFinal(contents);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failed decrypt gives empty content, as in PdfFileDecryptManager.
        return new byte[0];
    }

    private String decryptFileName(String encryptedFileName, SecretKeySpec secretKeySpec, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
            return new String(cipher.doFinal(hexStringToByteArray(encryptedFileName)), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private SecretKeySpec getFileNameDecryptKey() throws NoSuchAlgorithmException, UnsupportedEncodingException {
        return new SecretKeySpec(sha1First16(generateFilenameDecryptKeyFromJNI(bookId)), "AES");
    }

    private SecretKeySpec getBookContentDecryptKey(String contentName) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        return new SecretKeySpec(sha1First16(getBookContentDecryptKeyFromJNI(contentName, bookId)), "AES");
    }

    private byte[] getEncryptedIV() throws NoSuchAlgorithmException, UnsupportedEncodingException {
        return sha1First16(getEncryptedIVFromJNI());
    }

    // The SHA-1 digest is 20 bytes; the first 16 make the AES-128 key or the IV.
    private byte[] sha1First16(String value) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        return Arrays.copyOf(sha.digest(value.getBytes("UTF-8")), 16);
    }

    private byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i + 1 < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Native methods implemented by the 'hello-jni' library.
     */
    public native String getBookContentDecryptKeyFromJNI(String name, String id);

    public native String generateFilenameDecryptKeyFromJNI(String id);

    public native String getEncryptedIVFromJNI();
}
