/*
 * Turns the device's active SIM subscriptions into SubscriptionData records holding MCC, MNC, a
 * data-roaming flag and the carrier name. The one static method fetches the raw list through
 * ServiceLocator, reads each entry with API-level-specific accessors and returns an empty list
 * when no list is obtained.
 */
package com.yandex.metrica.impl.telephony;

import android.annotation.TargetApi;
import android.content.Context;
import android.telephony.SubscriptionInfo;

import com.yandex.metrica.DoNotInline;

import java.util.ArrayList;
import java.util.List;

@TargetApi(23)
@DoNotInline
public final class SubscriptionUtils {
    public static final SubscriptionUtils INSTANCE = new SubscriptionUtils();

    private SubscriptionUtils() {
    }

    public static final List<SubscriptionData> getActiveSubscriptions(Context context) {
        // Queries the subscription manager system service; null when it is unavailable or the call fails
        List list = (List) ServiceLocator.getService(SubscriptionServiceSource.SERVICE_SOURCE, context,
                "telephony_subscription_service", "getting active subcription info list", "SubscriptionManager");
        if (list != null) {
            // The capacity is only a starting size; the list still grows as entries are added.
            List arrayList = new ArrayList(CollectionUtils.INSTANCE.getCollectionSizeOrDefault(list, 10));
            for (SubscriptionInfo subscriptionInfo : (Iterable<SubscriptionInfo>) list) {
                Integer mnc;
                Integer mcc;
                String carrierNameText;
                Object subscriptionData;
                // From API 29 the codes are read through SubscriptionInfoCompat; below that the
                // int getters are boxed.
                if (ServiceLocator.isApiLevelAtLeast(29)) {
                    mcc = SubscriptionInfoCompat.getMcc(subscriptionInfo);
                } else {
                    mcc = Integer.valueOf(subscriptionInfo.getMcc());
                }
                if (ServiceLocator.isApiLevelAtLeast(29)) {
                    mnc = SubscriptionInfoCompat.getMnc(subscriptionInfo);
                } else {
                    mnc = Integer.valueOf(subscriptionInfo.getMnc());
                }
                boolean dataRoaming = false;
                // Only the value 1 (roaming enabled) sets the flag; any other value, such as 0,
                // leaves it false.
                if (1 == subscriptionInfo.getDataRoaming()) {
                    dataRoaming = true;
                }
                CharSequence carrierName = subscriptionInfo.getCarrierName();
                // A missing carrier name stays null instead of becoming the text "null".
                if (carrierName != null) {
                    carrierNameText = carrierName.toString();
                } else {
                    carrierNameText = null;
                }
                subscriptionData = new SubscriptionData(mcc, mnc, dataRoaming, carrierNameText);
                arrayList.add(subscriptionData);
            }
            list = arrayList;
        } else {
            // Callers get an empty list rather than null, so they can iterate without a null
            // check.
            list = CollectionUtils.INSTANCE.emptyList();
        }
        return list;
    }
}
