/*
 * Stand-in for the barcode scanner screen. There is no camera here: the stand-in camera's
 * picture is the image file named by system property ttkd.camera (or environment variable
 * TTKD_CAMERA). The barcode in it is decoded with zxing core; the screen finishes with
 * RESULT_OK and extra "result" = the decoded text, or RESULT_CANCELED when nothing decodes.
 */
package com.google.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String text = decode(System.getProperty("ttkd.camera", System.getenv("TTKD_CAMERA")));
		if (text == null) {
			setResult(RESULT_CANCELED);
		} else {
			Intent data = new Intent();
			data.putExtra("result", text);
			setResult(RESULT_OK, data);
		}
		finish();
	}

	private static String decode(String picture) {
		if (picture == null) {
			return null;
		}
		try {
			BufferedImage image = ImageIO.read(new File(picture));
			int w = image.getWidth(), h = image.getHeight();
			int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
			return new MultiFormatReader().decode(bitmap).getText();
		} catch (Exception e) {
			return null;
		}
	}
}
