// Stand-in for the IMG.LY SDK's VectorMath (outside code): vector arithmetic of the sprite layers.
package ly.img.android.pesdk.utils;

public final class VectorMath {

    private VectorMath() {
    }

    /**
     * @return how much farther the first finger is from the point (x, y) now than at the start
     */
    public static float distanceDiff(TouchEvent.TransformDiff move, float x, float y) {
        return (float) (Math.hypot(move.endX - x, move.endY - y) - Math.hypot(move.startX - x, move.startY - y));
    }

    /**
     * @return the finger's move projected onto the direction from the gesture's fixed centre to the
     * point (x, y), e.g. how far a width handle at (x, y) was dragged outward; the plain length of
     * the move when the gesture has no fixed centre
     */
    public static float projectedDistance(TouchEvent.TransformDiff move, float x, float y) {
        if (!move.hasPivot) {
            return (float) Math.hypot(move.xDiff, move.yDiff);
        }
        double dirX = x - move.pivotX;
        double dirY = y - move.pivotY;
        double length = Math.hypot(dirX, dirY);
        if (length == 0) {
            return 0F;
        }
        return (float) ((move.fingerDx * dirX + move.fingerDy * dirY) / length);
    }
}
