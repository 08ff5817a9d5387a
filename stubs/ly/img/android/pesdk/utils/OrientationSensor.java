// Stand-in for the IMG.LY SDK's OrientationSensor (outside code). No device sensor here: one
// shared instance that is started and stopped.
package ly.img.android.pesdk.utils;

public class OrientationSensor {

    private static OrientationSensor instance;
    private boolean running = false;

    /**
     * @return the shared instance
     */
    public static synchronized OrientationSensor c() {
        if (instance == null) {
            instance = new OrientationSensor();
        }
        return instance;
    }

    /**
     * Stops listening to the sensor.
     */
    public void h() {
        running = false;
    }
}
