package app.backup;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC cipher compatible with PHP mcrypt (the backend's "MCrypt"): the plain text is padded
 * with zero bytes to the block size and the cipher text travels hex encoded.
 *
 * The key and IV are shared with the backend and are not part of the code. They are read from
 * the system properties "lpg.crypt.key" and "lpg.crypt.iv" (16 characters each); the defaults
 * below are DEVELOPMENT VALUES ONLY, not the backend's secrets.
 */
public class CryptHelper {
	private static final String KEY = System.getProperty("lpg.crypt.key", "dev-key-0123456!");
	private static final String IV = System.getProperty("lpg.crypt.iv", "dev-iv-abcdef12!");

	private final SecretKeySpec keySpec = new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES");
	private final IvParameterSpec ivSpec = new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8));

	/** Encrypts the text, zero padded to whole 16-byte blocks. */
	public byte[] encrypt(String text) throws Exception {
		byte[] plain = text.getBytes(StandardCharsets.UTF_8);
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
		return cipher.doFinal(Arrays.copyOf(plain, (plain.length + 15) / 16 * 16));
	}

	/**
	 * Decrypts hex-encoded cipher text and strips the trailing zero padding. A string that is not
	 * hex throws NumberFormatException.
	 */
	public byte[] decrypt(String code) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
		byte[] plain = cipher.doFinal(hexToBytes(code));
		int length = plain.length;
		while (length > 0 && plain[length - 1] == 0) {
			length--;
		}
		return Arrays.copyOf(plain, length);
	}

	public String encodeHex(byte[] data) {
		StringBuilder hex = new StringBuilder(data.length * 2);
		for (byte b : data) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	private static byte[] hexToBytes(String hex) {
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return data;
	}
}
