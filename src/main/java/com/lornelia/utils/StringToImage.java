/*
 * Converts text encodings into binary: Base64 text into a Bitmap, and a hex string into bytes,
 * with null for input that cannot be used.
 */
package com.lornelia.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class StringToImage {
	
	/** 
	 * 将一个字符串转换成Bitmap图片 
	 */  
	public static Bitmap stringToImage(String str){
		// Base64.decode throws IllegalArgumentException on bad Base64, and decodeStream returns
		// null when the bytes are not a decodable image.
		byte[] imgByte = Base64.decode(str, Base64.DEFAULT);
		InputStream in = new ByteArrayInputStream(imgByte);
		return BitmapFactory.decodeStream(in);
	}
	
	public static byte[] hex2byte(String str) { 
		if (str == null)  
			return null; 
		str = str.trim(); 
		int len = str.length(); 
		// Empty input or an odd length cannot form whole bytes, so it returns null.
		if (len == 0 || len % 2 == 1)  
			return null; 
		byte[] b = new byte[len / 2]; 
		try { 
			for (int i = 0; i < str.length(); i += 2) { 
				// Each pair of characters is parsed as hex and narrowed to a byte: "0aFF" gives
				// 0x0a → 10 and 0xFF → 255 → (byte) -1. A non-hex pair throws and returns null.
				b[i / 2] = (byte) Integer.decode("0X" + str.substring(i, i + 2)).intValue(); 
			} 
			return b; 
		} catch (Exception e) { 
			return null; 
		} 
	} 	

}
