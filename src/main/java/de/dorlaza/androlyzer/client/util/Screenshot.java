/*
 * Loads a picked image once, in the constructor, and keeps a 256x256 thumbnail, a JPEG name,
 * heavily compressed JPEG bytes, their checksum and their length. The URI is resolved to a file
 * path through the media store, falling back to the URI's own path. Files over about 1 MB are
 * scaled so their longer side is 1980 pixels before compression. Only the name can change after
 * construction.
 */
package de.dorlaza.androlyzer.client.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import de.dorlaza.androlyzer.core.util.ChecksumUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

/**
 * Represents a picked Screenshot and provides: compressed bytes of the picture, checksum of picture,
 * thumbnail of picture, name of picture
 */
public class Screenshot {
    private static final Logger LOGGER = Logger.getLogger(Screenshot.class);
    public static final int THUMBNAIL_WIDTH = 256;
    public static final int THUMBNAIL_HEIGHT = 256;

    private final byte[] bitmapByteData;
    private String checksum;
    private String name;
    private Bitmap thumbnail;
    private String filePath;
    private long size;
    private final Context ctx;

    /**
     * @param screenShotUri URI of the picked picture
     * @param ctx           context used to resolve the URI
     */
    public Screenshot(Context ctx, Uri screenShotUri) {
        this.ctx = ctx;
        filePath = getPath(screenShotUri);
        // extractThumbnail scales and center-crops the decoded image to exactly 256x256, so
        // non-square pictures lose their edges.
        thumbnail = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(filePath), THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
        File f = new File(filePath);
        //strip the extension, if there is one
        int extensionIndex = f.getName().lastIndexOf('.');
        // For example, IMG_1.png becomes IMG_1 and then IMG_1.jpg, and a name without a dot is
        // kept whole; the .jpg suffix matches the JPEG encoding below.
        String temp = extensionIndex < 0 ? f.getName() : f.getName().substring(0, extensionIndex);
        name = temp + ".jpg";

        LOGGER.debug("File size: " + f.length());
        Bitmap bitmap;
        // The threshold is the file's size on disk, not the decoded bitmap's; a smaller file is
        // compressed at its original dimensions.
        if (f.length() > 1024000) {
            bitmap = getResizedBitmap(BitmapFactory.decodeFile(filePath), 1980, 1980);
            LOGGER.debug("File Size after resizing: " + bitmap.getByteCount());
        } else {
            bitmap = BitmapFactory.decodeFile(filePath);
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Quality 10 on the 0–100 JPEG scale keeps little detail; the return value is only logged,
        // and the bytes are taken from the stream either way.
        if (bitmap.compress(Bitmap.CompressFormat.JPEG, 10, bos)) {
            LOGGER.debug("compressed");
        }
        bitmapByteData = bos.toByteArray();

        try {
            bos.close();
        } catch (IOException e) {
            LOGGER.error("output stream already closed.");
        }

        try {
            // The checksum covers the compressed bytes, not the original file; if either exception
            // is caught, it stays null.
            checksum = ChecksumUtil.createChecksumFromByteArray(bitmapByteData);
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error(e.getMessage());
        } catch (IOException e) {
            LOGGER.error(e.getMessage());
        }

        // This is the compressed length returned by getBitmapByteData, not the file's length.
        size = bitmapByteData.length;
        LOGGER.debug("File size after compressing: " + size);
    }

    public byte[] getBitmapByteData() {
        return bitmapByteData;
    }

    private String getPath(final Uri screenShotUri) {
        String ret = null;
        // A null URI leaves the result null.
        if (screenShotUri == null) {
            LOGGER.error("URI for chosen picture is null.");
        } else {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = ctx.getContentResolver().query(screenShotUri, projection, null, null, null);
            // A missing cursor, an empty result or a missing DATA column all fall back to the
            // URI's path component.
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(projection[0]);
                        if (columnIndex >= 0) {
                            ret = cursor.getString(columnIndex);
                        }
                    }
                } finally {
                    cursor.close();
                }
                if (ret == null) {
                    ret = screenShotUri.getPath();
                }
            } else {
                ret = screenShotUri.getPath();
            }
        }

        return ret;
    }

    public String getName() {
        return name;
    }

    public String getChecksum() {
        return checksum;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getSize() {
        return size;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setName(final String name) {
        this.name = name;
    }

    private Bitmap getResizedBitmap(final Bitmap bm, final int newWidth, final int newHeight) {

        int width = bm.getWidth();
        int height = bm.getHeight();
        LOGGER.debug("before scaling Width and height are " + width + ":" + height);
        float scaleFactor;
        // Only the longer side is fitted to its target: 4000x3000 gives factor 1980/4000 = 0.495
        // and ends at 1980x1485; a longer side under 1980 gives a factor above 1 and enlarges the
        // image.
        if (width > height) {
            // landscape
            scaleFactor = ((float) newWidth) / width;
            height = (int) (height * scaleFactor);
            width = newWidth;
        } else if (width < height) {
            // portrait
            scaleFactor = ((float) newHeight) / height;
            width = (int) (width * scaleFactor);
            height = newHeight;
        } else {
            // square
            scaleFactor = ((float) newWidth) / width;
            width = newWidth;
            height = newHeight;
        }

        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scaleFactor, scaleFactor);
        // width and height only feed this log line; the real output size comes from applying the
        // matrix to the full source in createBitmap.
        LOGGER.debug("after scaling Width and height are " + width + ":" + height);
        // The scaled result is copied to RGB_565, two bytes per pixel, and the source is recycled
        // below, so the passed bitmap must not be used after this returns.
        final Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false).copy(Bitmap.Config.RGB_565, false);

        LOGGER.debug("before recycle");
        bm.recycle();
        LOGGER.debug("after recycle");
        return resizedBitmap;
    }

}
