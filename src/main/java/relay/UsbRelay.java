package relay;

import timber.log.Timber;

/**
 * The output of one port of the USB lift-sensor controller, named by the scid configured for
 * that port. The USB thread sets (1,0,0,0,0) while the product is down or its lift window is
 * over and (0,1,0,0,0) when it is lifted; the state is kept and every change is logged.
 */
public class UsbRelay {

    private final String scid;
    private final int[] state = new int[5];

    public UsbRelay(String scid) {
        this.scid = scid;
    }

    public synchronized void setState(int s0, int s1, int s2, int s3, int s4) {
        if ((state[0] == s0) && (state[1] == s1) && (state[2] == s2) && (state[3] == s3) && (state[4] == s4)) {
            return;
        }
        state[0] = s0;
        state[1] = s1;
        state[2] = s2;
        state[3] = s3;
        state[4] = s4;
        Timber.tag("relay").d("%s: %d,%d,%d,%d,%d", scid, s0, s1, s2, s3, s4);
    }
}
