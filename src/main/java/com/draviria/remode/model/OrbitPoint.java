package com.draviria.remode.model;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;

/**
 * This class represents a single point on the screen indicating a possible key
 * target for the input gesture. The main responsibility is maintaining:
 * - the position on the screen
 * - output view information
 */
public class OrbitPoint
{
  /**
   * Spin limit in degrees, extended by the value given to addRotating.
   */
  private final int MAX_ROTATION_ANGLE = 540;
  private static final int DEFAULT_ROTATION_ANGLE = 50;

  private int additionalRotatingAngle;
  private Path path;
  private Point destinationPoint;
  private Point centerPoint;
  /**
   * Reused buffers for PathMeasure.getPosTan so each move step allocates nothing.
   */
  private final float pos[];
  private final float tan[];
  private PathMeasure pathMeasure;
  private int angle;
  private float speed;
  private float distance;

  private int touchID; //index of the pointer that creates this point gesture
  private Matrix rotationMatrix; // Matrix containing rotation info
  private boolean isLastMove = false;
  private boolean isSelected = false;
  private Object tag;
  private boolean isVisible;

  /**
   * Keeps a reference to destPoint, so moves and setXPos/setYPos change the caller's Point.
   */
  public OrbitPoint(Point destPoint, int touchID, Point center)
  {
    this.destinationPoint = destPoint;
    this.touchID = touchID;
    this.centerPoint = center;
    this.pos = new float[2];
    this.tan = new float[2];
    this.rotationMatrix = null;
    isVisible = true;
  }

  /**
   * Built once until reInitializePath. Path holds the endpoints as they were at that moment, so
   * later moves of destinationPoint do not bend it. Speed is a fifth of the length: a length of
   * 100 steps 0, 20, 40, 60, 80, 100.
   */
  private void createPathMeasure(Point startPoint, Point endPoint)
  {
    if (pathMeasure == null)
    {
      path = new Path();
      path.moveTo(startPoint.x, startPoint.y);
      path.lineTo(endPoint.x, endPoint.y);
      pathMeasure = new PathMeasure(path, false);
      speed = pathMeasure.getLength() / 5;
    }
  }

  /**
   * With no extra angle the calls give 50, 100 ... 550. The eleventh call fails, so a backward
   * move spins ten ticks first. reInitializePath does not reset angle, so later backward moves
   * skip the spin.
   */
  private boolean rotate()
  {
    angle += DEFAULT_ROTATION_ANGLE;

    return (angle <= MAX_ROTATION_ANGLE + additionalRotatingAngle);
  }

  /**
   * Adds a rotation matrix and an additional rotating angle for the point, if
   * none has been added yet.
   */
  public void addRotating(int additionalAngle)
  {
    // Only the first call takes effect until reInitializePath clears the matrix.
    if (this.rotationMatrix == null)
    {
      this.rotationMatrix = new Matrix();

      this.additionalRotatingAngle = additionalAngle;
    }
  }

  public int getAngle()
  {
    return angle;
  }

  public Matrix getMatrix()
  {
    return rotationMatrix;
  }

  public Object getTag()
  {
    return tag;
  }

  public int getTouchID()
  {
    return this.touchID;
  }

  public int getXPos()
  {
    return this.destinationPoint.x;
  }

  public int getYPos()
  {
    return this.destinationPoint.y;
  }

  public boolean isSelected()
  {
    return isSelected;
  }

  public boolean isVisible()
  {
    return isVisible;
  }

  /**
   * Runs from the current position toward the center, but only once the spin has finished. Returns
   * false once the end is passed or when the path has zero length.
   */
  public boolean moveBackward()
  {
    boolean isMoving = true;
    createPathMeasure(destinationPoint, centerPoint);

    if (!rotate())
    {
      if (distance <= pathMeasure.getLength())
      {
        if (pathMeasure.getLength() > 0)
        {
          pos[0] = destinationPoint.x;
          pos[1] = destinationPoint.y;

          pathMeasure.getPosTan(distance, pos, tan);

          distance += speed;

          // Casting to int truncates toward zero.
          destinationPoint.x = (int) pos[0];
          destinationPoint.y = (int) pos[1];

          // The last step may include a rest (< speed): we will set it as the
          // last data but that is enough to set the distance = length...
          if (!isLastMove && distance > pathMeasure.getLength())
          {
            distance = pathMeasure.getLength();
            isLastMove = true;
          }
        }
        else
        {
          isMoving = false; //didn't change anything bc we didn't have a path.
        }
      }
      else
      {
        isMoving = false;
      }
    }

    return isMoving;
  }

  /**
   * Runs from the center out to the current position, with no spin phase. Returns false once the
   * end is passed or when the path has zero length.
   */
  public boolean moveForward()
  {
    boolean isMoving = true;
    createPathMeasure(centerPoint, destinationPoint);

    if (pathMeasure.getLength() > 0 && distance <= pathMeasure.getLength())
    {
      pos[0] = destinationPoint.x;
      pos[1] = destinationPoint.y;

      pathMeasure.getPosTan(distance, pos, tan);

      distance += speed;
      destinationPoint.x = (int) pos[0];
      destinationPoint.y = (int) pos[1];

      // The last step may include a rest (< speed): we will set it
      // as the last data but that is enough to set the distance = length...
      if (!isLastMove && distance > pathMeasure.getLength())
      {
        distance = pathMeasure.getLength();
        isLastMove = true;
      }
    }
    else
    {
      isMoving = false;
    }

    return isMoving;
  }

  /**
   * Resets the path state so that it is recreated on the next move.
   */
  public void reInitializePath()
  {
    pathMeasure = null;
    path = null;
    speed = 0;
    distance = 0;
    isLastMove = false;
    rotationMatrix = null;
  }

  public void setSelected(boolean isSelected)
  {
    this.isSelected = isSelected;
  }

  public void setTag(Object tag)
  {
    this.tag = tag;
  }

  public void setTouchID(int touchID)
  {
    this.touchID = touchID;
  }

  public void setVisible(boolean visible)
  {
    this.isVisible = visible;
  }

  public void setXPos(int xPos)
  {
    this.destinationPoint.x = xPos;
  }

  public void setYPos(int yPos)
  {
    this.destinationPoint.y = yPos;
  }
}
