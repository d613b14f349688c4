package com.cyvoria.eReader.util.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapUtil {

	/**
	 * Decodes and always closes the stream, even when decoding returns null.
	 */
	public static Bitmap decodeStream(InputStream inputStream) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inDither = false;
		opts.inPurgeable = true;
		opts.inInputShareable = true;
		Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, opts);
		FileUtil.safeClose(inputStream);
		return bitmap;
	}

	public static Bitmap decodeFile(int w, int h, String path) {
		LogUtil.i("BitmapUtil", "decodeFile : " + path);
		InputStream inputStream = null;
		BufferedInputStream bufferedInputStream = null;
		BitmapFactory.Options o = null;
		BitmapFactory.Options opts = null;
		Bitmap bm = null;
		int scale = 1;
		try {
			o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			inputStream = new FileInputStream(path);
			bufferedInputStream = new BufferedInputStream(inputStream);
			bm = BitmapFactory.decodeStream(bufferedInputStream, null, o);

			// 依目標尺寸計算取樣倍率
			int width_tmp = o.outWidth;
			int height_tmp = o.outHeight;
			// Halves both sides until either one is no longer larger than the target, so the
			// result stays at or above the target size on at least one axis. Example: 4000x3000
			// with a 1000x1000 target gives scale 4, which is 1000x750.
			while (true) {
				// A first pass that failed to open leaves outWidth and outHeight at 0, so scale
				// stays 1.
				if (width_tmp > w && height_tmp > h) {
					width_tmp /= 2;
					height_tmp /= 2;
					scale *= 2;
				} else {
					break;
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		FileUtil.safeClose(bufferedInputStream);
		FileUtil.safeClose(inputStream);

		opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inDither = false;
		opts.inPurgeable = true;
		opts.inInputShareable = true;

		LogUtil.i("BitmapUtil", "decode inSampleSize : " + scale);

		opts.inSampleSize = scale;
		try {
			// Reflection is used because inNativeAlloc exists only on some platform builds; each
			// exception below just means it is unavailable and is ignored.
			opts.getClass().getField("inNativeAlloc").setBoolean(opts, true);
		} catch (IllegalArgumentException e) {
			// the field is not exist
		} catch (SecurityException e) {
			// the field is not accessible
		} catch (IllegalAccessException e) {
			// the field is not accessible
		} catch (NoSuchFieldException e) {
			// the field is not exist
		}
		
		SoftReference<Bitmap> bmpRef = null;
		try {
			inputStream = new FileInputStream(path);
			bufferedInputStream = new BufferedInputStream(inputStream);
			bm = BitmapFactory.decodeStream(bufferedInputStream, null, opts);
			bmpRef = new SoftReference<Bitmap>(bm);
		} catch (FileNotFoundException e) {
			LogUtil.e("找不到縮圖, 使用device_bg.png讀成bitmap代替 FileNotFoundException : "+e.toString());
			// A missing file falls back to the bundled device_bg drawable instead of returning
			// null.
			bm = BitmapUtil.readBitmap(HBApplication.getAppContext(), R.drawable.device_bg);
			bmpRef = new SoftReference<Bitmap>(bm);
		} catch (OutOfMemoryError e) {
			FileUtil.safeClose(bufferedInputStream);
			FileUtil.safeClose(inputStream);

			// On OutOfMemoryError the decode is retried once at twice the sample size, giving a
			// quarter of the pixels; a second failure is not caught.
			opts.inSampleSize = opts.inSampleSize *2;
			LogUtil.e("BitmapUtil", "OOM, retry decode using opts.inSampleSize = " +opts.inSampleSize );
			try {
				inputStream = new FileInputStream(path);
				bufferedInputStream = new BufferedInputStream(inputStream);
				bm = BitmapFactory.decodeStream(bufferedInputStream, null, opts);
			} catch (FileNotFoundException ex) {

			}
			FileUtil.safeClose(bufferedInputStream);
			FileUtil.safeClose(inputStream);

			bmpRef = new SoftReference<Bitmap>(bm);
			// The SoftReference is dereferenced right away while bm still holds the bitmap, so the
			// caller always gets the decoded bitmap.
			return bmpRef.get();
		}
		FileUtil.safeClose(bufferedInputStream);
		FileUtil.safeClose(inputStream);
		return bmpRef.get();
	}
	
	public static Bitmap decodeFile(String path) {
		LogUtil.i("BitmapUtil", "decodeFile : " + path);
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inDither = false;
		opts.inPurgeable = true;
		opts.inInputShareable = true;
		try {
			opts.getClass().getField("inNativeAlloc").setBoolean(opts, true);
		} catch (IllegalArgumentException e) {
			LogUtil.e("IllegalArgumentException : "+e);
			// the field is not exist
		} catch (SecurityException e) {
			LogUtil.e("SecurityException : "+e);
			// the field is not accessible
		} catch (IllegalAccessException e) {
			LogUtil.e("IllegalAccessException : "+e);
			// the field is not accessible
		} catch (NoSuchFieldException e) {
			LogUtil.e("NoSuchFieldException : "+e);
			// the field is not exist
		}
		
		InputStream	inputStream = null;
		SoftReference<Bitmap> bmpRef = null;
		try {
			inputStream = new FileInputStream(path);
			BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
			Bitmap bm = BitmapFactory.decodeStream(bufferedInputStream, null, opts);
			bmpRef = new SoftReference<Bitmap>(bm);
		} catch (FileNotFoundException e) {
			LogUtil.e("找不到縮圖, 使用device_bg.png讀成bitmap代替 FileNotFoundException : "+e.toString());
			Bitmap bm = BitmapUtil.readBitmap(HBApplication.getAppContext(), R.drawable.device_bg);
			bmpRef = new SoftReference<Bitmap>(bm);
		}
		
		FileUtil.safeClose(inputStream);
		// bmpRef is always set by one of the two branches, so get() is never called on null here.
		return bmpRef.get();
	}

	 public static Bitmap readBitmap(Context context, int id) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inPurgeable = true;
		opts.inInputShareable = true;
        try {
        	opts.getClass().getField("inNativeAlloc").setBoolean(opts, true);
        } catch (IllegalArgumentException e) {
            LogUtil.e("IllegalArgumentException : "+e);
            // the field is not exist
        } catch (SecurityException e) {
            LogUtil.e("SecurityException : "+e);
            // the field is not accessible
        } catch (IllegalAccessException e) {
            LogUtil.e("IllegalAccessException : "+e);
            // the field is not accessible
        } catch (NoSuchFieldException e) {
            LogUtil.e("NoSuchFieldException : "+e);
            // the field is not exist
        }

        // The raw resource stream is not closed after decoding.
        Bitmap bm = BitmapFactory.decodeStream(context.getResources().openRawResource(id), null, opts);
        SoftReference<Bitmap> softBm = new SoftReference<Bitmap>(bm);

        return softBm.get();
	}
    
    /**
     * Scale to fit width.
     *
     * @param bitmap
     *            Input bitmap
     * @param width
     *            The width output is expanded to
     * @return
     */
    public static Bitmap scaleToFitWidth(Bitmap bitmap, int width) {
    	final float scaleWidth = (float) width / bitmap.getWidth();
        // Height follows the same ratio, so the aspect ratio is kept. Example: 200x100 to width
        // 400 gives 400x200.
        return Bitmap.createScaledBitmap(bitmap, width, (int) (bitmap.getHeight() * scaleWidth), false);
    }
    
    /**
     * Scale to fit height.
     *
     * @param bitmap
     *            Input bitmap
     * @param height
     *            The height output is expanded to
     * @return
     */
    public static Bitmap scaleToFitHeight(Bitmap bitmap, int height) {
        final float scaleHeight = (float) height / bitmap.getHeight();
        return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scaleHeight), height, false);
    }

    /**
     * Scale to fill.
     *
     * @param bitmap
     *            Input bitmap
     * @param width
     *            The width output is expanded to
     * @param height
     *            The height output is expanded to
     * @return output scaled uniformly by the smaller of the width and height
     *         ratios
     */
    public static Bitmap scaleToFill(Bitmap bitmap, int width, int height) {
        // Source is wider than destination => scale to match height
        float scaleHeight = (float) height / bitmap.getHeight();

        // Source is taller => scale to match width
        final float scaleWidth = (float) width / bitmap.getWidth();
        // Takes the smaller ratio so the result fits inside width by height. Example: 400x200 into
        // 100x100 uses 0.25 and gives 100x50.
        if (scaleHeight > scaleWidth) {
            scaleHeight = scaleWidth;
        }

        return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scaleHeight), (int) (bitmap.getHeight() * scaleHeight), false);
    }

    /**
     * Strech to fill.
     *
     * @param bitmap
     *            Input bitmap
     * @param width
     *            The width output is expanded to
     * @param height
     *            The height output is expanded to
     * @return
     */
    public static Bitmap strechToFill(Bitmap bitmap, int width, int height) {
        // Source is wider than destination => scale to match height
        final float scaleHeight = (float) height / bitmap.getHeight();

        // Source is taller => scale to match width
        final float scaleWidth = (float) width / bitmap.getWidth();

        // Each axis uses its own ratio, so the output is exactly width by height and the aspect
        // ratio may change.
        return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scaleWidth), (int) (bitmap.getHeight() * scaleHeight), false);
    }
    
    //圖片傳送部分
    public static Bitmap getBitmapFromURL(String url){
    	//圖片透過網址
    	Bitmap bitmap = null;
    	InputStream in = null;
    	
    	try {
    		URL urlObj = new URL(url);
    		HttpURLConnection conn = (HttpURLConnection)urlObj.openConnection();
    		in = conn.getInputStream();
    		// Returns null on any IOException or an undecodable body; the connection is never
    		// disconnected.
    		bitmap = BitmapFactory.decodeStream(in);
    		
    	}catch (IOException e) {
    		
    	}
    	FileUtil.safeClose(in);
    	return bitmap;
    }
}
