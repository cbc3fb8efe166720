/*
 * Encrypts and decrypts strings with AesCbcWithIntegrity, using keys derived from a password
 * joined from two byte arrays and a fixed salt. The derived keys are cached in a static field that
 * is set during class initialization, and getSecretKeyLazyly tries the derivation again if that
 * first attempt failed. When no keys are available, encrypt and decrypt return their input
 * unchanged, so a caller cannot tell from the result whether it was transformed.
 */
package com.brarato.musca.chess.puzzle.encryption;

import com.brarato.musca.chess.puzzle.utils.Utils;
import com.tozny.crypto.android.AesCbcWithIntegrity;
import com.tozny.crypto.android.AesCbcWithIntegrity.SecretKeys;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

/**
 * Password-based encryption / decryption functions. If no secret key is
 * available, the data is returned unchanged.
 */
public class EncryptionUtilsV2
{
	private final static byte[] passwordHeadBytes =
			{'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '-'};
	private final static byte[] passwordTailBytes =
			{'P', 'A', 'S', 'S', 'W', 'O', 'R', 'D', '-', '0', '0', '1'};
	private final static byte[] saltBytes =
			{'S', 'A', 'L', 'T', '0', '1'};

	/**
	 * Every Java platform must support UTF-8, so the fallback to the default charset is not
	 * expected to run.
	 */
	private static String buildPassword() {
		try
		{
			return new String(
					Utils.concat(passwordHeadBytes, passwordTailBytes),
					"UTF-8"
			);
		}
		catch (UnsupportedEncodingException e)
		{
			return new String(Utils.concat(passwordHeadBytes, passwordTailBytes));
		}
	}

	/**
	 * Expects the string form that encrypt returns, which CipherTextIvMac parses back into its
	 * parts; input that cannot be decrypted with the key raises GeneralSecurityException.
	 */
	public static String decrypt(String encrypted)
			throws GeneralSecurityException, UnsupportedEncodingException {
		SecretKeys key = getSecretKeyLazyly();
		if (key == null)
		{
			return encrypted;
		}

		AesCbcWithIntegrity.CipherTextIvMac civ =
				new AesCbcWithIntegrity.CipherTextIvMac(encrypted);
		return AesCbcWithIntegrity.decryptString(civ, key);
	}

	public static String encrypt(String str) throws GeneralSecurityException, UnsupportedEncodingException {
		SecretKeys key = getSecretKeyLazyly();
		if (key == null)
		{
			return str;
		}
		// The returned string carries the IV and MAC alongside the ciphertext, which is what
		// decrypt needs to parse.
		AesCbcWithIntegrity.CipherTextIvMac civ = AesCbcWithIntegrity.encrypt(str, key);
		return civ.toString();
	}

	/**
	 * Lazy init is supported via {@link #getSecretKeyLazyly()}
	 */
	public static SecretKeys getSecretKey()
	{
		try
		{
			return AesCbcWithIntegrity.generateKeyFromPassword(buildPassword(), saltBytes);
		}
		catch (GeneralSecurityException e)
		{
			return null; // keys remain null
		}
	}

	/**
	 * Static fields are initialized in textual order, so the password and salt arrays must stay
	 * declared above this line, or buildPassword would see null.
	 */
	private static SecretKeys cachedSecretKeys = getSecretKey();

	/**
	 * synchronized so that after a failed first derivation, concurrent callers do not derive at
	 * the same time; a null result is not cached, so every call retries.
	 */
	public static synchronized SecretKeys getSecretKeyLazyly() {
		if (cachedSecretKeys != null)
		{
			return cachedSecretKeys;
		}
		else
		{
			cachedSecretKeys = getSecretKey();
			return cachedSecretKeys;
		}
	}
}
