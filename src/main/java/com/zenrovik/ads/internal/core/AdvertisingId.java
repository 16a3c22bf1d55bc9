package com.zenrovik.ads.internal.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.internal.Log;
import com.zenrovik.ads.internal.cache.WudiPre;

/**
 * The id the SDK sends as "idfa": the one stored in WudiPre, else the stored random uuid. It is
 * empty until create() has run in this process.
 */
class AdvertisingId {

    static final class Holder {
        private static volatile String sAdvertisingTrackingId = "";

        private Holder() {
        }

        static String getAdvertisingTrackingId() {
            return sAdvertisingTrackingId;
        }

        static void create() {
            String id = WudiPre.getAdvertisingId();
            if (TextUtils.isEmpty(id)) {
                id = WudiPre.getRandom_uuid();
            }
            WudiPre.setAdvertisingId(id);
            sAdvertisingTrackingId = id;
        }

        /**
         * The phone's IMEI where READ_PHONE_STATE is granted; null otherwise or when it cannot be
         * read.
         */
        static String getIMEI() {
            try {
                Context context = WudiAd.getContext();
                if (context.checkPermission(Manifest.permission.READ_PHONE_STATE, Process.myPid(), Process.myUid())
                        != PackageManager.PERMISSION_GRANTED) {
                    return null;
                }
                return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getImei();
            } catch (Throwable t) {
                Log.printStackTrace(t);
                return null;
            }
        }
    }
}
