package de.dorlaza.androlyzer.client.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Utility class to get captcha from server for uploading apks.
 */
public class CaptchaManager {
    public static class Captcha {
        /** The captcha ID which is used to confirm captcha answer. */
        private String id;
        /** The captcha image bitmap. */
        private Bitmap captchaBitmap;
        /** Logger instance. */
        private static final Logger LOGGER = Logger.getLogger(Captcha.class);

        /**
         * Reads the server's captcha answer and tries to parse the captcha ID from the response.
         * @param captchaResponse
         *          response from server
         */
        public Captcha(Response<InputStream> captchaResponse) {
            String fileName = captchaResponse.getHeaders().getHeaders().get("Content-Disposition");
            try {
                if ((fileName == null) || fileName.equals(""))
                    throw new PackageManager.NameNotFoundException("\"Content-Disposition\" was not found in header.");

                LOGGER.debug("\"Content-Disposition\" : " + fileName);

                // attributes: filename="8JmvTb.png"
                this.id =
                        fileName.substring(fileName.indexOf('"') + 1, fileName.indexOf('.'));
                LOGGER.debug("captcha-id: " + id);

                this.captchaBitmap = BitmapFactory.decodeStream(captchaResponse.getResult());
            }
            catch (NumberFormatException nfe) {
                LOGGER.error("Could not parse captcha ID from header: " + fileName
                        + " (parsed result from index " + fileName.indexOf('=') + " to "
                        + fileName.indexOf('.') + ")");
            }
            catch (PackageManager.NameNotFoundException nnfe) {
                LOGGER.error(nnfe.getMessage());
            }
        }

        /**
         * The id of this captcha (server sends this in the "Content-Disposition"
         * header tag which looks like filename="<captcha id>.png"
         *
         * @return The captcha ID which is used to confirm captcha answer.
         */
        public String getId() {
            return id;
        }

        /**
         * @return The captcha image bitmap.
         */
        public Bitmap getCaptchaBitmap() {
            return captchaBitmap;
        }
    }

    /** Logger instance. */
    private static final Logger LOGGER = Logger.getLogger(CaptchaManager.class);

    /**
     * This broadcast is send from {@link CaptchaManager#getCaptcha(Context)} to
     * set the captcha at the captcha dialog.
     */
    public static final String BROADCAST_SET_CAPTCHA = "de.dorlaza.androlyzer.client.SET_CAPTCHA_BROADCAST";

    /**
     * The captcha ID which is used to confirm captcha answer. The captcha ID
     * parsed form the response header and is all characters between
     * the first '{@code "}' and the first '{@code .}'
     */
    public static final String CAPTCHA_KEY = "captcha_id";

    /** The captcha image bitmap. */
    public static final String CAPTCHA_IMAGE_KEY = "captcha_img";

    /**
     * status code of the response from server.
     */
    public static final String CAPTCHA_STATUS_KEY = "captcha_status";

    /** Relative path used to retrieve a captcha from the server. */
    public static final String CAPTCHA_URI = "api/captcha/";

    /**
     * RESTful get of CaptchaImage.
     */
    public static void getCaptcha(final Context ctx) {
        String completeUri = getAbsoluteURL(ctx, CAPTCHA_URI);
        Builders.Any.B b = Ion.with(ctx).load("GET", completeUri);
        b.asInputStream().withResponse()
                .setCallback(new FutureCallback<Response<InputStream>>() {

                    @Override
                    public void onCompleted(Exception e,
                            Response<InputStream> result) {
                        if ((result != null) && (e == null)) {
                            sendCaptchaBroadcast(ctx, result);
                        }
                        else {
                            LOGGER.error("Response from server is null.");
                        }
                    }
                });
    }

    /**
     * parse captcha from server response and send broadcast to set captcha.
     * @param ctx
     *          android context.
     * @param result
     *          http result object.
     */
    private static void sendCaptchaBroadcast(Context ctx, Response<InputStream> result) {
        Intent i = new Intent(BROADCAST_SET_CAPTCHA);
        i.putExtra(CAPTCHA_STATUS_KEY, result.getHeaders().code());
        Captcha captcha = new Captcha(result);
        if (captcha.getCaptchaBitmap() != null) {
            i.putExtra(CAPTCHA_KEY, captcha.getId());
            i.putExtra(CAPTCHA_IMAGE_KEY, captcha.getCaptchaBitmap());
            LOGGER.debug("Received captcha answer for"
                    + " uploading apks from server. Sending broadcast" + " to set captcha.");
        }
        else {
                LOGGER.error("Apk-Captcha could not be decoded.");
        }
        ctx.sendBroadcast(i, "de.dorlaza.androlyzer.client.BROADCAST_PROGRESS");
    }

    /**
     * Creates absolute URL from a server URL binding and a relative path.
     *
     * @param ctx
     *            context reference to create a Server binding.
     * @param relPath
     *            relative path to be appended to the absolute URL.
     * @return absolute URL of the server + path as file string.
     */
    private static String getAbsoluteURL(Context ctx, String relPath) {
        ServerBinding sb = new ServerBinding(ctx);
        return sb.getAbsoluteURL(relPath);
    }

    /**
     * Tries to re-synchronize the device profile in a background thread and if
     * successful sends the set-captcha broadcast.
     *
     * @param ctx
     *            android context to create a servlet binding.
     */
    public static void reSyncDeviceProfileAndSetCaptcha(final Context ctx) {
        new Thread() {
            @Override
            public void run() {
                boolean success = new ServerBinding(ctx).syncDeviceProfileOnly();
                if (success) {
                    LOGGER.debug("Resync device profile successful. sending broadcast to get captcha.");
                    getCaptcha(ctx);
                }
                else {
                    LOGGER.error("Resync'ing device profile failed.");
                }
            }
        }.start();
    }
}
