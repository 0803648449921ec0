/*
 * Orders orbit points along one screen axis so they can be sorted: ascending x when the
 * orientation value is 0, otherwise ascending y. The axis is fixed when the comparator is built,
 * so a comparator built for one orientation is not suited to points laid out for the other.
 */
package com.draviria.remode.model;

import java.util.Comparator;

/**
 * Compare key point positions with each other
 * 
 */
public class PositionComparator implements Comparator<OrbitPoint>
{
  private final int orientation;

  /**
   * PositionComparator constructor
   * @param orientation
   */
  public PositionComparator(int orientation)
  {
    this.orientation = orientation;
  }
  
  private boolean isLandscapeMode()
  {
    // an orientation of 0 is treated as landscape
    return orientation == 0;
  }

  /**
   * Uses explicit less/greater checks rather than subtracting coordinates. Points with the same
   * coordinate on the chosen axis compare as 0, whatever their other coordinate, so a stable sort
   * keeps their earlier order.
   */
  @Override
  public int compare(OrbitPoint pointA, OrbitPoint pointB)
  {
    int toReturn;

    if (isLandscapeMode())
    {
      if (pointA.getXPos() < pointB.getXPos())
      {
        toReturn = -1;
      }
      else if (pointA.getXPos() > pointB.getXPos())
      {
        toReturn = 1;
      }
      else
      {
        toReturn = 0;
      }
    }
    else
    {
      if (pointA.getYPos() < pointB.getYPos())
      {
        toReturn = -1;
      }
      else if (pointA.getYPos() > pointB.getYPos())
      {
        toReturn = 1;
      }
      else
      {
        toReturn = 0;
      }
    }

    return toReturn;
  }
}
