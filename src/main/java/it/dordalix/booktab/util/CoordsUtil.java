/*
 * Tests whether a screen point falls inside a band drawn around a segment, gives a segment's
 * angle, and checks a point against an axis-aligned rectangle. The band test turns a four-corner
 * polygon into an Android Region and asks it for containment, so results are whole-pixel and need
 * no floating-point distance maths.
 */
package it.dordalix.booktab.util;

import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Region;

public class CoordsUtil {

    /**
     * Uses a 15-pixel band; callers needing a different tolerance pass it to the four-argument
     * form.
     */
    public static boolean isPointOnLine(Point pointA, Point pointB, Point point) {
        return isPointOnLine(pointA, pointB, point, 15);
    }

    public static boolean isPointOnLine(Point ptrminus, Point ptrplus, Point point, int areaBuffer)
    {
        int x1, x2, x3, x4;
        int y1, y2, y3, y4;
        // Each endpoint is shifted diagonally by areaBuffer in both axes, and the signs of the x
        // and y differences pick which diagonal. For example, A=(0,0), B=(100,100) and buffer 15
        // give corners (15,-15), (-15,15), (85,115) and (115,85), so (50,50) is inside and (50,90)
        // is not. Equal coordinates fall into the else branches.
        if (ptrminus.x < ptrplus.x) {
            if (ptrminus.y < ptrplus.y) {
                x1 = ptrminus.x + areaBuffer;
                y1 = ptrminus.y - areaBuffer;
                x2 = ptrminus.x - areaBuffer;
                y2 = ptrminus.y + areaBuffer;
                x3 = ptrplus.x - areaBuffer;
                y3 = ptrplus.y + areaBuffer;
                x4 = ptrplus.x + areaBuffer;
                y4 = ptrplus.y - areaBuffer;
            } else {
                x1 = ptrminus.x - areaBuffer;
                y1 = ptrminus.y - areaBuffer;
                x2 = ptrminus.x + areaBuffer;
                y2 = ptrminus.y + areaBuffer;
                x3 = ptrplus.x + areaBuffer;
                y3 = ptrplus.y + areaBuffer;
                x4 = ptrplus.x - areaBuffer;
                y4 = ptrplus.y - areaBuffer;
            }
        } else {
            if (ptrminus.y < ptrplus.y) {
                x1 = ptrplus.x + areaBuffer;
                y1 = ptrplus.y + areaBuffer;
                x2 = ptrplus.x - areaBuffer;
                y2 = ptrplus.y - areaBuffer;
                x3 = ptrminus.x - areaBuffer;
                y3 = ptrminus.y - areaBuffer;
                x4 = ptrminus.x + areaBuffer;
                y4 = ptrminus.y + areaBuffer;
            } else {
                x1 = ptrplus.x + areaBuffer;
                y1 = ptrplus.y - areaBuffer;
                x2 = ptrplus.x - areaBuffer;
                y2 = ptrplus.y + areaBuffer;
                x3 = ptrminus.x - areaBuffer;
                y3 = ptrminus.y + areaBuffer;
                x4 = ptrminus.x + areaBuffer;
                y4 = ptrminus.y - areaBuffer;
            }
        }
        Path area = new Path();
        Region testRegion = new Region();
        area.moveTo(x1, y1);
        area.lineTo(x2, y2);
        area.lineTo(x3, y3);
        area.lineTo(x4, y4);
        area.close();
        RectF tempRectF = new RectF();
        // Region.setPath needs a clip region, so the polygon's bounds are used for it. The int
        // casts drop any fractions.
        area.computeBounds(tempRectF, true);
        testRegion.setPath(area, new Region((int) tempRectF.left, (int) tempRectF.top, (int) tempRectF.right, (int) tempRectF.bottom));
        //Check if inside area
        return testRegion.contains(point.x, point.y);
    }

    public static double getDegrees(Point pointA, Point pointB) {
        // atan2 takes y before x and returns radians in -pi..pi, so the result runs from -180 to
        // 180 degrees. With screen y growing downward, positive angles point below pointA.
        return Math.toDegrees(Math.atan2(pointB.y - pointA.y, pointB.x - pointA.x));
    }

    public static boolean isPointIntoRect(int rectX, int rectY, int width, int height, int coordX, int coordY) {
        // All four edges count as inside, so a box of width 10 at x=0 accepts coordX 0 through 10.
        return coordX >= rectX &&
                coordX <= rectX + width &&
                coordY >= rectY &&
                coordY <= rectY + height;
    }
}
