/*
 * Converts bytes to standard Base64 text and back using the 64-character table, with = padding for
 * a final group of one or two bytes. encode emits four characters per three input bytes and adds a
 * space after every 15 groups (60 characters). decode passes the text to decodeToStream, which
 * skips whitespace and control characters only between four-character groups, so encoded output
 * with those spaces decodes back unchanged.
 */
package com.talverio.util.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Base64 编解码器工具类。
 */
public class Base64Codec
{
	// BASE64编码表
	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
			.toCharArray();

	/**
	   * BASE64编码
	   *
	   * @param bytes
	   *                字节数组
	   * @return 编码后字符串
	   */
	public static String encode(byte[] bytes)
	{
		int len = bytes.length;
		// This is only an initial capacity; the buffer grows as needed, since the output is four
		// characters per three bytes plus spacing.
		StringBuffer sb = new StringBuffer((len * 3) / 2);
		int i = 0, b1, b2, b3;
		int d = 0;

		while (i <= len - 3)
		{
			// Masking with 0xff maps signed bytes to 0..255, so the right shifts below bring in no
			// sign bits.
			b1 = bytes[i++] & 0xff;
			b2 = bytes[i++] & 0xff;
			b3 = bytes[i++] & 0xff;

			sb.append(ALPHABET[b1 >> 2 & 0x3f]);
			sb.append(ALPHABET[(b1 << 4 | b2 >> 4) & 0x3f]);
			sb.append(ALPHABET[(b2 << 2 | b3 >> 6) & 0x3f]);
			sb.append(ALPHABET[b3 & 0x3f]);
			d++;
			// Counts full groups; after 15 groups, or 60 characters, one space is appended and the
			// count restarts.
			if (d >= 15)
			{
				sb.append(" ");
				d = 0;
			}
		}

		// With two bytes left, e.g. 5 input bytes leave i at 3 after the loop, the output ends
		// with three characters and one =; with one byte left it ends with two characters and ==.
		if (i == 0 + len - 2)
		{
			b1 = bytes[i++] & 0xff;
			b2 = bytes[i++] & 0xff;

			sb.append(ALPHABET[b1 >> 2 & 0x3f]);
			sb.append(ALPHABET[(b1 << 4 | b2 >> 4) & 0x3f]);
			sb.append(ALPHABET[(b2 << 2) & 0x3f]);
			sb.append("=");
		} else if (i == 0 + len - 1)
		{
			b1 = bytes[i++] & 0xff;

			sb.append(ALPHABET[b1 >> 2 & 0x3f]);
			sb.append(ALPHABET[(b1 << 4) & 0x3f]);
			sb.append("==");
		}
		return sb.toString();
	}
	// 代码根据编码表解码
	private static int decodeChar(char c)
	{
		// A-Z map to 0-25, a-z to 26-51, digits to 52-61, and + and / to 62 and 63. = counts as 0
		// so padded groups still combine, and any other character throws RuntimeException.
		int code;

		if (c >= 'A' && c <= 'Z')
		{
			code = c - 'A';
		} else if (c >= 'a' && c <= 'z')
		{
			code = c - 'a' + 26;
		} else if (c >= '0' && c <= '9')
		{
			code = c - '0' + 26 + 26;
		} else
		{
			switch (c) {
			case '+':
				code = 62;
				break;

			case '/':
				code = 63;
				break;

			case '=':
				code = 0;
				break;

			default:
				throw new RuntimeException("unexpected code: " + c);
			}
		}

		return code;
	}

	/**
	   * BASE64解码
	   *
	   * @param s
	   *                编码后的BASE64密文
	   * @return 解码之后的字节数组
	   */
	public static byte[] decode(String s)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try
		{
			decodeToStream(s, bos);
		} catch (IOException e)
		{
			throw new RuntimeException();
		}
		byte[] decodedBytes = bos.toByteArray();
		try
		{
			bos.close();
		} catch (IOException ex)
		{
			System.err.println("Error while decoding BASE64: " + ex.toString());
		}
		return decodedBytes;
	}

	private static void decodeToStream(String s, OutputStream out)
			throws IOException
	{
		int i = 0;
		int len = s.length();

		while (true)
		{
			// 跳过空白和控制字符
			while (i < len && s.charAt(i) <= ' ')
			{
				i++;
			}

			if (i == len)
			{
				break;
			}

			// Each group needs four characters from i, and a group cut short by the end of the
			// string throws StringIndexOutOfBoundsException. The 24-bit value yields up to three
			// bytes; a = in the third or fourth slot stops after one or two bytes.
			int tri = (decodeChar(s.charAt(i)) << 18)
					+ (decodeChar(s.charAt(i + 1)) << 12)
					+ (decodeChar(s.charAt(i + 2)) << 6)
					+ (decodeChar(s.charAt(i + 3)));

			out.write((tri >> 16) & 0xff);
			if (s.charAt(i + 2) == '=')
			{
				break;
			}
			out.write((tri >> 8) & 0xff);
			if (s.charAt(i + 3) == '=')
			{
				break;
			}
			out.write(tri & 0xff);

			i += 4;
		}
	}
}
