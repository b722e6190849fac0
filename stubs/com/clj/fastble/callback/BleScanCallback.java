// Stand-in for FastBle's BleScanCallback: scan events, delivered on the main thread.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;
import java.util.List;

public abstract class BleScanCallback {
    public abstract void onScanStarted(boolean success);

    /** Called once for each device address newly seen during the scan. */
    public abstract void onScanning(BleDevice bleDevice);

    /** Called when the scan time is over, with every device seen, in the order first seen. */
    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
