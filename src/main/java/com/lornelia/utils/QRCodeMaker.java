/*
 * Encodes text as a QR code with ZXing, then copies the encoder's bit matrix pixel by pixel into
 * an ARGB bitmap.
 */
package com.lornelia.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

public class QRCodeMaker {

	/**
	 * Draws strContent as a black on white QR code of nSize x nSize pixels.
	 */
	public static Bitmap createQRCode(String strContent, int nSize) throws WriterException {
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		// UTF-8 is set so characters outside the encoder's default character set can still be
		// encoded.
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		BitMatrix matrix = new QRCodeWriter().encode(strContent, BarcodeFormat.QR_CODE, nSize, nSize, hints);

		// The size is read back from the matrix rather than taken as nSize, because the encoder
		// can return a larger matrix when nSize is too small for the code.
		int nWidth = matrix.getWidth();
		int nHeight = matrix.getHeight();
		int[] pixels = new int[nWidth * nHeight];
		for (int y = 0; y < nHeight; y++) {
			for (int x = 0; x < nWidth; x++) {
				// Row-major layout: pixel (x, y) sits at y * nWidth + x, matching the stride
				// nWidth given to setPixels below.
				pixels[y * nWidth + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, nWidth, 0, 0, nWidth, nHeight);
		return bitmap;
	}
}
