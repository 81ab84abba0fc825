// Stand-in for coloZXing's camera manager (com.engine.www.coloZXing, method names as the callers use
// them): this machine has no camera, so only the torch state is kept. No setting.
package com.engine.www.coloZXing.camera;

public class CameraManager {
    private boolean torchOn;

    /** Turns the torch on or off. */
    public void a(boolean on) {
        torchOn = on;
    }
}
