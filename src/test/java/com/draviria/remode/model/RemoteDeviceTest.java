package com.draviria.remode.model;

import static org.junit.Assert.assertEquals;

import com.draviria.remode.model.RemoteDevice.DeviceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteDeviceTest {

    /** The series letters after the screen size name the series; anything else is unknown. */
    @Test
    public void tvTypeFromModelNames() {
        String[][] cases = {
                {"LE40B650", "B_SERIES"}, {"UE40C6000", "C_SERIES"}, {" ue46d6500 ", "D_SERIES"},
                {"UE40ES6100", "E_SERIES"}, {"UE40F6400", "F_SERIES"}, {"UE55KS7000", "K_SERIES"},
                // a region suffix after the digits
                {"UE46D6500XZG", "D_SERIES"},
                {"UE55MU6100", "M_SERIES"}, {"UE40J5500", "UNKNOWN"}, {"Samsung TV", "UNKNOWN"}, {null, "UNKNOWN"}};
        for (String[] c : cases) {
            assertEquals(c[0], DeviceType.valueOf(c[1]), RemoteDevice.parseTvTypeFromString(c[0]));
        }
    }
}
