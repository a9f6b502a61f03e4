package ru.rentenix.receiver;

import com.evriza.capptain.android.sdk.reach.CapptainReachDataPushReceiver;

/**
 * Receiver for data pushes from Capptain Reach; keeps the default behaviour of
 * {@link CapptainReachDataPushReceiver}.
 */
public class CaptainReachReceiver extends CapptainReachDataPushReceiver {

}
