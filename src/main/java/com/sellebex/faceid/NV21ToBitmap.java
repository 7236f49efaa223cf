/*
 * Converts NV21 bytes to an ARGB_8888 Bitmap with the RenderScript YUV-to-RGB intrinsic. The
 * allocations are kept in fields and reused while the frame size stays the same, so one instance
 * must not be used by two threads at once.
 */
package com.sellebex.faceid;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

public class NV21ToBitmap {
    private RenderScript rs;
    private ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic;
    private Type.Builder yuvType, rgbaType;
    private Allocation in, out;

    public NV21ToBitmap(Context context) {
        this.rs = RenderScript.create(context);
        this.yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));
    }

    public Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
        // Allocations are sized on the first call and again whenever the byte length, width or
        // height changes.
        if (this.yuvType==null || in.getType().getX() != nv21.length || out.getType().getX() != width || out.getType().getY() != height){
            // The input is a flat byte allocation that the intrinsic reads as NV21; the output is
            // a width-by-height RGBA grid.
            this.yuvType = new Type.Builder(rs, Element.U8(rs)).setX(nv21.length);
            this.in = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT);
            this.rgbaType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height);
            this.out = Allocation.createTyped(rs, rgbaType.create(), Allocation.USAGE_SCRIPT);
        }
        in.copyFrom(nv21);
        this.yuvToRgbIntrinsic.setInput(in);
        this.yuvToRgbIntrinsic.forEach(out);
        // Each call returns a new Bitmap owned by the caller; GestureReconizer recycles it after
        // detection.
        Bitmap bmpout = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        out.copyTo(bmpout);
        return bmpout;
    }


}
