/*
 * Decrypts and locates course content that lives either in a plain directory or in a document tree
 * reached through a content resolver; static fields record which of the two the current course
 * uses. Metadata JSON, key files and page images are decrypted with AES/CBC; each key is the SHA-1
 * of a string from the native library, cut to 16 bytes, with an IV built the same way. The
 * singleton is rebuilt whenever another course id is requested. In document mode,
 * getVideoIndexFilePath or getAudioIndexFilePath must run first, because they set currentVideoId,
 * which getHlsKey and getContentUri then read.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import androidx.documentfile.provider.DocumentFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class CourseDecryptManager {
    public static CourseDecryptManager sInstance;
    /**
     * These fields are static, so a getInstance call for a new course also changes what any
     * earlier returned instance sees.
     */
    private static String courseId;
    private static File courseFile;
    private static boolean isContentUri = false;
    private static Context context;
    private static DocumentFile courseDocument;
    /**
     * Per-instance, so it is lost when the singleton is replaced; only the document-mode branches
     * of the index lookups assign it.
     */
    private String currentVideoId;

    /**
     * Builds a new instance only when none exists or the id differs, so a second call with the
     * same id but another location keeps the first courseFile.
     */
    public synchronized static CourseDecryptManager getInstance(String Id, String courseFileLocation) {
        if (sInstance == null || !courseId.equals(Id)) {
            isContentUri = false;
            courseId = Id;
            courseFile = new File(courseFileLocation);
            sInstance = new CourseDecryptManager();
        }
        return sInstance;
    }

    /**
     * Same reuse rule as the file-path variant; the context is stored statically and later serves
     * the content resolver and SessionUtility.
     */
    public synchronized static CourseDecryptManager getInstance(Context ctx, String Id, DocumentFile documentFile) {
        if (sInstance == null || !courseId.equals(Id)) {
            isContentUri = true;
            context = ctx;
            courseId = Id;
            courseDocument = documentFile;
            sInstance = new CourseDecryptManager();
        }
        return sInstance;
    }

    /**
     * Only the singleton reference is dropped; the static course fields keep their values until
     * the next getInstance call, which rebuilds because sInstance is null.
     */
    public static synchronized void destroyInstance(Context context) {
        if (sInstance == null)
            return;
        sInstance = null;
    }

    /**
     * Reads <videoID>.json under courseFile as plain UTF-8 with no decryption, and gives "" when
     * the file is missing.
     */
    public String getVideoMetaJsonById(String videoID) throws IOException {
        String videoJson = "";
        File jsonFile = new File(courseFile, videoID + ".json");
        if (jsonFile.exists()) {
            byte[] content = FileUtils.readFileToByteArray(jsonFile);
            videoJson = new String(content, "UTF-8");
        }
        return videoJson;
    }

    /**
     * The file name "<videoID>.json" is itself the input to the key derivation, so the same name
     * must be used to decrypt as was used to encrypt. A missing file gives "", and so does a
     * failed decryption, because decryptCourseContent returns an empty array.
     */
    public String getJsonById(String videoID) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        String videoJson = "";
        if (isContentUri) {
            if (courseDocument == null)
                return videoJson;
            DocumentFile jsonDocument = courseDocument.findFile(videoID + ".json");
            if (jsonDocument != null && jsonDocument.exists()) {
                ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(jsonDocument.getUri(), "rw");
                byte[] content;
                // Closing this stream also closes the file descriptor it wraps.
                try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pfd)) {
                    content = IOUtils.toByteArray(in);
                }
                videoJson = new String(decryptCourseContent(content, videoID + ".json"), "UTF-8");
            }
        } else {
            File jsonFile = new File(courseFile, videoID + ".json");
            if (jsonFile.exists()) {
                byte[] content = FileUtils.readFileToByteArray(jsonFile);
                videoJson = new String(decryptCourseContent(content, videoID + ".json"), "UTF-8");
            }
        }
        return videoJson;
    }

    public String getPdfPasswordById(String pdfId) {
        String pdfPassword="";
        try {
            // An empty string from getJsonById makes the JSONObject constructor throw, which the
            // catch turns into "".
            JSONObject metaJson = new JSONObject(getJsonById(pdfId));
            // A top-level "p" wins; otherwise the nested "galridex:resource" object must hold
            // "galridex:password", or the lookup throws and "" is returned.
            pdfPassword = metaJson.has("p") ?metaJson.getString("p"): metaJson.getJSONObject("galridex:resource")
                    .getString("galridex:password");
        } catch (Exception e) {
        }
        return pdfPassword;
    }

    public boolean isAllowDownLoad(String videoId) {
        boolean isAllowDownLoad = false;
        try {
            JSONObject metaJson = new JSONObject(getJsonById(videoId));
            // A missing key, unreadable metadata or a non-boolean value all end as false.
            isAllowDownLoad = metaJson.has("allowDownload") ? metaJson.getBoolean("allowDownload") : false;

        } catch (Exception e) {
        }
        return isAllowDownLoad;

    }

    public boolean isAllowWaterMark(String videoId) {
        boolean isAllowWaterMark = false;
        try {
            JSONObject metaJson = new JSONObject(getJsonById(videoId));
            isAllowWaterMark = metaJson.has("allowWatermark") ? metaJson.getBoolean("allowWatermark") : false;
        } catch (Exception e) {
        }
        return isAllowWaterMark;
    }

    /**
     * In document mode this returns the URI string of <pdfId>/book.pdf, or "" when either entry is
     * absent. In file mode it prefers book.pdf and otherwise returns the open_book.pdf path
     * without checking that it exists.
     */
    public String getPdfFilePathById(String pdfId) {
        String pdfFilePath;
        if (isContentUri) {
            DocumentFile pdfDir = courseDocument.findFile(pdfId);
            DocumentFile bookFile = pdfDir == null ? null : pdfDir.findFile("book.pdf");
            pdfFilePath = bookFile == null ? "" : bookFile.getUri().toString();
        } else {
            pdfFilePath = courseFile.getAbsolutePath() + File.separator + pdfId + File.separator + "book.pdf";
            if (new File(pdfFilePath).exists()) {
                return pdfFilePath;
            }
            return  courseFile.getAbsolutePath() + File.separator + pdfId + File.separator + "open_book.pdf";
        }
        return pdfFilePath;
    }

    /**
     * The image is decrypted lazily as the caller reads the returned response's stream, not up
     * front. The key comes from "<pdfId>/<imagePath>", and the MIME type is worked out from pageId
     * rather than from the image name.
     */
    public WebResourceResponse getImageResponseByImageName(String pageId, String pdfId, String imagePath) throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException {
        if (isContentUri) {
            DocumentFile pdfDocument = courseDocument.findFile(pdfId);
            if (pdfDocument == null)
                return null;
            DocumentFile imageDocument = pdfDocument.findFile(imagePath);
            if (imageDocument == null) {
                return null;
            }
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(imageDocument.getUri(), "rw");
            if (pfd == null)
                return null;
            FileInputStream fis = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
            Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The key path is joined with File.separator, which must give the same string that was
            // used when the image was encrypted.
            aesCipher.init(Cipher.DECRYPT_MODE, getCourseContentDecryptKey(pdfId + File.separator + imagePath), new IvParameterSpec(getEncryptedIV()));
            CipherInputStream cipherInputStream = new CipherInputStream(fis, aesCipher);
            return new WebResourceResponse(Utility.getMimeType(pageId), "UTF-8", cipherInputStream);
        } else {
            File imageFile = new File(courseFile, pdfId + File.separator + imagePath);
            FileInputStream fis = new FileInputStream(imageFile);
            Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aesCipher.init(Cipher.DECRYPT_MODE, getCourseContentDecryptKey(pdfId + File.separator + imagePath), new IvParameterSpec(getEncryptedIV()));
            CipherInputStream cipherInputStream = new CipherInputStream(fis, aesCipher);
            return new WebResourceResponse(Utility.getMimeType(pageId), "UTF-8", cipherInputStream);

        }
    }

    /**
     * Reads all of fis and decrypts it with the key for "<currentVideoId>/key.dat", so a prior
     * index lookup must have set currentVideoId. An I/O error gives null, while a failed
     * decryption gives an empty stream.
     */
    public InputStream getHlsKey(InputStream fis) {
        try {
            byte[] content = IOUtils.toByteArray(fis);
            byte[] metaVideo = decryptCourseContent(content, currentVideoId + "/key.dat");
            return new ByteArrayInputStream(metaVideo);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Looks up videoId as a child of the current video's directory.
     */
    public Uri getContentUri(String videoId) {
        if (courseDocument != null && currentVideoId != null) {
            DocumentFile videoDir = courseDocument.findFile(currentVideoId);
            DocumentFile videoDocumentFile = videoDir.findFile(videoId);
            if (videoDocumentFile != null)
                return videoDocumentFile.getUri();
        }
        return null;
    }

    /**
     * Prefers index.m3u8 over video.mp4; in file mode the video.mp4 URI is returned without an
     * existence check.
     */
    public Uri getVideoIndexFilePath(String videoId) {
        if (isContentUri) {
            if (courseDocument == null)
                return null;
            currentVideoId = videoId;
            DocumentFile videoDir = courseDocument.findFile(videoId);
            if (videoDir == null)
                return null;
            DocumentFile indexFile = videoDir.findFile("index.m3u8");
            if (indexFile != null)
                return indexFile.getUri();
            DocumentFile videoFile = videoDir.findFile("video.mp4");
            if (videoFile != null)
                return videoFile.getUri();
            return null;
        } else {
            File video_file = new File(courseFile.getAbsolutePath() + File.separator + videoId + File.separator + "index.m3u8");
            if (video_file.exists()) {
                return Uri.fromFile(video_file);
            } else {
                video_file = new File(courseFile.getAbsolutePath() + File.separator + videoId + File.separator + "video.mp4");
                return Uri.fromFile(video_file);
            }
        }
    }

    /**
     * Same lookup order as for video, with index.m3u8 first and audio.mp3 as the fallback.
     */
    public Uri getAudioIndexFilePath(String audioId) {
        if (isContentUri) {
            currentVideoId = audioId;
            DocumentFile indexFile = courseDocument.findFile(audioId).findFile("index.m3u8");
            if (indexFile != null)
                return indexFile.getUri();
            return courseDocument.findFile(audioId).findFile("audio.mp3").getUri();
        } else {
            File video_file = new File(courseFile.getAbsolutePath() + File.separator + audioId + File.separator + "index.m3u8");
            if (video_file.exists()) {
                return Uri.fromFile(video_file);
            } else {
                video_file = new File(courseFile.getAbsolutePath() + File.separator + audioId + File.separator + "audio.mp3");
                return Uri.fromFile(video_file);
            }
        }

    }

    /**
     * Removes the tem.dat file that getKey writes into the app's files directory.
     */
    public void deleteTempFile(Context context, String fileName) {
        String path = context.getFilesDir().getAbsolutePath() + "/tem.dat";
        File file = new File(path);
        if (file.exists())
            file.delete();
    }

    public RandomAccessFile getKey(Context context, String keyFilePath) {
        // Example: "/data/c1/v7/key.dat" loses "/key.dat" to give "/data/c1/v7", and the text
        // after the last slash gives the id "v7".
        String videoId = keyFilePath.replace("/key.dat", "");
        videoId = videoId.substring(videoId.lastIndexOf("/") + 1);
        RandomAccessFile raf = null;
        try {
            File file = new File(keyFilePath);
            // Every call writes to this one path, so each call replaces the key written by the
            // previous one.
            String path = context.getFilesDir().getAbsolutePath() + "/tem.dat";
            File f = new File(path);
            byte[] keyBlocks;
            // Downloaded videos use the video-specific key path; all others decrypt with the
            // course key.
            if (SessionUtility.getInstance(context).checkVideoInDownloadedVideoIdList(videoId)) {
                byte[] mp4VideoKey = FileUtils.readFileToByteArray(file);
                keyBlocks = decryptVideoContent(mp4VideoKey, videoId + "/key.dat", videoId);
            } else {
                keyBlocks = FileUtils.readFileToByteArray(file);
                keyBlocks = decryptCourseContent(keyBlocks, videoId + "/key.dat");
            }
            FileUtils.writeByteArrayToFile(f, keyBlocks);
            // Opened read-only over the decrypted bytes; any exception along the way leaves the
            // result null.
            raf = new RandomAccessFile(f, "r");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return raf;
    }

    /**
     * Decrypts the whole buffer in one doFinal. The videoId is passed as the id argument of the
     * two-argument key overload, and any failure gives an empty array.
     */
    private byte[] decryptVideoContent(byte[] bytes, String filePath, String videoId) throws UnsupportedEncodingException {
        try {
            Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aesCipher.init(Cipher.DECRYPT_MODE, getCourseContentDecryptKey(filePath, videoId), new IvParameterSpec(getEncryptedIV()));
            byte[] byteCipherText = aesCipher.doFinal(bytes);
            return byteCipherText;
        } catch (Exception e) {
            e.printStackTrace();
            return "".getBytes("UTF-8");
        }
    }

    /**
     * Uses the key derived from filePath and the static courseId; a wrong key or corrupted data
     * usually fails the padding check and yields an empty array.
     */
    private byte[] decryptCourseContent(byte[] bytes, String filePath) throws UnsupportedEncodingException {
        try {
            Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aesCipher.init(Cipher.DECRYPT_MODE, getCourseContentDecryptKey(filePath), new IvParameterSpec(getEncryptedIV()));
            byte[] byteCipherText = aesCipher.doFinal(bytes);
            return byteCipherText;
        } catch (Exception e) {
            e.printStackTrace();
            return "".getBytes("UTF-8");
        }
    }

    /**
     * Gives the same key that decryptCourseContent would use for this path.
     */
    public SecretKeySpec getVideoKeyFromJni(String filePath) {
        return getCourseContentDecryptKey(filePath);
    }

    /**
     * Relies on the static context, which only the document-mode getInstance assigns.
     */
    public SecretKeySpec getMp4VideoKeyFromJni(String filePath, String videoId) {
        if (SessionUtility.getInstance(context).checkVideoInDownloadedVideoIdList(videoId)) {
            return getVideoContentDecryptKey(filePath, videoId);
        } else return getCourseContentDecryptKey(filePath);

    }

    /**
     * The native string is encoded as UTF-8 and hashed with SHA-1 into 20 bytes, and the first 16
     * make an AES-128 key. If either exception fires, keyBytes stays null and the SecretKeySpec
     * constructor throws IllegalArgumentException.
     */
    private SecretKeySpec getVideoContentDecryptKey(String filePath, String videoId) {
        byte[] keyBytes = null;
        try {
            keyBytes = getVideoContentDecryptKeyFromJNI(filePath, videoId).getBytes("UTF-8");
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            keyBytes = sha.digest(keyBytes);
            keyBytes = Arrays.copyOf(keyBytes, 16);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");
        return secretKey;

    }

    /**
     * Uses the static courseId, so the key depends on both the file path and the course currently
     * selected.
     */
    private SecretKeySpec getCourseContentDecryptKey(String filePath) {
        byte[] keyBytes = null;
        try {
            keyBytes = getCourseContentDecryptKeyFromJNI(filePath, courseId).getBytes("UTF-8");
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            keyBytes = sha.digest(keyBytes);
            keyBytes = Arrays.copyOf(keyBytes, 16);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");
        return secretKey;

    }

    /**
     * Takes the id explicitly, so decryptVideoContent can pass a video id where the course id
     * would otherwise go.
     */
    private SecretKeySpec getCourseContentDecryptKey(String filePath, String courseID) {
        byte[] keyBytes = null;
        try {
            keyBytes = getCourseContentDecryptKeyFromJNI(filePath, courseID).getBytes("UTF-8");
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            keyBytes = sha.digest(keyBytes);
            keyBytes = Arrays.copyOf(keyBytes, 16);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");
        return secretKey;

    }

    /**
     * The native call takes no arguments, so the IV does not vary with the file path or id; it is
     * hashed and truncated the same way the keys are.
     */
    public byte[] getEncryptedIV() {
        String ivKey;
        byte[] ivKeyBytes = null;
        ivKey = getCourseEncryptedIVFromJNI();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            ivKeyBytes = digest.digest(ivKey.getBytes("UTF-8"));
            ivKeyBytes = Arrays.copyOf(ivKeyBytes, 16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ivKeyBytes;
    }

    /**
     * Empty input returns "", while any failure, including input shorter than 32 characters,
     * returns null. The plaintext is decoded with the platform default charset.
     */
    public String getVimeoTocken(String vimeoTocken) {
        Cipher aesCipher;
        String decryptKey = "";
        byte[] byteCipherText = null;
        if (vimeoTocken.isEmpty())
            return "";
        try {
            byte[] pgSaltKey = getPGSaltKey();
            // first 32 hex chars carry the IV, the rest is the Base64 ciphertext
            byte[] vimeoIvBytes = hexStringToByteArray(vimeoTocken.substring(0, 32));
            SecretKeySpec secret = new SecretKeySpec(pgSaltKey, "AES");
            aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aesCipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(vimeoIvBytes));
            byteCipherText = aesCipher.doFinal(Base64.decode(vimeoTocken.substring(32, vimeoTocken.length()), Base64.DEFAULT));
            decryptKey = new String(byteCipherText);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return decryptKey;
    }

    /**
     * Derived like the content keys: the SHA-1 of the native string's UTF-8 bytes, truncated to 16
     * bytes.
     */
    public byte[] getPGSaltKey() {
        String vimeoTocken;
        byte[] keyBytes = null;
        try {
            vimeoTocken = getVimeoTockenFromJNI();
            keyBytes = vimeoTocken.getBytes("UTF-8");
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            keyBytes = sha.digest(keyBytes);
            keyBytes = Arrays.copyOf(keyBytes, 16);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return keyBytes;
    }

    /**
     * Each pair of hex characters becomes one byte; for example "1f" gives (1 << 4) + 15 = 31. An
     * odd length makes charAt(i + 1) throw on the last pair. A non-hex character gives a digit of
     * -1 and so a wrong byte, without an error.
     */
    public byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }


    /**
     * Native methods supply the key, IV and token strings and are bound when the library below is
     * loaded.
     */
    public native String getCourseContentDecryptKeyFromJNI(String fileName, String courseId);

    public native String getCourseEncryptedIVFromJNI();

    public native String getVideoContentDecryptKeyFromJNI(String fileName, String videoId);

    public native String getVimeoTockenFromJNI();

    static {
        // Runs when the class is first initialised; if the library cannot be found,
        // UnsatisfiedLinkError is thrown and the class cannot be used.
        System.loadLibrary("hello-jni");
    }
}
