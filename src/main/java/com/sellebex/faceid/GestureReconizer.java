/*
 * Loads a native detection model and runs it on images. init and initAndCallback copy two model
 * files from the APK assets into a "face" folder under MyEnvironment's storage root, skip any copy
 * whose MD5 already matches the asset, and then pass both absolute paths to
 * MainActivity.caffeLoadModel on a new thread. The yeahDetect overloads accept either a Bitmap or
 * a YV12 frame, which is repacked to NV21 in the shared nv21output buffer and then converted to a
 * Bitmap. MainActivity.yeahDetect then runs on a single worker thread and its int goes to the
 * callback, with reconizeThread as the shared guard.
 */
package com.sellebex.faceid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class GestureReconizer {
    static NV21ToBitmap nv21ToBitmap;
    static {
        System.loadLibrary("native-lib");
    }

    /**
     * Returns at once and gives the caller no signal of completion or failure. The model copy, the
     * prototxt copy and caffeLoadModel run one after another on the new thread, so loading starts
     * only after both files are on disk.
     */
    public static void init(Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                File external = new File(MyEnvironment.getExternalStorageDirectory(), "face");

                copyAssetsFile(context, "5objs_img17219_iter60000_batchsize8_lr0.005_negpos5.0_1.caffemodel", external);
                File caffemodel = new File(external, "5objs_img17219_iter60000_batchsize8_lr0.005_negpos5.0_1.caffemodel");

                copyAssetsFile(context, "5objs.prototxt", external);
                File prototxt = new File(external, "5objs.prototxt");

                MainActivity.caffeLoadModel(caffemodel.getAbsolutePath(), prototxt.getAbsolutePath());
            }
        }).start();

    }

    /**
     * Runs the same steps as init, but calls callBack.done() on the worker thread once
     * caffeLoadModel returns, so any UI work in it has to be posted to the main thread.
     */
    public static void initAndCallback(Context context, InitCallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                File external = new File(MyEnvironment.getExternalStorageDirectory(), "face");

                Log.e("aaaaaa","run: 0");
                copyAssetsFile(context, "5objs_img17219_iter60000_batchsize8_lr0.005_negpos5.0_1.caffemodel", external);
                File caffemodel = new File(external, "5objs_img17219_iter60000_batchsize8_lr0.005_negpos5.0_1.caffemodel");

                copyAssetsFile(context, "5objs.prototxt", external);
                File prototxt = new File(external, "5objs.prototxt");

                MainActivity.caffeLoadModel(caffemodel.getAbsolutePath(), prototxt.getAbsolutePath());

                Log.e("aaaaaa","run: 1");
                callBack.done();
            }
        }).start();

    }

    /**
     * dir is both the asset name and the path under outputDirectory. An existing file with the
     * asset's MD5 is kept; otherwise the file is deleted and the asset is streamed over in 1 KB
     * chunks. Errors are only printed, so a missing asset leaves no file behind.
     */
    private static void copyAssetsFile(Context context, String dir, File outputDirectory) {
        File file = new File(outputDirectory, dir);
        File father = new File(file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf(File.separator)));
        if (!father.exists()){
            father.mkdirs();
        }
        if (file.exists()) {//与assets中的文件MD5相同则无需重新复制
            try {
                // getFileMD5(InputStream) reads this stream to the end and closes it.
                InputStream in1 = context.getAssets().open(dir);
                String md5_assets = getFileMD5(in1);
                if (md5_assets != null && md5_assets.equals(GestureReconizer.getFileMD5(file))) {
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached on a digest mismatch, a null digest or an IOException, so any doubt forces a
            // fresh copy.
            file.delete();
        }

        if (!file.exists()) {//不存在就copy一个
            try (InputStream in = context.getAssets().open(dir);
                 FileOutputStream os = new FileOutputStream(file)) {
                byte[] buffer = new byte[1024];
                int length = -1;

                while ((length = in.read(buffer)) != -1) {
                    os.write(buffer, 0, length);// write content
                }
                os.flush();
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Returns null for a path that is not a regular file, or when reading fails. The hex comes
     * from a positive BigInteger in base 16, so it has no leading zeros; copyAssetsFile compares
     * two strings built the same way.
     */
    public static String getFileMD5(File file) {
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        BigInteger bigInt = new BigInteger(1, digest.digest());
        return bigInt.toString(16);
    }

    /**
     * Closes the stream on success but leaves it open if an exception is thrown.
     */
    public static String getFileMD5(InputStream in) {
        MessageDigest digest = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        BigInteger bigInt = new BigInteger(1, digest.digest());
        return bigInt.toString(16);
    }

    /**
     * Non-null while a detection runs; the worker clears it as its last step, and volatile makes
     * that reset visible to callers.
     */
    private static volatile Thread reconizeThread;

    public static void yeahDetect(Bitmap bitmap, GestureReconizeCallBack callBack) {
        // A call made during a running detection is dropped, and its callback is never invoked.
        if (reconizeThread != null) return;
        float scale = 1.0f;
        // A scale of 1.0 keeps the original width and height; for an immutable bitmap that hands
        // back the caller's own bitmap, which is then not recycled.
        final Bitmap bitmap1 = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / scale), (int) (bitmap.getHeight() / scale), false);
        //子线程直接执行检测
        reconizeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int detectFromBitmap = MainActivity.yeahDetect(bitmap1);
                // onResult runs on the worker thread before the guard is cleared, so a detection
                // started from inside the callback is still rejected.
                callBack.onResult(detectFromBitmap);
                if (bitmap1 != bitmap) {
                    bitmap1.recycle();
                }
                reconizeThread = null;
            }
        });
        // 3 is below Thread.NORM_PRIORITY (5), so detection runs under the default priority.
        reconizeThread.setPriority(3);
        reconizeThread.start();
    }

    //yv12帧转为nv21后再检测
    public static void yeahDetect(Context context, final byte[] yv12, final int width, final int height, GestureReconizeCallBack callBack) {
        if (reconizeThread != null) return;
        reconizeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                //yv12 ---> nv21
                if (nv21output == null || nv21output.length != yv12.length) {
                    nv21output = new byte[yv12.length];
                }
                YV12toNV21(yv12, nv21output, width, height);
                //nv21 --> bitmap
                Bitmap bitmap;
                // From API 19 on, the frame goes through the shared RenderScript converter; older
                // versions use the JPEG round trip below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {   //19
                    if (nv21ToBitmap == null) {
                        nv21ToBitmap = new NV21ToBitmap(context);
                    }
                    bitmap = nv21ToBitmap.nv21ToBitmap(nv21output, width, height);
                } else {
                    bitmap = nv21ToBitmap(nv21output, width, height);
                }

                //detect bitmap
                int detectBitmap = MainActivity.yeahDetect(bitmap);
                //return
                callBack.onResult(detectBitmap);
                bitmap.recycle();
                reconizeThread = null;
            }
        });
        reconizeThread.setPriority(3);
        reconizeThread.start();
    }

    static byte[] nv21output;

    /**
     * nv21ToBitmap工具方法
     */
    private static Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
        Bitmap bitmap = null;
        try {
            YuvImage image = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            image.compressToJpeg(new Rect(0, 0, width, height), 80, stream);
            bitmap = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size());
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * yv12转为nv21工具方法
     */
    private static void YV12toNV21(byte[] input, byte[] n21output, int width, int height) {
        int size = width * height;
        int offset = size * 5 / 4;
        //y
        System.arraycopy(input, 0, n21output, 0, size);
        int idx = 0;
        while (idx < size / 4) {
            // For a 4x2 frame, size is 8 and offset is 10, giving output[8]=input[8],
            // output[9]=input[10], output[10]=input[9] and output[11]=input[11].
            n21output[idx * 2 + size] = input[idx + size];
            n21output[idx * 2 + size + 1] = input[idx + offset];
            idx++;
        }
    }

    public interface InitCallBack {
        void done();
    }

    /**
     * result is the int from MainActivity.yeahDetect, delivered on the detection worker thread.
     */
    public interface GestureReconizeCallBack {
        void onResult(int result);
    }

}
