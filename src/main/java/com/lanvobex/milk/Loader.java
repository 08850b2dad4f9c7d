/*
 * Holds one native context handle and turns image load requests into native texture handles.
 * initialize creates the handle once, and release frees it; release must run before the object is
 * collected, or finalize throws. loadTexture reads the optional per-type slot to override
 * placement, then takes one of two paths. It either reduces the bitmap to a single palette colour
 * and loads a solid-colour texture, or shrinks the bitmap and loads it as an image texture. Calls
 * that need the handle return null or do nothing while it is zero.
 */
package com.lanvobex.milk;

import shared.BitmapConverter;
import shared.ColorPalette;
import shared.ColorPaletteBuilder;
import shared.ColorTarget;
import shared.GlobalFlags;
import shared.ImageLoadRequest;
import shared.Pool;
import shared.SolidColorSlot;
import shared.TextureSlot;
import shared.TextureType;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

public final class Loader {
    public final int backgroundColor;
    public final int blendMode;
    public final float offsetU;
    public final float offsetV;
    public final float tileSize;
    public final PackageManager packageManager;

    /**
     * Zero means not yet created or already released; every native call is guarded on this value.
     */
    public long nativeContext;
    public int defaultSize;
    public int aaMode;
    public float x, y;

    /**
     * Indexed by TextureType.slotIndex; entries may be null, and an index outside the array is
     * treated the same as a null entry.
     */
    public TextureSlot[] slots = new TextureSlot[2];
    
    public Loader(Context context, int backgroundColor, int blendMode, float offsetU, float offsetV, float tileSize) {
        new Pool(27);
        new Pool(27);
        this.packageManager = context.getApplicationContext().getPackageManager();
        // For example, 0x123456 becomes 0xff123456, so an alpha byte in the argument is always
        // overwritten with 0xff.
        this.backgroundColor = 0xff000000 | backgroundColor; // set opaque mask
        this.blendMode = blendMode;
        this.offsetU = offsetU;
        this.offsetV = offsetV;
        this.tileSize = tileSize;
    }

    private static native long native_create(AssetManager assetManager, String programs_pak_path, String translations_pak_path, int api, int global_flags, int threads, int renderer_cpu_impl);

    public final void initialize(AssetManager assetManager, String programs_pak_path, String translations_pak_path, int global_flags, int threads, int renderer_cpu_impl) {
        // A Loader owns at most one native context, so a second initialize without release throws.
        if (nativeContext != 0)
            throw new RuntimeException();
        // When bit 0x8000 is set, the shared GlobalFlags.extra bits are merged in, read under a
        // lock on that class.
        if ((global_flags & 0x00008000) != 0) {
            synchronized (GlobalFlags.class) {
                global_flags |= GlobalFlags.extra;
            }
        }
        nativeContext = native_create(assetManager, programs_pak_path, translations_pak_path, android.os.Build.VERSION.SDK_INT, global_flags, threads, renderer_cpu_impl);
    }

    private native long native_load_preset_by_uri(long nativeContext, String apk_path, String program_name, int expand_eqn, int flags, boolean wait);

    /**
     * Returns null when the context is not created or has been released, or when the native call
     * returns a zero handle.
     */
    public final MilkPresetRef loadPresetByUri(String apk_path, String program_name, int expand_eqn, int flags, boolean wait) {
        long native_context = nativeContext;
        if (native_context != 0) {
            long preset = native_load_preset_by_uri(native_context, apk_path, program_name, expand_eqn, flags, wait);
            if (preset != 0) {
                return new MilkPresetRef(preset);
            }
        }
        return null;
    }
    
    private static native long native_load_aa(long nativeContext, Bitmap target, int aa_mode, float angle, float scale, float centerX, float centerY, float ratioU);

    private static native boolean native_set_renderer_egl_context(long nativeContext, long egl_ctx);

    private static native long native_load_solid_color(long nativeContext, int color, float angle, float scale, float centerX, float centerY, float ratioU);

    private static native void native_release(long nativeContext);

    /**
     * Blend modes 1 to 5 pick the matching palette target; any other value, including -1, falls
     * back to DEFAULT. backgroundColor is passed through to getColor in every case.
     */
    public static int selectParam(ColorPalette palette, int blend_mode, int backgroundColor) {
        switch (blend_mode) {
            case 1: return palette.getColor(ColorTarget.FIRST, backgroundColor);
            case 2: return palette.getColor(ColorTarget.SECOND, backgroundColor);
            case 3: return palette.getColor(ColorTarget.THIRD, backgroundColor);
            case 4: return palette.getColor(ColorTarget.FOURTH, backgroundColor);
            case 5: return palette.getColor(ColorTarget.FIFTH, backgroundColor);
        }

        return palette.getColor(ColorTarget.DEFAULT, backgroundColor);
    }

    /**
     * Uses the slot's textureSize when it is positive, otherwise defaultSize, and clamps the
     * result to at least 1. For example, with defaultSize 0 and no slot the result is 1; a slot
     * size of 256 gives 256.
     */
    public final int getTargetSize(TextureType textureType) {
        int target_size = defaultSize;
        TextureSlot slot = (textureType.slotIndex >= 0 && textureType.slotIndex < slots.length) ? slots[textureType.slotIndex] : null;
        // instanceof also rejects a null slot.
        if (slot instanceof TextureSlot) {
            int slot_texture_size = slot.textureSize;
            if (slot_texture_size > 0) {
                target_size = slot_texture_size;
            }
        }
        if (target_size < 1) {
            target_size = 1;
        }
        return target_size;
    }

    public final void setEglContext(long egl_ctx) {
        long native_context = nativeContext;
        if (native_context != 0)
            native_set_renderer_egl_context(native_context, egl_ctx);
    }

    public final void release() {
        long native_context = nativeContext;
        if (native_context != 0) {
            native_release(native_context);
            // Clearing the handle makes a repeated release a no-op and lets finalize pass.
            this.nativeContext = 0;
        }
    }
    
    @Override
    public final void finalize() throws Throwable {
        super.finalize();
        // A handle still set at collection means release was never called.
        if (nativeContext != 0L) {
            throw new RuntimeException("Leaked native_context");
        }
    }

    /**
     * Returns null, after logging a warning, when the package lookup fails.
     */
    public String getAPKPathForPak(String pakName) {
        String path = null;
        try {
            path = packageManager.getApplicationInfo(pakName, 0).publicSourceDir;
        } catch (Exception e) {
            Log.w("Loader", "", e);
        }
        return path;
    }

    public AssetManager getAssetManagerForPak(String pakName) {
        AssetManager am = null;
        try {
            am = packageManager.getResourcesForApplication(pakName).getAssets();
        } catch (Exception e) {
            Log.w("Loader", "", e);
        }
        return am;
    }

    /**
     * The request is always released in the finally block, including on the early return when no
     * context exists.
     */
    @SuppressWarnings("Finally")
    public final MilkTextureRef loadTexture(ImageLoadRequest imageBitmapLoadRequest, TextureType textureType) {
        try {
            if (nativeContext == 0)
                return null;

            long resultNativeHandle;

            Bitmap image = BitmapConverter.toBitmap(imageBitmapLoadRequest != null ? imageBitmapLoadRequest.getResult() : null);
            
            // These fields are copied into locals so that slot values can override them for this
            // call only.
            int local_aa_mode = aaMode;
            float local_x = x;
            float local_y = y;
            float local_offset_u = offsetU;
            float local_offset_v = offsetV;
            float local_tile_size = tileSize;

            TextureSlot slot = (textureType.slotIndex >= 0 && textureType.slotIndex < slots.length) ? slots[textureType.slotIndex] : null;
            if (slot instanceof TextureSlot) {
                // A negative slot x or y keeps the Loader's value, but the offsets and tile size
                // are always taken from the slot.
                if (slot.y >= 0) {
                    local_y = slot.y;
                }
                if (slot.x >= 0) {
                    local_x = slot.x;
                }

                local_offset_u = slot.offsetU;
                local_offset_v = slot.offsetV;
                local_tile_size = slot.tileSize;
            }

            // The solid-colour path needs a bitmap and either a SolidColorSlot or a Loader
            // blendMode other than -1; a missing bitmap always goes to the image path.
            if (image != null && (slot instanceof SolidColorSlot || blendMode != -1)) {
                // Without a slot, the palette is built from the image capped at 128 pixels.
                int target_size = (slot != null) ? getTargetSize(textureType) : 128;
                ColorPaletteBuilder builder = new ColorPaletteBuilder(image);
                builder.maxDimension = target_size;
                builder.area = -1;
                ColorPalette palette = builder.build();
                int blend_mode;
                if (slot instanceof SolidColorSlot) {
                    blend_mode = ((SolidColorSlot) slot).blendMode;
                } else {
                    blend_mode = blendMode;
                }
                // The five placement values are passed in the same order as to native_load_aa.
                resultNativeHandle = native_load_solid_color(nativeContext, selectParam(palette, blend_mode, backgroundColor), local_x, local_y, local_offset_u, local_offset_v, local_tile_size);
            } else {
                if (image != null) {
                    int target_size = getTargetSize(textureType);
                    // The output is always square. For example, a 512x256 image with a target of
                    // 256 becomes 256x256, so the aspect ratio is not kept.
                    boolean needsScale = image.getWidth() > target_size || image.getHeight() > target_size;
                    try {
                        Bitmap.Config imageConfig = image.getConfig();
                        if (imageConfig == Bitmap.Config.HARDWARE) {
                            // a hardware bitmap is copied first, then scaled like any other
                            image = image.copy(Bitmap.Config.ARGB_8888, false);
                        }
                        if (needsScale && image != null) {
                            // Bitmap filtering is on only when aaMode is 0.
                            image = Bitmap.createScaledBitmap(image, target_size, target_size, aaMode == 0);
                        }
                    } catch (OutOfMemoryError oom) {
                        // On out-of-memory the image is dropped, and native_load_aa then receives
                        // a null bitmap.
                        image = null;
                    }
                }
                resultNativeHandle = native_load_aa(nativeContext, image, local_aa_mode, local_x, local_y, local_offset_u, local_offset_v, local_tile_size);
            }

            if (resultNativeHandle == 0)
                return null;
            return new MilkTextureRef(resultNativeHandle);
        } finally {

            if (imageBitmapLoadRequest != null) {
                imageBitmapLoadRequest.release();
            }
        }
    }
}
