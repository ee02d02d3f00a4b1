/*
 * Opens one encrypted book archive at a time and reads decrypted content from it with AES-CBC,
 * using keys and an IV that are each the first 16 bytes of a SHA-1 hash of a string returned by a
 * native method. getInstance opens the zip into shared static state, and the constructor decrypts
 * each hex-encoded entry name into a map from plain name to stored name. getToc, getMeta and
 * getDocument look entries up by plain name and decrypt them with a per-content key, while
 * getBookPath copies the main PDF beside the archive as stored. getInstance keeps returning the
 * cached instance until destroyInstance runs.
 */
package com.galridex.reader.utility;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;

public class PdfFileDecryptManager {
	private String bookId;
	private static PdfFileDecryptManager sInstance;
	/**
	 * Shared by the instance and the static methods; set by getInstance and closed and nulled by
	 * destroyInstance.
	 */
	private static ZipFile bookFile;
	/**
	 * Maps plain entry names to stored names; it is static and cleared only in destroyInstance, so
	 * its contents outlive any one instance.
	 */
	private static Map<String,String> sfilesMap = new HashMap<String,String>();
	private static String bookPath = "";


	// Loads the native library that provides the key and IV material.
	static {
		System.loadLibrary("hello-jni");
	}

	public static synchronized PdfFileDecryptManager getInstance(Context context, String bookID,
		String path) {

		// The path and bookID are used only on the first call that opens the archive. Later calls return the existing
		// instance and ignore their arguments until destroyInstance runs.
		if (sInstance == null) {
			bookPath = path;
			// Cleared first so that a failed open leaves it null, which keeps the new instance out
			// of sInstance and makes the next call try to open the archive again.
			bookFile = null;
			try {
				bookFile = new ZipFile(new File(bookPath));
			} catch (ZipException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Constructed only after bookFile is assigned, because the constructor reads the
			// static archive to build the name map.
			PdfFileDecryptManager instance = new PdfFileDecryptManager(bookID);
			if (bookFile != null) {
				sInstance = instance;
			}
			return instance;
		} else {
			return sInstance;
		}
	}

	private PdfFileDecryptManager(String bookID) {
		try {
			bookId = bookID;
			SecretKeySpec secretKeySpecClient = generateFilenameDecryptKey();
			Cipher ciphertemp = Cipher.getInstance("AES/CBC/PKCS5Padding");
			ciphertemp.init(Cipher.DECRYPT_MODE, secretKeySpecClient,
					new IvParameterSpec(Arrays.copyOf(MessageDigest.getInstance(
							"SHA-1").digest(getEncryptedIV()), 16)));

			// Map each decrypted entry name to its encrypted name in the archive
			Enumeration<? extends ZipEntry> files = bookFile.entries();
			// Name decryption uses the same derivation as generateFilenameDecryptKey, except that
			// failures are caught here instead of thrown.
			SecretKeySpec secretKeySpec = getFileNameEncryptedKey();
			for (Enumeration<? extends ZipEntry> eEnum = files; eEnum
					.hasMoreElements();) {
				ZipEntry ze = eEnum.nextElement();
				// decryptFileName returns null for a name it cannot decrypt, so such entries are
				// stored under a null key; if two entries decrypt to the same name, the later one
				// is kept.
				String tempName = decryptFileName(ze.getName(), secretKeySpec);
				sfilesMap.put(tempName, ze.getName());
			}
		} catch (Exception e) {
			// A failure ends the loop, leaving the map with only the entries read up to that
			// point.
			e.printStackTrace();
		}
	}

	public static synchronized void destroyInstance(Context context) {

		// Removes the extracted book PDF placed next to the archive by getBookPath. The archive is
		// closed and the name map is cleared here.
		if (bookFile != null && sfilesMap!=null) {
			// Delete main book pdf
			String mainPdfName = sfilesMap.get("documents/book.pdf");
			ZipEntry mainPdfEntry = mainPdfName == null ? null : bookFile
					.getEntry(mainPdfName);
			if (mainPdfEntry != null) {
				// This is the same path getBookPath writes to: the archive's directory up to its
				// last slash plus the stored entry name, so bookPath must contain a slash.
				File outputFile = new File(bookPath.substring(0, bookPath
						.lastIndexOf("/")), mainPdfEntry.getName());
				if (outputFile.exists()) {
					outputFile.delete();
				}
			}
			try {
				bookFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// These resets run even when no archive was open, so destroyInstance can be called more
		// than once.
		bookFile = null;
		sfilesMap.clear();
		sInstance = null;
	}

	public native String getPdfEncryptionKeyFromJni(String bookId);

	private SecretKeySpec getFileNameEncryptedKey() {
		byte[] keyBytes = null;
		try {
			// The key is the first 16 of the 20 SHA-1 bytes of the native string's UTF-8 form,
			// giving an AES-128 key; if hashing fails, keyBytes stays null and the SecretKeySpec
			// constructor throws.
			keyBytes = generateFilenameDecryptKeyFromJNI(bookId).getBytes("UTF-8");

			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			keyBytes = sha.digest(keyBytes);
			keyBytes = Arrays.copyOf(keyBytes, 16);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return new SecretKeySpec(keyBytes, "AES");
	}

	private SecretKeySpec generateFilenameDecryptKey()
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		byte[] keyBytes = generateFilenameDecryptKeyFromJNI(bookId).getBytes(
				"UTF-8");
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		keyBytes = sha.digest(keyBytes);
		keyBytes = Arrays.copyOf(keyBytes, 16);
		return new SecretKeySpec(keyBytes, "AES");
	}

	private byte[] getEncryptedIV() {

		byte[] keyBytes = null;

		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			// The IV is cut to 16 bytes because CBC needs exactly one block; the same IV is used
			// for both names and content.
			keyBytes = sha.digest(getEncryptedIVFromJNI().getBytes("UTF-8"));
			keyBytes = Arrays.copyOf(keyBytes, 16);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return keyBytes;
	}

	public native String getEncryptedIVFromJNI();

	private String decryptFileName(String encryptedFileName,
			SecretKeySpec secretKeySpec) throws UnsupportedEncodingException {
		try {
			Cipher ciphertemp = Cipher.getInstance("AES/CBC/PKCS5Padding");
			ciphertemp.init(Cipher.DECRYPT_MODE, secretKeySpec,
					new IvParameterSpec(getEncryptedIV()));
			// Entry names are hex text of ciphertext, so they are converted to bytes before
			// decryption, and the PKCS5 padding is stripped by doFinal.
			byte[] encodedFileName = ciphertemp
					.doFinal(hexStringToByteArray(encryptedFileName));
			String tempName = new String(encodedFileName, "UTF-8");

			return tempName;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	private byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		// Each byte comes from two hex digits, with the high digit shifted left four bits: "4a0f"
		// becomes {0x4a, 0x0f}. The input must have even length, since an odd length reads past
		// the end.
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
					.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	private byte[] decryptBookContent(byte[] contents, String contentName)
			throws UnsupportedEncodingException {
		try {

			Cipher ciphertemp = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// Each content item has its own key, derived from its plain name and the book id.
			ciphertemp.init(Cipher.DECRYPT_MODE,
					getBookContentDecryptKey(contentName), new IvParameterSpec(
							getEncryptedIV()));
			final byte[] decodedContent = ciphertemp.doFinal(contents);

			return decodedContent;

		} catch (Exception e) {
			e.printStackTrace();
		}

		// On any failure this returns an empty array, so getToc and getMeta return an empty string
		// and getDocument returns empty bytes instead of throwing.
		return "".getBytes("UTF-8");
	}

	public String getToc() throws IOException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException {
		// An absent plain name gives null from the map, and ZipFile.getEntry throws when given a
		// null name.
		ZipEntry tocEntry = bookFile.getEntry(sfilesMap.get("toc.json"));
		InputStream inputStream = bookFile.getInputStream(tocEntry);
		byte[] encodedToc;
		try {
			encodedToc = IOUtils.toByteArray(inputStream);
		} finally {
			inputStream.close();
		}
		// The key derivation uses the same plain name that was used for the lookup.
		byte[] decodedToc = decryptBookContent(encodedToc, "toc.json");
		return new String(decodedToc, "UTF-8");
	}

	public String getMeta() throws IOException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException {
		ZipEntry metaEntry = bookFile.getEntry(sfilesMap.get("meta.json"));
		InputStream inputStream = bookFile.getInputStream(metaEntry);
		byte[] encodedMeta;
		try {
			encodedMeta = IOUtils.toByteArray(inputStream);
		} finally {
			inputStream.close();
		}
		byte[] decodedMeta = decryptBookContent(encodedMeta, "meta.json");
		return new String(decodedMeta, "UTF-8");
	}

	private SecretKeySpec getBookContentDecryptKey(String contentName) {
		byte[] keyBytes = null;
		try {
			keyBytes = getBookContentDecryptKeyFromJNI(contentName, bookId)
					.getBytes("UTF-8");
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			keyBytes = sha.digest(keyBytes);
			keyBytes = Arrays.copyOf(keyBytes, 16);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return new SecretKeySpec(keyBytes, "AES");
	}

	public byte[] getDocument(String documentName) throws IOException {
		// Example: "chapter1" becomes "documents/chapter1.pdf", and that string serves as both the
		// map key and the content name for the key.
		String key = "documents/" + documentName + ".pdf";
		ZipEntry mushaf = bookFile.getEntry(sfilesMap.get(key));
		InputStream inputStream = bookFile.getInputStream(mushaf);
		byte[] encodedMushaf;
		try {
			encodedMushaf = IOUtils.toByteArray(inputStream);
		} finally {
			inputStream.close();
		}
		byte[] decodedMushaf = decryptBookContent(encodedMushaf, "documents/"
				+ documentName + ".pdf");
		return decodedMushaf;
	}

	public String getBookPath() throws IOException {
		ZipEntry mainPdfEntry = bookFile
				.getEntry(sfilesMap.get("documents/book.pdf"));

		String mainPdfDestinationPath = bookPath.substring(0, bookPath
				.lastIndexOf("/"));
		File mainPdfOutputFile = new File(mainPdfDestinationPath,
				mainPdfEntry.getName());

		// Both paths are resolved canonically, and the output must lie inside the archive's
		// directory, so an entry name with ../ segments cannot place the file elsewhere.
		String canonicalPath = mainPdfOutputFile.getCanonicalPath();
		String canonicalBase = new File(mainPdfDestinationPath).getCanonicalPath()
				+ File.separator;
		if (!canonicalPath.startsWith(canonicalBase)) {
			throw new SecurityException(
					"security exception while unzipping");
		}
		// An existing file is reused without checking its content, so extraction happens once
		// until destroyInstance deletes the file.
		if (mainPdfOutputFile.exists()) {
			return mainPdfOutputFile.getAbsolutePath();
		}

		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			inputStream = bookFile.getInputStream(mainPdfEntry);
			outputStream = new FileOutputStream(mainPdfOutputFile);
			// The entry is copied byte for byte as stored; unlike getDocument, no
			// decryptBookContent runs here.
			CopyStream(inputStream, outputStream);
			outputStream.close();
			// Nulled after a successful close so that the finally block does not close it a second
			// time.
			outputStream = null;
		} catch (Exception e) {
			e.printStackTrace();
			IOUtils.closeQuietly(outputStream);
			outputStream = null;
			// Deletes the partial file so that a later call does not find it and return it as if
			// it were complete.
			mainPdfOutputFile.delete();
			throw new IOException(e);
		} finally {
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(outputStream);
		}
		return mainPdfOutputFile.getAbsolutePath();
	}

	public String getPdfKey(String pdfOpenPassword) {
		// Passes the argument straight to the native method and returns its string unchanged.
		return getPdfEncryptionKeyFromJni(pdfOpenPassword);
	}

	private void CopyStream(InputStream is, OutputStream os) {
		// Example: a 5000-byte entry is copied in reads of 2048, 2048 and 904 bytes, after which
		// read returns -1.
		final int buffer_size = 2048;
		try {
			byte[] buffer = new byte[buffer_size];
			for (;;) {
				// read returns -1 at end of stream. Any exception ends the copy and is passed on
				// to the caller.
				int code = is.read(buffer, 0, buffer_size);
				if (code == -1)
					break;
				os.write(buffer, 0, code);
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Native methods implemented by the 'hello-jni' library.
	 */
	public native String getBookContentDecryptKeyFromJNI(String name, String id);

	/**
	 * Returns the string that both file-name key methods hash into the AES key.
	 */
	public native String generateFilenameDecryptKeyFromJNI(String id);
}
