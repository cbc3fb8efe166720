/*
 * Supplies Cipher objects for the puzzle pack files from fixed byte arrays. The algorithm and
 * transformation names are stored as bytes and turned into strings at call time, and the key and
 * IV are each joined from a head array and a tail array. Each obtain method returns a new,
 * initialized cipher, and the encrypt and decrypt ciphers share the same key and IV, so text
 * written by one can be read by the other. A Cipher keeps state between calls, so code running on
 * several threads needs one per thread.
 */
package com.brarato.musca.chess.puzzle.encryption;

import com.brarato.musca.chess.puzzle.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtils
{
	private final static byte[] algorithmNameBytes = {'A', 'E', 'S'};
	private final static byte[] transformationBytes =  {
		'A', 'E', 'S', '/', 'C', 'B', 'C', '/', 'P', 'K', 'C', 'S', '5', 'P', 'a', 'd', 'd', 'i', 'n', 'g'
	};

	private final static byte[] keyHeadBytes = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	private final static byte[] keyTailBytes = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	private final static byte[] ivHeadBytes = { 0x07, 0x71, 0x04, 0x43, 0x26, 0x61, 0x44, 0x31 };
	private final static byte[] ivTailBytes = { 0x6b, 0x6a, 0x3a, 0x5c, 0x10, 0x1a, 0x19, 0x05 };

	private static String algorithmName() throws UnsupportedEncodingException {
		return new String(algorithmNameBytes, "UTF-8");
	}

	private static Cipher createCipher()
			throws UnsupportedEncodingException, NoSuchPaddingException, NoSuchAlgorithmException {
		return Cipher.getInstance(new String(transformationBytes, "UTF-8"));
	}

	/**
	 * Two 8-byte arrays give a 16-byte IV; init rejects an IV whose length does not match the
	 * cipher's block size.
	 */
	private static byte[] ivBytes() {
		return Utils.concat(ivHeadBytes, ivTailBytes);
	}

	/**
	 * Two 8-byte arrays give a 16-byte key, which SecretKeySpec pairs with the algorithm name.
	 */
	private static byte[] keyBytes() {
		return Utils.concat(keyHeadBytes, keyTailBytes);
	}

	public static Cipher obtainCipherForDecrypt() throws
			NoSuchPaddingException, UnsupportedEncodingException,
			NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException {

		SecretKeySpec key = new SecretKeySpec(keyBytes(), algorithmName());

		Cipher cipher = createCipher();

		// Throws InvalidKeyException or InvalidAlgorithmParameterException if the key or IV does
		// not fit the transformation.
		cipher.init (
			Cipher.DECRYPT_MODE,
			key,
			new IvParameterSpec(ivBytes())
		);
		return cipher;
	}

	public static Cipher obtainCipherForEncrypt() throws
			NoSuchPaddingException, UnsupportedEncodingException,
			NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException {

		SecretKeySpec key = new SecretKeySpec(keyBytes(), algorithmName());
		Cipher cipher = createCipher();

		cipher.init (
			Cipher.ENCRYPT_MODE,
			key,
			new IvParameterSpec(ivBytes())
		);

		return cipher;
	}
}
