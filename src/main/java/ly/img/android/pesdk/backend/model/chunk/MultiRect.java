package ly.img.android.pesdk.backend.model.chunk;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import ly.img.android.pesdk.backend.model.constant.RectEdge;
import ly.img.android.pesdk.utils.DebugInfo;
import ly.img.android.pesdk.utils.MathUtils2;

/**
 * A pooled RectF that can carry constraints: limiting bounds, a minimum size and a fixed aspect
 * ratio. Almost every mutator re-applies these constraints. Instances come from the obtain*
 * factories because the constructor is protected.
 */
public class MultiRect extends RectF implements Recyclable, Resettable {

    /**
     * Shared pool that every obtain* factory draws from. recycle() hands instances back to it.
     */
    private static ObjectPool<MultiRect> pool = new ObjectPool<>(40, MultiRect::new);

    public static final Parcelable.Creator<MultiRect> CREATOR =
            new Parcelable.Creator<MultiRect>() {
                public MultiRect createFromParcel(Parcel in) {
                    // Built with new rather than from the pool. RectF parcels only the four
                    // coordinates, so the result carries no constraints.
                    MultiRect r = new MultiRect();
                    r.readFromParcel(in);
                    return r;
                }

                public MultiRect[] newArray(int size) {
                    return new MultiRect[size];
                }
            };

    private boolean permanent = false;

    private RectF bounds = new RectF();
    /**
     * Float.MIN_VALUE is the smallest positive float, not the most negative one, so the default
     * floor is effectively zero.
     */
    private float minSize = Float.MIN_VALUE;
    private boolean aspectLocked = false;
    private boolean clipToBounds = false;
    /**
     * Null means no fixed ratio. getAspectRatio then falls back to the current width/height.
     */
    private Double aspectRatio = null;

    /**
     * Marks an instance as already handed back, so that a second recycle() only logs. reset()
     * clears it.
     */
    private volatile boolean recycled = false;
    private Recyclable parent = null;

    protected MultiRect() {
    }

    /**
     * Moves the rect to (l, t) without changing its size. With clipToBounds set it is shifted back
     * inside bounds. Left and top are tested first, so they take precedence when the rect is
     * larger than bounds.
     */
    private void clampOffsetTo(float l, float t) {
        if (clipToBounds) {
            if (l < bounds.left) {
                l = bounds.left;
            } else if (l + width() > bounds.right) {
                l = bounds.right - width();
            }

            if (t < bounds.top) {
                t = bounds.top;
            } else if (t + height() > bounds.bottom) {
                t = bounds.bottom - height();
            }
        }
        // super.offsetTo is used on purpose: the overridden offsetTo re-runs applyConstraints,
        // which ends up back here through placeSizeAtEdge and positionByEdge and would recurse
        // without end.
        super.offsetTo(l, t);
    }

    /**
     * Re-applies the aspect ratio, the minimum size and the bounds, keeping the given edge in place
     * (the center if the edge is null).
     */
    private void applyConstraints(RectEdge edge) {
        // Non-finite coordinates leave the rect untouched, so NaN or infinity from division or
        // scaling does not spread through the ratio math. divide(0) ends up here.
        if (!isFinite(top) || !isFinite(left) || !isFinite(right)
                || !isFinite(bottom)) {
            return;
        }
        double width;
        double height;
        if (hasAspectRatio()) {
            width = width();
            height = height();
            double ratio = width / height;
            // The side that is too long for the ratio is shortened, so the result fits inside the
            // current rect. Example: 200x100 with ratio 1 becomes 100x100.
            if (aspectRatio > ratio) {
                height = (width / aspectRatio);
            } else if (aspectRatio < ratio) {
                width = aspectRatio * height;
            }

            // Limit to minSize
            if (aspectLocked) {
                // minSize floors the shorter side, which is the height for ratios of 1 or more and
                // the width otherwise. Example: ratio 2, minSize 50, height 30 gives 100x50.
                if (aspectRatio >= 1 && height < minSize) {
                    width = aspectRatio * minSize;
                    height = minSize;
                } else if (aspectRatio <= 1 && width < minSize) {
                    width = minSize;
                    height = minSize / aspectRatio;
                }
            }

            if (clipToBounds) {
                double boundsWidth = bounds.width();
                double boundsHeight = bounds.height();
                double boundsRatio = boundsWidth / boundsHeight;
                // The bounds side that binds first decides the scale, and the ratio is kept.
                // Example: bounds 400x200, ratio 3, width 600 gives 400x133.3.
                if (aspectRatio >= boundsRatio && width > boundsWidth) {
                    width = boundsWidth;
                    height = boundsWidth / aspectRatio;
                } else if (aspectRatio <= boundsRatio && height > boundsHeight) {
                    width = boundsHeight * aspectRatio;
                    height = boundsHeight;
                }
            }

        } else {
            // Without a ratio each axis is limited on its own. aspectLocked turns on the minSize
            // floor and clipToBounds turns on the bounds ceiling.
            if (clipToBounds && aspectLocked) {
                width = MathUtils2.clamp(width(), (double) minSize, bounds.width());
                height = MathUtils2.clamp(height(), (double) minSize, bounds.height());
            } else if (aspectLocked) {
                width = Math.max(width(), minSize);
                height = Math.max(height(), minSize);
            } else if (clipToBounds) {
                width = Math.min(width(), bounds.width());
                height = Math.min(height(), bounds.height());
            } else {
                // When no constraint is active the rect is left exactly as it was set.
                return;
            }
        }
        // The new size is placed so that the given edge, or the centre when edge is null, stays
        // where it was.
        placeSizeAtEdge(edge, (float) width, (float) height);
    }

    /**
     * Moves the rect without resizing it, so that the named corner or edge lands on (xPos, yPos).
     * For mid-edge values the other coordinate becomes the centre of that side. Null centres the
     * rect.
     */
    private void positionByEdge(RectEdge onPoint, float xPos, float yPos) {
        float w = width();
        float h = height();

        if (onPoint == null) {
            centerAt(xPos, yPos);
        } else {
            switch (onPoint) {
                case TOP_LEFT:
                    clampOffsetTo(xPos, yPos);
                    break;
                case TOP_RIGHT:
                    clampOffsetTo(xPos - w, yPos);
                    break;
                case BOTTOM_RIGHT:
                    clampOffsetTo(xPos - w, yPos - h);
                    break;
                case BOTTOM_LEFT:
                    clampOffsetTo(xPos, yPos - h);
                    break;

                case TOP:
                    clampOffsetTo(xPos - w / 2, yPos);
                    break;
                case LEFT:
                    clampOffsetTo(xPos, yPos - h / 2);
                    break;
                case RIGHT:
                    clampOffsetTo(xPos - w, yPos - h / 2);
                    break;
                case BOTTOM:
                    clampOffsetTo(xPos - w / 2, yPos - h);
                    break;
                default:
                    // Any RectEdge constant not listed above throws.
                    throw new RuntimeException("Edge: " + onPoint.name() + " not supported by iSetEdgeOffset()");
            }
        }
    }

    private void placeSizeAtEdge(RectEdge edge, float bw, float bh) {
        // The anchor position has to be read before the coordinates are overwritten below, because
        // getPosX/getPosY and centerX/centerY read the current rect.
        float x = edge != null ? edge.getPosX(this) : centerX();
        float y = edge != null ? edge.getPosY(this) : centerY();

        left = 0;
        right = bw;

        top = 0;
        bottom = bh;

        positionByEdge(edge, x, y);
    }

    private static boolean isFinite(float f) {
        // f == f is false only for NaN.
        return ((f == f) && !Float.isInfinite(f));
    }

    /**
     * @return a instance of {@code MultiRect}
     */
    public static MultiRect obtain() {
        return pool.obtain();
    }

    public static MultiRect obtainWith(float left, float top, float right, float bottom) {
        MultiRect r = obtain();
        r.set(left, top, right, bottom);
        return r;
    }

    public static MultiRect obtainWithInts(int left, int top, int right, int bottom) {
        // The ints are widened to float, so values above 2^24 lose precision.
        return obtainWith(left, top, right, bottom);
    }

    public static MultiRect obtainFromRect(Rect from) {
        MultiRect r = obtain();
        r.set(from);
        return r;
    }

    public static MultiRect obtainFromRectF(RectF from) {
        MultiRect r = obtain();
        r.set(from);
        return r;
    }

    /**
     * Copies the constraints as well, unlike obtainFromRectF, which copies only the coordinates.
     */
    public static MultiRect obtainCopy(MultiRect from) {
        MultiRect r = obtain();
        r.copyFrom(from);
        return r;
    }

    /**
     * @return a instance of {@code MultiRect}
     */
    public static MultiRect obtainEmpty() {
        return obtainWith(0, 0, 0, 0);
    }

    /**
     * Obtains an instance from the pool for the given mark.
     *
     * @param mark the RecyclerMark from a recycler
     * @return a instance of {@code MultiRect}
     */
    public static MultiRect obtainMarked(RecyclerMark mark) {
        return pool.obtainPooled(mark);
    }

    public static MultiRect obtainMarkedWith(RecyclerMark mark, float left, float top, float right, float bottom) {
        MultiRect r = obtainMarked(mark);
        r.set(left, top, right, bottom);
        return r;
    }

    public static MultiRect obtainMarkedWithInts(RecyclerMark mark, int left, int top, int right, int bottom) {
        return obtainMarkedWith(mark, left, top, right, bottom);
    }

    public static MultiRect obtainMarkedCopy(RecyclerMark mark, MultiRect from) {
        MultiRect r = obtainMarked(mark);
        r.copyFrom(from);
        return r;
    }

    /**
     * @return a instance of {@code MultiRect}
     */
    public static MultiRect obtainPermanent() {
        // Permanent instances refuse recycle() and only log. reset() clears the flag.
        MultiRect obtain = pool.obtain();
        obtain.permanent = true;
        return obtain;
    }

    public static MultiRect obtainPermanentWith(float left, float top, float right, float bottom) {
        MultiRect result = obtainWith(left, top, right, bottom);
        result.permanent = true;
        return result;
    }

    public static MultiRect obtainFitted(double objWidth, double objHeight, double scaledToWidth, double scaledToHeight) {
        return fitInto(obtain(), objWidth, objHeight, scaledToWidth, scaledToHeight);
    }

    /**
     * fits the objWidth and objHeight in scaledToWidth and scaledToHeight.
     * by maintain the aspect ratio of the obj
     * and writes the result Rect in the given MultiRect holder
     *
     * @param holder        the MultiRect to write the fitted Rect in
     * @param objWidth      the origin width obj
     * @param objHeight     the origin height obj
     * @param scaledToWidth the width to fit in
     * @param scaledToHeight the height to fit in
     * @return returns the same holder
     */
    public static MultiRect fitInto(MultiRect holder, double objWidth, double objHeight, double scaledToWidth, double scaledToHeight) {
        return fitIntoWithMode(holder, objWidth, objHeight, scaledToWidth, scaledToHeight, true);
    }

    public static MultiRect fitIntoWithMode(MultiRect holder, double objWidth, double objHeight, double scaledToWidth, double scaledToHeight, boolean fitInto) {
        double left;
        double top;
        // Scale to width of container
        double sFitToWidth = scaledToWidth / objWidth;
        double sFitToHeight = scaledToHeight / objHeight;

        // Scaling is skipped only when both factors are +infinity, which happens when a 0x0 object
        // goes into a positive target. The empty rect then lands in the centre of the target
        // through the last branch below.
        if (sFitToWidth != sFitToHeight || sFitToWidth != Double.POSITIVE_INFINITY) {
            // Because <= binds tighter than ==, this reads fitInto == (sFitToWidth <=
            // sFitToHeight). With fitInto true the smaller factor wins and the object fits inside.
            // With false the larger factor wins and the object covers the target. Example: 200x100
            // into 100x100 gives (0,25,100,75) when fitting and (-50,0,150,100) when covering.
            if (fitInto == sFitToWidth <= sFitToHeight) {
                objHeight = objHeight * scaledToWidth / objWidth;
                objWidth = scaledToWidth;
            } else {
                objWidth = objWidth * scaledToHeight / objHeight;
                objHeight = scaledToHeight;
            }
        }

        if (objWidth == scaledToWidth) {
            // if Width is equals
            left = 0;
            top = (scaledToHeight - objHeight) / 2;
        } else if (objHeight == scaledToHeight) {
            // if Height is equals
            left = (scaledToWidth - objWidth) / 2;
            top = 0;
        } else {
            // (for example image smaller than view)
            left = (scaledToWidth - objWidth) / 2;
            top = (scaledToHeight - objHeight) / 2;
        }
        holder.set((float) left, (float) top, (float) (objWidth + left), (float) (objHeight + top));
        return holder;
    }

    public double getAspectRatio() {
        return hasAspectRatio() ? aspectRatio : computeAspectRatio();
    }

    /**
     * Set the coordinates of a edge from this rect.
     *
     * @param edge   The edge that you want to set
     * @param params coordinates of the edge should be in format [x,y]
     */
    public MultiRect setEdgePosition(RectEdge edge, float[] params) {
        // params needs at least two entries, x then y.
        return setEdgeCoordinates(edge, params[0], params[1]);
    }

    public float getBottom() {
        return bottom;
    }

    public MultiRect setAspectRatio(double aspectRatio) {
        // setCenteredAspect calls set(), which still applies the previously stored ratio. The new
        // ratio is stored only afterwards and enforced by the final applyConstraints call.
        setCenteredAspect(aspectRatio);
        this.aspectRatio = aspectRatio;
        applyConstraints(null);
        return this;
    }

    public float[] getEdgePosition(RectEdge edge) {
        return edge.getPos(this);
    }

    public void setHeight(float height) {
        bottom = top + height;
        applyConstraints(RectEdge.TOP_LEFT);
    }

    /**
     * Get float[] with all 4 corners of the rect.
     *
     * @param dst array that should be filled with the coordinates of the corners. The array needs to
     *            have 8 entries, it is filled in the following format ['left-top-x', 'left-top-y',
     *            'left-bottom-x', 'left-bottom-y', 'right-top-x', 'right-top-y', 'right-bottom-x',
     *            'right-bottom-y']
     * @return this
     */
    public MultiRect getPoints(float[] dst) {
        return getPointsFlipped(dst, false);
    }

    public MultiRect setLeft(float left) {
        // The four single-side setters only clamp against bounds. They do not re-apply the ratio
        // or minSize.
        left = clipToBounds ? Math.max(left, bounds.left) : left;
        this.left = left;
        return this;
    }

    /**
     * Get float[] with all 4 corners of the rect.
     *
     * @param dst                The array that should be filled with the coordinates of the
     *                           corners. The array needs to have 8 entries
     * @param flipTopToBottomPos If true switch top and bottom coordinates
     * @return this
     */
    public MultiRect getPointsFlipped(float[] dst, boolean flipTopToBottomPos) {
        dst[0] = left;
        dst[1] = flipTopToBottomPos ? bottom : top;

        dst[2] = left;
        dst[3] = flipTopToBottomPos ? top : bottom;

        dst[4] = right;
        dst[5] = flipTopToBottomPos ? bottom : top;

        dst[6] = right;
        dst[7] = flipTopToBottomPos ? top : bottom;

        return this;
    }

    /**
     * Rect that limit the region of the allowed coordinates from the rect
     *
     * @param limitRect the limiting {@code Rect}, if it is null then the limit get deactivated
     */
    public MultiRect setLimitRect(Rect limitRect) {
        // A null argument turns clipping off but leaves the old bounds values stored. bounds.set
        // copies, so later changes to limitRect have no effect here.
        clipToBounds = limitRect != null;
        if (clipToBounds) {
            bounds.set(limitRect);
        }
        applyConstraints(null);
        return this;
    }

    /**
     * Get float[] with all 4 corners of the rect.
     *
     * @param dst                The array that should be filled with the coordinates of the
     *                           corners. The array needs to have 8 entries
     * @param flipTopToBottomPos If true switch top and bottom coordinates
     * @param orientation        The rotation in degrees: 0, 90, 180 or 270
     * @return this
     */
    public MultiRect getRotatedPoints(float[] dst, boolean flipTopToBottomPos, int orientation) {
        // Any orientation other than 0, 90, 180 or 270 leaves dst untouched.
        switch (orientation) {
            case 0:
                return getPointsFlipped(dst, flipTopToBottomPos);
            case 90:
                dst[0] = right;
                dst[1] = flipTopToBottomPos ? top : bottom;

                dst[2] = left;
                dst[3] = flipTopToBottomPos ? top : bottom;

                dst[4] = right;
                dst[5] = flipTopToBottomPos ? bottom : top;

                dst[6] = left;
                dst[7] = flipTopToBottomPos ? bottom : top;

                break;
            case 180:
                dst[0] = right;
                dst[1] = flipTopToBottomPos ? top : bottom;

                dst[2] = right;
                dst[3] = flipTopToBottomPos ? bottom : top;

                dst[4] = left;
                dst[5] = flipTopToBottomPos ? top : bottom;

                dst[6] = left;
                dst[7] = flipTopToBottomPos ? bottom : top;

                break;
            case 270:
                dst[0] = left;
                dst[1] = flipTopToBottomPos ? top : bottom;

                dst[2] = right;
                dst[3] = flipTopToBottomPos ? top : bottom;

                dst[4] = left;
                dst[5] = flipTopToBottomPos ? bottom : top;

                dst[6] = right;
                dst[7] = flipTopToBottomPos ? bottom : top;

                break;
        }
        return this;
    }

    public float getHeight() {
        return bottom - top;
    }

    /**
     * Rect that limit the region of the allowed coordinates from the rect
     *
     * @param limitRectF the limiting {@code RectF}, if it is null then the limit get deactivated
     */
    public MultiRect setLimitRectF(RectF limitRectF) {
        clipToBounds = limitRectF != null;
        if (clipToBounds) {
            bounds.set(limitRectF);
        }
        applyConstraints(null);
        return this;
    }

    public float getLeft() {
        return left;
    }

    /**
     * Sets the minSize floor and turns on aspectLocked. The ratio itself comes from
     * setAspectRatio.
     */
    public MultiRect setFixedAspect(float minSize) {
        this.minSize = minSize;
        aspectLocked = true;
        applyConstraints(null);
        return this;
    }

    public float getRight() {
        return right;
    }

    public MultiRect setRight(float right) {
        right = clipToBounds ? Math.min(right, bounds.right) : right;
        this.right = right;
        return this;
    }

    @Override
    public void clear() {

    }

    public float getTop() {
        return top;
    }

    /**
     * The height comes before the width in the parameter list.
     */
    public void setSizeAtEdge(float bh, float bw, RectEdge edge) {
        placeSizeAtEdge(edge, bw, bh);
        applyConstraints(edge);
    }

    public float getWidth() {
        return right - left;
    }

    public MultiRect setTop(float top) {
        top = clipToBounds ? Math.max(top, bounds.top) : top;
        this.top = top;
        return this;
    }

    public boolean hasAspectRatio() {
        return aspectRatio != null;
    }

    public void setWidth(float width) {
        right = left + width;
        applyConstraints(RectEdge.TOP_LEFT);
    }

    /**
     * Get float[] with all 4 corners of the rect.
     *
     * @param dst The array that should be filled with the coordinates of the corners. The array
     *            needs to have 8 entries, it is filled in the following format ['left-top-x',
     *            'left-top-y', 'right-top-x', 'right-top-y', 'right-bottom-x', 'right-bottom-y',
     *            'left-bottom-x', 'left-bottom-y']
     */
    public void getCorners(float[] dst) {
        dst[0] = left;
        dst[1] = top;
        dst[2] = right;
        dst[3] = top;
        dst[4] = right;
        dst[5] = bottom;
        dst[6] = left;
        dst[7] = bottom;
    }

    /**
     * With clipToBounds set the requested centre may be shifted so the rect stays inside bounds.
     */
    public MultiRect centerAt(float l, float t) {
        float halfWidth = width() / 2;
        float halfHeight = height() / 2;
        clampOffsetTo(l - halfWidth, t - halfHeight);
        return this;
    }

    public boolean isNotEmpty() {
        return !super.isEmpty();
    }

    /**
     * The comparisons are strict, so rects that only share an edge do not overlap.
     */
    public boolean overlaps(MultiRect or) {
        return or.getLeft() < right
                && left < or.getRight()
                && or.getTop() < bottom
                && top < or.getBottom();
    }

    public MultiRect transform(Transformation matrixBundle) {
        matrixBundle.mapRect(this);
        return this;
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        pool.discard(this);
    }

    @Override
    public void setParent(Recyclable parent) {
        this.parent = parent;
    }

    public Rect getRoundOut() {
        // The result comes from RectRecycler instead of a new allocation.
        Rect dst = RectRecycler.obtain();
        super.roundOut(dst);
        return dst;
    }

    public Rect getRound() {
        Rect dst = RectRecycler.obtain();
        super.round(dst);
        return dst;
    }

    /**
     * Grows the rect by the given margin on each side.
     */
    public void addMargin(float left, float top, float right, float bottom) {
        set(this.left - left, this.top - top, this.right + right, this.bottom + bottom);
    }

    @Override
    public void inset(float dx, float dy) {
        super.inset(dx, dy);
        applyConstraints(null);
    }

    @Override
    public boolean intersect(RectF r) {
        final boolean intersect = super.intersect(r);
        applyConstraints(null);
        return intersect;
    }

    public void expandToIntegers() {
        // floor/ceil make the int rect cover the float one: (0.2, 0.7, 9.1, 9.9) becomes (0, 0,
        // 10, 10).
        setRectInts((int) Math.floor(left), (int) Math.floor(top), (int) Math.ceil(right), (int) Math.ceil(bottom));
    }

    public void roundToIntegers() {
        // Rounds each side on its own and does not re-apply constraints.
        left = (float) Math.round(left);
        top = (float) Math.round(top);
        right = (float) Math.round(right);
        bottom = (float) Math.round(bottom);
    }

    @Override
    public Recyclable getParent() {
        return parent;
    }

    public MultiRect divide(float s) {
        top /= s;
        left /= s;
        right /= s;
        bottom /= s;
        applyConstraints(null);
        return this;
    }

    public MultiRect scaleFromCenter(float s) {
        scaleFromCenterXY(s, s);
        applyConstraints(null);
        return this;
    }

    @Override
    public void offset(float dx, float dy) {
        // The delta is clamped so the rect stays inside bounds. Right and bottom are tested before
        // left and top.
        if (clipToBounds) {
            if (right + dx > bounds.right) {
                dx = bounds.right - right;
            } else if (left + dx < bounds.left) {
                dx = bounds.left - left;
            }
            if (bottom + dy > bounds.bottom) {
                dy = bounds.bottom - bottom;
            } else if (top + dy < bounds.top) {
                dy = bounds.top - top;
            }
        }
        super.offset(dx, dy);
        applyConstraints(null);
    }

    @Override
    public void offsetTo(float left, float top) {
        clampOffsetTo(left, top);
        applyConstraints(null);
    }

    public MultiRect scaleFromCenterXY(float sx, float sy) {
        // The centre stays fixed. Example: 100x50 centred at (50,25) with s = 2 becomes
        // (-50,-25,150,75).
        float halfWidth = width() / 2 * sx;
        float halfHeight = height() / 2 * sy;
        float centerX = centerX();
        float centerY = centerY();

        top = centerY - halfHeight;
        left = centerX - halfWidth;

        right = centerX + halfWidth;
        bottom = centerY + halfHeight;
        applyConstraints(null);
        return this;
    }

    public MultiRect multiply(float s) {
        top *= s;
        left *= s;
        right *= s;
        bottom *= s;
        applyConstraints(null);
        return this;
    }

    public MultiRect multiplyXY(float sx, float sy) {
        top *= sy;
        left *= sx;
        right *= sx;
        bottom *= sy;
        applyConstraints(null);
        return this;
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        applyConstraints(null);
    }

    @Override
    public void recycle() {
        // A permanent or already recycled instance is not released a second time. Only an error is
        // logged.
        if (permanent) {
            Log.e("IllegalState", "recycle of a permanent MultiRect is not allowed with recycle() use forcedRecycle() instead, " + DebugInfo.callerInfo());
            return;
        }
        if (recycled) {
            Log.e("IllegalState", "MultiRect already recycled, " + DebugInfo.stackInfo());
            return;
        }
        recycled = true;
        pool.release(this);
    }

    @Override
    public void reset() {
        // bounds and parent are not cleared. bounds has no effect while clipToBounds is false.
        top = 0;
        left = 0;
        right = 0;
        bottom = 0;

        recycled = false;
        minSize = Float.MIN_VALUE;
        clipToBounds = false;
        aspectLocked = false;
        aspectRatio = null;
        permanent = false;
    }

    public void setRectInts(int left, int top, int right, int bottom) {
        set((float) left, top, right, bottom);
    }

    @Override
    public void set(float left, float top, float right, float bottom) {
        super.set(left, top, right, bottom);
        applyConstraints(null);
    }

    /**
     * Set the rectangle to (0,0,0,0)
     */
    @Override
    public void setEmpty() {
        super.setEmpty();
        applyConstraints(null);
    }

    @Override
    public boolean setIntersect(RectF a, RectF b) {
        boolean bn = super.setIntersect(a, b);
        applyConstraints(null);
        return bn;
    }

    /**
     * Call this to swap top and bottom if top > bottom or swap left and right if left > right
     */
    @Override
    public void sort() {
        super.sort();
        applyConstraints(null);
    }

    public MultiRect inflate(float s) {
        top -= s;
        left -= s;
        right += s;
        bottom += s;
        applyConstraints(null);
        return this;
    }

    public void copyFrom(MultiRect from) {
        // Copies coordinates and constraints. The permanent, recycled and parent fields are not
        // copied.
        super.set(from);
        minSize = from.minSize;
        clipToBounds = from.clipToBounds;
        bounds.set(from.bounds);
        aspectLocked = from.aspectLocked;
        aspectRatio = from.aspectRatio;
        applyConstraints(null);
    }

    public MultiRect adjustBounds(float dl, float dt, float dr, float db) {
        top -= dt;
        left -= dl;
        right += dr;
        bottom += db;
        applyConstraints(null);
        return this;
    }


    /**
     * Make the Rect the have the wanted aspect ratio at the center of the Rect.
     * The size limit and the aspect lock will not modified by this function.
     *
     * @param ratio desired aspect ratio
     */
    public void setCenteredAspect(double ratio) {
        // The shorter side is kept and the other side is derived from the ratio around the same
        // centre. Example: 100x60 with ratio 2 gives 120x60, and with ratio 0.5 gives 60x120.
        double shortSideLength = Math.min(width(), height());
        double cX = centerX();
        double cY = centerY();
        double halfWidth;
        double halfHeight;
        // Expand to aspect in the center of rect
        if (ratio > 1) {
            halfHeight = shortSideLength / 2;
            halfWidth = ratio * halfHeight;
        } else {
            halfHeight = (halfWidth = shortSideLength / 2) / ratio;
        }
        set((float) (cX - halfWidth), (float) (cY - halfHeight), (float) (cX + halfWidth), (float) (cY + halfHeight));
    }

    @Override
    public void union(float left, float top, float right, float bottom) {
        super.union(left, top, right, bottom);
        applyConstraints(null);
    }

    public double computeAspectRatio() {
        // A zero width or height yields 0 instead of dividing by zero. Unsorted rects can give a
        // negative ratio.
        if (width() != 0 && height() != 0) {
            return (double) width() / height();
        }
        return 0D;
    }

    public MultiRect setBottom(float bottom) {
        bottom = clipToBounds ? Math.min(bottom, bounds.bottom) : bottom;
        this.bottom = bottom;
        return this;
    }

    /**
     * Sets the rect again with top and bottom swapped.
     */
    public void refresh() {
        set(getLeft(), getBottom(), getRight(), getTop());
    }

    /**
     * Moves the center to the position in argument
     *
     * @param x position center x
     * @param y position center y
     * @return this
     */
    public MultiRect moveCenterTo(float x, float y) {
        centerAt(x, y);
        applyConstraints(null);
        return this;
    }

    /**
     * Set the coordinates of a edge from this rect.
     *
     * @param edge The edge you want to set
     * @param x    The X position
     * @param y    The Y position
     * @return this
     */
    public MultiRect setEdgeCoordinates(RectEdge edge, float x, float y) {
        // Only the named coordinates move. Constraints are then applied with the opposite edge
        // anchored, so the far side stays in place. A null edge throws in the switch.
        switch (edge) {
            case TOP_LEFT:
                left = x;
                top = y;
                break;
            case TOP_RIGHT:
                right = x;
                top = y;
                break;
            case BOTTOM_RIGHT:
                right = x;
                bottom = y;
                break;
            case BOTTOM_LEFT:
                left = x;
                bottom = y;
                break;
            case TOP:
                top = y;
                break;
            case LEFT:
                left = x;
                break;
            case RIGHT:
                right = x;
                break;
            case BOTTOM:
                bottom = y;
                break;
        }
        applyConstraints(edge.opposite());
        return this;
    }

    @Override
    public boolean intersect(float left, float top, float right, float bottom) {
        boolean intersect = super.intersect(left, top, right, bottom);
        applyConstraints(null);
        return intersect;
    }

    @Override
    public void set(RectF src) {
        super.set(src);
        applyConstraints(null);
    }

    @Override
    public void union(RectF r) {
        super.union(r);
        applyConstraints(null);
    }

    @Override
    public void set(Rect src) {
        super.set(src);
        applyConstraints(null);
    }

    @Override
    public void union(float x, float y) {
        super.union(x, y);
        applyConstraints(null);
    }

}
