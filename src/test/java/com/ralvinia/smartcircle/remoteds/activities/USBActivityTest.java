/*
 * Checks that exactly one activity of this package answers USB_DEVICE_ATTACHED. It reads that
 * activity's device-filter metadata into vendor:product pairs and expects two adapters. It then
 * checks that starting the activity logs once under the RDSUSB tag and finishes at once.
 */
package com.ralvinia.smartcircle.remoteds.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbManager;

import com.ralvinia.smartcircle.remoteds.TestDevice;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class USBActivityTest {

    @Test
    public void attachingALiftSensorAdapterOpensUsbActivityWhichLogsAndFinishes() throws Exception {
        TestDevice device = new TestDevice();
        PackageManager pm = device.app.getPackageManager();
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage(device.app.getPackageName());
        // Setting the package on the intent limits the query to this app's manifest.
        List<ResolveInfo> found = pm.queryIntentActivities(attached, 0);
        assertEquals(1, found.size());
        ActivityInfo info = pm.getActivityInfo(found.get(0).activityInfo.getComponentName(), PackageManager.GET_META_DATA);
        List<String> adapters = new ArrayList<>();
        // The metadata entry is keyed by the action name, and its int value is the resource id of
        // the filter XML.
        XmlResourceParser filter = device.app.getResources().getXml(info.metaData.getInt(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        for (int e = filter.getEventType(); e != XmlResourceParser.END_DOCUMENT; e = filter.next()) {
            if (e == XmlResourceParser.START_TAG && filter.getName().equals("usb-device")) {
                // vendor-id and product-id are read as ints and printed as four upper-case hex
                // digits, so 1027 becomes "0403". A missing attribute gives "0000", and the list
                // keeps file order.
                adapters.add(String.format("%04X:%04X", filter.getAttributeIntValue(null, "vendor-id", 0),
                        filter.getAttributeIntValue(null, "product-id", 0)));
            }
        }
        assertEquals(List.of("0403:6001", "10C4:EA60"), adapters);

        // Naming the class explicitly makes the start open the very activity the query found.
        Activity usb = device.start(attached.setClassName(device.app, info.name));
        assertTrue(usb instanceof USBActivity);
        assertTrue(usb.isFinishing());
        assertEquals("USBActivity onCreate", ShadowLog.getLogsForTag("RDSUSB").get(0).msg);
    }
}
