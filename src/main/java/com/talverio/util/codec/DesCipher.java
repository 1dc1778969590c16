/*
 * Encrypts and decrypts strings with DES in CBC mode with PKCS5 padding, using the fixed iv in
 * both directions, and carries the ciphertext as Base64 text from Base64Codec. Text from encrypt
 * decrypts only with the same key string under the same platform default charset, since key, data
 * and result bytes all go through getBytes() or new String.
 */
package com.talverio.util.codec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES加密/解密算法工具类。
 */
public class DesCipher
{
	/** 加密/解密算法向量 */
	private static byte[] iv =  { 0x61, 0x62, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68 };

	/**
	   * 通过DES算法加密字符串。
	   *
	   * @param data
	   *                需要加密的字符串
	   * @param key
	   *                秘钥
	   * @return 加密后的字符串
	   * @throws InvalidAlgorithmParameterException
	   * @throws InvalidKeyException
	   * @throws NoSuchAlgorithmException
	   * @throws BadPaddingException
	   * @throws IllegalBlockSizeException
	   * @throws NoSuchPaddingException
	   */
	public static String encrypt(String data, String key)
			throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException
	{
		IvParameterSpec zeroIv = new IvParameterSpec(iv);
		// The key bytes come from the platform default charset.
		SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), "DES");
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, zeroIv);
		// PKCS5 padding always adds 1 to 8 bytes. For example, a 10-byte input gives 16 bytes of
		// ciphertext and 24 Base64 characters.
		byte[] encryptedData = cipher.doFinal(data.getBytes());

		return Base64Codec.encode(encryptedData);
	}

	/**
	   * 通过DES算法解密字符串。
	   *
	   * @param data
	   *                需要解密的字符串
	   * @param key
	   *                秘钥
	   * @return 解密后的字符串
	   * @throws InvalidAlgorithmParameterException
	   * @throws InvalidKeyException
	   * @throws NoSuchAlgorithmException
	   * @throws BadPaddingException
	   * @throws IllegalBlockSizeException
	   * @throws NoSuchPaddingException
	   */
	public static String decrypt(String data, String key)
			throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException
	{
		Base64Codec b64dec = new Base64Codec();
		// Spaces inserted by Base64Codec.encode are skipped. A character outside the Base64 table
		// makes decode throw RuntimeException before the cipher is used.
		byte[] bytesrc = b64dec.decode(data);

		IvParameterSpec zeroIv = new IvParameterSpec(iv);
		SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), "DES");
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, secretKey, zeroIv);
		// A wrong key usually surfaces here as BadPaddingException when the padding check fails.
		byte[] decryptedData = cipher.doFinal(bytesrc);

		// Rebuilds the text with the platform default charset, matching data.getBytes() in
		// encrypt.
		return new String(decryptedData);
	}
}
