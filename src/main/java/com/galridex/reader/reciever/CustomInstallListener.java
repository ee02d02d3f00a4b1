/*
 * Reads the "referrer" extra of an install broadcast, picks out the utm_source value and saves it
 * in session preferences. It then passes the same intent on to the Branch library's
 * InstallListener, and parsing failures are only logged, so that hand-off still happens.
 */
package com.galridex.reader.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.galridex.reader.utility.SessionUtility;

import io.branch.referral.InstallListener;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class CustomInstallListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");

        if(referrer != null) {
            try {
                if (!referrer.contains("=") && !referrer.contains("&"))
                    referrer = URLDecoder.decode(referrer, "UTF-8");

                // A string that arrives wholly encoded is decoded once first; it is then split into
                // pairs on "&", and each key and value is decoded on its own; a pair with an
                // empty value is skipped.
                String []  params = referrer.split("&");
                for (String param : params) {
                    String separator;
                    String value;

                    if (TextUtils.isEmpty(param))
                        continue;

                    // A pair holding "=" splits on it; one with only "-" splits on that, so
                    // "utm_source-news" yields key utm_source and value news.
                    if (param.contains("="))
                        separator = "=";
                    else if (param.contains("-"))
                        separator = "-";
                    else
                        separator = "=";

                    String pairs[] = param.split(separator);

                    if (pairs.length > 1) {
                        param = URLDecoder.decode(pairs[0], "UTF-8");
                        if (param.equals("utm_source")){
                            value = URLDecoder.decode(pairs[1], "UTF-8");
                            SessionUtility.getInstance(context).setPrefValueByKey("utm_source", value);
                            // Only the first utm_source pair is stored; later pairs are not read.
                            break;
                        }
                    }
                }
            } catch (UnsupportedEncodingException e) {
                // Either exception ends the parse with nothing saved, since storing a value breaks
                // out of the loop before any further decoding; a malformed percent escape raises
                // the IllegalArgumentException.
                e.printStackTrace();
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
            }
        }
        // Runs whether the referrer was absent, parsed or rejected.
        new InstallListener().onReceive(context, intent);
    }
}
