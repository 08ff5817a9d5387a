package ly.img.android.pesdk.backend.model.constant;

import ly.img.android.pesdk.backend.model.chunk.MultiRect;

/**
 * Rect Edge values
 *
 * @see MultiRect
 *
 */
public enum RectEdge {
  /**
   * Corners resolve to two rect bounds. Sides resolve to one bound plus the center on the other
   * axis.
   */
  TOP_LEFT {
    @Override
    public float getPosX(MultiRect rect) {
      return rect.getLeft();
    }

    @Override
    public float getPosY(MultiRect rect) {
      return rect.getTop();
    }

    // For corners, the horizontal neighbor keeps the row and swaps left and right. The vertical
    // neighbor keeps the column and swaps top and bottom.
    @Override
    public RectEdge horizontalNeighborEdge() {
      return TOP_RIGHT;
    }

    // opposite() is its own inverse for every constant: TOP_LEFT and BOTTOM_RIGHT pair up, as do
    // TOP_RIGHT and BOTTOM_LEFT, TOP and BOTTOM, LEFT and RIGHT.
    @Override
    public RectEdge opposite() {
      return BOTTOM_RIGHT;
    }

    @Override
    public RectEdge verticalNeighborEdge() {
      return BOTTOM_LEFT;
    }
  },
  TOP {
    @Override
    public float getPosX(MultiRect rect) {
      // A side's free axis uses the center; with left 0 and right 100 this returns 50.
      return rect.centerX();
    }

    @Override
    public float getPosY(MultiRect rect) {
      return rect.getTop();
    }

    // Sides do not mirror like corners do. Both neighbors of a side are perpendicular sides, for
    // example TOP gives RIGHT and LEFT.
    @Override
    public RectEdge horizontalNeighborEdge() {
      return RIGHT;
    }

    @Override
    public RectEdge opposite() {
      return BOTTOM;
    }

    @Override
    public RectEdge verticalNeighborEdge() {
      return LEFT;
    }
  },
  LEFT {
    @Override
    public float getPosX(MultiRect rect) {
      return rect.getLeft();
    }

    @Override
    public float getPosY(MultiRect rect) {
      return rect.centerY();
    }

    @Override
    public RectEdge horizontalNeighborEdge() {
      return BOTTOM;
    }

    @Override
    public RectEdge opposite() {
      return RIGHT;
    }

    @Override
    public RectEdge verticalNeighborEdge() {
      return TOP;
    }
  },
  RIGHT {
    @Override
    public float getPosX(MultiRect rect) {
      return rect.getRight();
    }

    @Override
    public float getPosY(MultiRect rect) {
      return rect.centerY();
    }

    @Override
    public RectEdge horizontalNeighborEdge() {
      return BOTTOM;
    }

    @Override
    public RectEdge opposite() {
      return LEFT;
    }

    @Override
    public RectEdge verticalNeighborEdge() {
      return TOP;
    }
  },
  BOTTOM {
    @Override
    public float getPosX(MultiRect rect) {
      return rect.centerX();
    }

    @Override
    public float getPosY(MultiRect rect) {
      return rect.getBottom();
    }

    @Override
    public RectEdge horizontalNeighborEdge() {
      return RIGHT;
    }

    @Override
    public RectEdge opposite() {
      return TOP;
    }

    @Override
    public RectEdge verticalNeighborEdge() {
      return LEFT;
    }
  },
  TOP_RIGHT {
    @Override
    public float getPosX(MultiRect rect) {
      return rect.getRight();
    }

    @Override
    public float getPosY(MultiRect rect) {
      return rect.getTop();
    }

    @Override
    public RectEdge horizontalNeighborEdge() {
      return TOP_LEFT;
    }

    @Override
    public RectEdge opposite() {
      return BOTTOM_LEFT;
    }

    @Override
    public RectEdge verticalNeighborEdge() {
      return BOTTOM_RIGHT;
    }
  },
  BOTTOM_RIGHT {
    @Override
    public float getPosX(MultiRect rect) {
      return rect.getRight();
    }

    @Override
    public float getPosY(MultiRect rect) {
      return rect.getBottom();
    }

    @Override
    public RectEdge horizontalNeighborEdge() {
      return BOTTOM_LEFT;
    }

    @Override
    public RectEdge opposite() {
      return TOP_LEFT;
    }

    @Override
    public RectEdge verticalNeighborEdge() {
      return TOP_RIGHT;
    }
  },
  BOTTOM_LEFT {
    @Override
    public float getPosX(MultiRect rect) {
      return rect.getLeft();
    }

    @Override
    public float getPosY(MultiRect rect) {
      return rect.getBottom();
    }

    @Override
    public RectEdge horizontalNeighborEdge() {
      return BOTTOM_RIGHT;
    }

    @Override
    public RectEdge opposite() {
      return TOP_RIGHT;
    }

    @Override
    public RectEdge verticalNeighborEdge() {
      return TOP_LEFT;
    }
  };

  /**
   * Contains the all edges
   */
  public static final RectEdge EDGES[] = new RectEdge[]{
      TOP_LEFT, TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT,
  };

  /**
   * Contains the all sides
   */
  public static final RectEdge SIDES[] = new RectEdge[]{
      TOP, LEFT, RIGHT, BOTTOM
  };
  /**
   * Contains all edges and sides
   */
  public static final RectEdge EDGES_AND_SIDES[] = new RectEdge[]{
      TOP_LEFT, TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT, TOP, LEFT, RIGHT, BOTTOM,
  };

  /**
   * This holds the four corners plus LEFT and RIGHT, leaving out TOP and BOTTOM. The corners run
   * TOP_LEFT, TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT, the same order as the other lists.
   */
  public static final RectEdge EDGES_AND_HORIZONTAL_SIDES[] = new RectEdge[]{
      TOP_LEFT, TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT, LEFT, RIGHT
  };
  /**
   * Return the x position of this value on the rect
   *
   * @param rect The rect to get the position on
   * @return The x position
   */
  public abstract float getPosX(MultiRect rect);

  /**
   * Return the y position of this value on the rect
   *
   * @param rect The rect to get the position on
   * @return The y position
   */
  public abstract float getPosY(MultiRect rect);

  /**
   * Returns the neighbor edge with a horizontal virtual rotation axis
   *
   * @return A neighbor edge
   */
  public abstract RectEdge horizontalNeighborEdge();

  /**
   * Returns the neighbor edge with a vertical virtual rotation axis
   *
   * @return A neighbor edge
   */
  public abstract RectEdge verticalNeighborEdge();

  /**
   * Returns the exact opposite edge or side
   *
   * @return The opposite edge or side
   */
  public abstract RectEdge opposite();

  /**
   * Returns the position of this value on the giving {@link MultiRect}
   *
   * @param rect the rect to get the position on
   * @return a float array with [x, y] of the values position
   */
  public final float[] getPos(MultiRect rect) {
    // This allocates a new array on every call. Use getPos(rect, pos) to reuse a buffer in hot
    // paths.
    return new float[]{getPosX(rect), getPosY(rect)};
  }

  /**
   * Sets the position of this value on the giving {@link MultiRect}
   *
   * @param rect The rect to set the position on
   * @param x    The x position to set
   * @param y    The y position to set
   */
  public void setPos(MultiRect rect, float x, float y) {
    // The rect receives this constant, so the rect itself decides which of its bounds x and y
    // change.
    rect.setEdgeCoordinates(this, x, y);
  }

  /**
   * Updates a existing float array with the current position of this value on the giving {@link
   * MultiRect}
   *
   * @param rect The rect to get the position on
   * @param pos  The array to update
   * @return Return a float array with [x, y] of the values position basically the input array
   */
  public float[] getPos(MultiRect rect, float[] pos) {
    // pos needs at least two slots. It is overwritten in place and returned, and nothing is
    // allocated.
    pos[0] = getPosX(rect);
    pos[1] = getPosY(rect);
    return pos;
  }


}
