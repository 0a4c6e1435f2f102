package kd.scm.common.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts stored account passwords: AES-GCM, key from setting aes.key of scm-common.properties,
 * text = Base64(12-byte IV + cipher text). GCM authenticates, so decrypting plain text always fails.
 */
public class AESUtil {

	private static final String CIPHER = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	public static String encryptToStringNew(String text) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
		byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
	}

	/** Decrypts text made by encryptToStringNew; anything else (plain text) throws. */
	public static String decryptToStringNew(String text) throws GeneralSecurityException {
		byte[] data;
		try {
			data = Base64.getDecoder().decode(text);
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException("not an encrypted text", e);
		}
		if (data.length <= IV_LENGTH) {
			throw new GeneralSecurityException("not an encrypted text");
		}
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

	/** AES-128 key: the first 16 bytes of SHA-256 of the setting. */
	private static SecretKeySpec key() throws GeneralSecurityException {
		String secret = CommonUtil.setting("aes.key");
		if (secret == null) {
			throw new GeneralSecurityException("setting aes.key missing");
		}
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
	}
}
