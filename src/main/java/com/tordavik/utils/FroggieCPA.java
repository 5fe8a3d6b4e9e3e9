package com.tordavik.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

/**
 * Clase para lanzar las acciones de publicidad
 */
public class FroggieCPA {

    public static final String MANIFEST_ATTRIBUTE_REFERENCE_ID = "Froggie-Cpa";

    /**
     * The ccid is URL-encoded and placed into the query by String.format.
     */
    private static final String URL_PIXEL = "http://203.0.113.10/ad/pixel.aspx?ccid=%s";
    /**
     * Positional arguments: 1$ is the URL-encoded ccid and 2$ the URL-encoded action; a null action
     * is formatted as the text "null".
     */
    private static final String URL_ACTION = "http://203.0.113.10/ad/action.aspx?ccid=%1$s&action=%2$s";
    private static final String LOG_TAG = "FroggieCPA";

    private Context context;

    public FroggieCPA (Context c) {
        context = c;
    }

    /**
     * Este método lanza un pixel para el ccid indicado
     */
    public void launchPixel (String ccid) {
        // A null ccid sends nothing and only logs a warning; an empty ccid is still sent.
        if (ccid != null) {
            // Comprobar que no tenga el localizador pegado detrás (x|1)
            String[] splitCCID = ccid.split("\\|");
            // Only the part before the first '|' is kept, so "abc|1" becomes "abc".
            if (splitCCID.length > 1) {
                ccid = splitCCID[0];
            }
            // Lanzar el pixel
            HttpRequester.getAsync(String.format(URL_PIXEL, Uri.encode(ccid)), new HttpRequester.HttpFinishedHandler() {
                // Runs on the thread started by getAsync, not on the caller's thread.
                @Override
                public void handleMessageReceived(boolean isOk, String message) {
                    if (isOk) {
                        Log.i(LOG_TAG, "Pixel lanzado: "+message);
                    } else {
                        Log.w(LOG_TAG, "Fallo al lanzar el pixel: "+message);
                    }
                }
            });
        } else {
            Log.w(LOG_TAG, "No hay id único para lanzar pixel");
        }
    }

    /**
     * Este método lanza una acción. Hay que pasarle
     * el ccid con el identificador de campaña y la acción
     */
    public void launchAction (String ccid, final String action) {
        if (ccid != null) {
            // Comprobar que no tenga el localizador pegado detrás (x|1)
            String[] splitCCID = ccid.split("\\|");
            if (splitCCID.length > 1) {
                ccid = splitCCID[0];
            }
            // Lanzar la petición
            HttpRequester.getAsync(String.format(URL_ACTION, Uri.encode(ccid), Uri.encode(action)), new HttpRequester.HttpFinishedHandler() {
                // Runs on the thread started by getAsync, not on the caller's thread.
                @Override
                public void handleMessageReceived(boolean isOk, String message) {
                    if (isOk) {
                        Log.i(LOG_TAG, "Acción lanzada: "+message);
                    } else {
                        Log.w(LOG_TAG, "Fallo al lanzar la acción: "+message);
                    }
                }
            });
        } else {
            Log.w(LOG_TAG, "No hay id único para lanzar acción");
        }
    }

}
