package com.ATS.NFC;

import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/** The phone's SIM card, which Robolectric leaves out: present unless a test takes it out. */
@Implements(TelephonyManager.class)
public class SimCard extends ShadowTelephonyManager {
    static boolean present;

    @Implementation
    protected boolean hasIccCard() {
        return present;
    }
}
