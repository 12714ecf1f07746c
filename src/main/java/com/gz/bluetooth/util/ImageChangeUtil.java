/*
 * Converts images between Android Bitmap objects and Base64 text. One direction compresses the
 * bitmap to JPEG in memory and encodes the bytes, and the other decodes the text back into bytes
 * for BitmapFactory to rebuild.
 */
package com.gz.bluetooth.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ImageChangeUtil {
	
	/**
	 * 将Bitmap压缩为JPEG并转换成Base64字符串
	 * @param bitmap   要转换的图片
	 * @return  Base64字符串，bitmap为null时返回null
	 */
	public static String bitmapToBase64(Bitmap bitmap) {
		String result = null;
		ByteArrayOutputStream baos = null;
		try {
			if (bitmap != null) {
				baos = new ByteArrayOutputStream();
				// Quality 100 is JPEG's highest setting, but the format is still lossy, so a round
				// trip may not return identical pixels.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				baos.flush();
				baos.close();
				byte[] bitmapBytes = baos.toByteArray();
				result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (baos != null) {
					baos.flush();
					baos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	//将base表示的图片转换成Bitmap
	 public static Bitmap base64ToBitmap (String base64Data) {
	      byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
	      // decodeByteArray returns null when the bytes are not a decodable image.
	      return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	 }

}
