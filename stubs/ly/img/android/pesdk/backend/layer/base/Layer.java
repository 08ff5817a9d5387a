// Stand-in for the IMG.LY SDK's Layer interface (outside code, part of its renderer): what a layer settings'
// createLayer() hands back and what the layer list calls on it.
package ly.img.android.pesdk.backend.layer.base;

public interface Layer {

    boolean attach();

    void detach();

    boolean isAttached();

    void setSize(int width, int height);

    /**
     * @return true if the touch is on the layer's content
     */
    boolean hitTest(ly.img.android.pesdk.utils.TouchEvent event);

    void onTouch(ly.img.android.pesdk.utils.TouchEvent event);
}
