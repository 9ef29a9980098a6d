package com.google.zxing.c.b;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.GridSampler;
import com.google.zxing.common.detector.MathUtils;
import com.google.zxing.common.detector.WhiteRectangleDetector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Detects a rectangular grid of modules in an image and samples it.
 */
public final class a {

    private final BitMatrix a_3;
    private final WhiteRectangleDetector b;

    public a(BitMatrix image) throws NotFoundException {
        this.a_3 = image;
        this.b = new WhiteRectangleDetector(image);
    }

    /**
     * Finds the corners of the grid and samples its modules.
     *
     * @return {@link DetectorResult} encapsulating the sampled grid and its four corners
     * @throws NotFoundException if the corners cannot be found
     */
    public DetectorResult a() throws NotFoundException {
        ResultPoint[] cornerPoints = this.b.detect();

        // Point A and D are across the diagonal from one another,
        // as are B and C. Figure out which are the solid black lines
        // by counting transitions
        List<a_2> transitions = new ArrayList<a_2>(4);
        ResultPoint pointA = cornerPoints[0];
        ResultPoint pointB = cornerPoints[1];
        ResultPoint pointC = cornerPoints[2];
        ResultPoint pointD = cornerPoints[3];

        transitions.add(b(pointA, pointB));
        transitions.add(b(pointA, pointC));
        transitions.add(b(pointB, pointD));
        transitions.add(b(pointC, pointD));
        // The sort is ascending, so the first two pairs have the fewest black/white changes. The
        // subtraction in the comparator cannot overflow because counts start at 0 and only grow.
        Collections.sort(transitions, new b());

        a_2[] pointPairs = new a_2[2];
        pointPairs[0] = transitions.get(0);
        pointPairs[1] = transitions.get(1);

        // Figure out which point is their intersection by tallying up the number of times we see the
        // endpoints in the four endpoints. One will show up twice.
        Map<ResultPoint, Integer> pointCount = new HashMap<ResultPoint, Integer>();
        a(pointCount, pointPairs[0].a());
        a(pointCount, pointPairs[0].b());
        a(pointCount, pointPairs[1].a());
        a(pointCount, pointPairs[1].b());

        ResultPoint firstEnd = null;
        ResultPoint sharedPoint = null;
        ResultPoint secondEnd = null;
        for (Map.Entry<ResultPoint, Integer> entry : pointCount.entrySet()) {
            ResultPoint point = entry.getKey();
            int value = entry.getValue();
            if (value == 2) {
                sharedPoint = point; // the point where both lines meet
            } else if (firstEnd == null) {
                firstEnd = point;
            } else {
                secondEnd = point;
            }
        }

        // This throws when the two lowest-count pairs share no endpoint, such as two opposite
        // sides. Then no point is counted twice and sharedPoint stays null.
        if (firstEnd == null || sharedPoint == null || secondEnd == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        // Put the three corners in a fixed order
        ResultPoint[] corners = {firstEnd, sharedPoint, secondEnd};
        // HashMap iteration order is unspecified, so which end became firstEnd is arbitrary until
        // this call.
        ResultPoint.orderBestPatterns(corners);
        ResultPoint corner0 = corners[0];
        ResultPoint corner1 = corners[1];
        ResultPoint corner2 = corners[2];

        // The fourth corner is the one that lies on neither line
        ResultPoint pointNotFound;
        {
            if (!pointCount.containsKey(pointA))
                pointNotFound = pointA;
            else if (!pointCount.containsKey(pointB))
                pointNotFound = pointB;
            else if (!pointCount.containsKey(pointC))
                pointNotFound = pointC;
            else
                pointNotFound = pointD;
        }

        // Next, get number of modules in x and y direction
        int modulesInX = b(corner2, pointNotFound).c();
        int modulesInY = b(corner0, pointNotFound).c();

        // Make sure the number of modules is even to round up correctly.
        if ((modulesInX & 0x01) == 1) modulesInX++;
        // Each odd count is first raised to even and then 2 more are added, so 9 and 10 counted
        // transitions both become 12.
        modulesInX += 2;
        if ((modulesInY & 0x01) == 1) modulesInY++;
        modulesInY += 2;

        BitMatrix bits;
        ResultPoint corner3;

        // Counts within a 7:4 ratio in both directions are treated as a square grid. For example,
        // 12 by 20 passes (4 × 20 = 80 < 84), while 12 by 22 fails (88 is not below 84) and goes
        // to the rectangular branch.
        if (4 * modulesInX < 7 * modulesInY && 4 * modulesInY < 7 * modulesInX) {
            // Roughly square: use the same number of modules in both directions
            int correctModulesInXY = Math.min(modulesInY, modulesInX);
            corner3 = a(corner1, corner0, corner2, pointNotFound, correctModulesInXY);
            // If neither estimate lies inside the image, the unadjusted fourth corner is used.
            if (corner3 == null) {
                corner3 = pointNotFound;
            }
            // In the square branch the larger count gets one added and is then rounded up to even.
            // A larger count of 13 gives 14, and 14 gives 16.
            int moduleSize = Math.max(b(corner2, corner3).c(), b(corner0, corner3).c());
            moduleSize++;
            if ((moduleSize & 0x01) == 1) {
                moduleSize++;
            }
            bits = a(a_3, corner2, corner1, corner0, corner3, moduleSize, moduleSize);
        } else {
            // Rectangular: count the modules in each direction separately
            corner3 = a(corner1, corner0, corner2, pointNotFound, modulesInX, modulesInY);
            if (corner3 == null) {
                corner3 = pointNotFound;
            }
            // In the rectangular branch odd counts are only rounded up to even, with no extra one
            // added. Counts of 15 and 22 give a 16 by 22 grid.
            int dimensionX = b(corner2, corner3).c();
            int dimensionY = b(corner0, corner3).c();
            if ((dimensionX & 0x01) == 1) {
                dimensionX++;
            }
            if ((dimensionY & 0x01) == 1) {
                dimensionY++;
            }
            bits = a(a_3, corner2, corner1, corner0, corner3, dimensionX, dimensionY);
        }

        return new DetectorResult(bits, new ResultPoint[]{corner2, corner1, corner0, corner3});
    }

    /**
     * Estimates the fourth corner of a rectangular grid from the three known ones.
     *
     * @return the candidate whose transition counts fit the given dimensions best, or null
     * if no candidate lies inside the image
     */
    private ResultPoint a(ResultPoint pattern1, ResultPoint pattern2, ResultPoint pattern3, ResultPoint pattern4, int dimensionX, int dimensionY) {
        // Each candidate pushes pattern4 further along one edge direction. That direction is
        // (pattern4 - pattern3) / a(pattern3, pattern4), or the one from pattern2 for the second
        // candidate. It is scaled by a(pattern1, pattern2) or a(pattern1, pattern3) divided by the
        // module count.
        float collect = (float) a(pattern1, pattern2) / dimensionX;
        int differT_t = a(pattern3, pattern4);
        float x3 = (pattern4.getX() - pattern3.getX()) / differT_t;
        float y3 = (pattern4.getY() - pattern3.getY()) / differT_t;
        ResultPoint possibleCorrected1 = new ResultPoint(pattern4.getX() + collect * x3, pattern4.getY() + collect * y3);
        collect = (float) a(pattern1, pattern3) / dimensionY;
        differT_t = a(pattern2, pattern4);
        x3 = (pattern4.getX() - pattern2.getX()) / differT_t;
        y3 = (pattern4.getY() - pattern2.getY()) / differT_t;
        ResultPoint possibleCorrected2 = new ResultPoint(pattern4.getX() + collect * x3, pattern4.getY() + collect * y3);

        if (!a(possibleCorrected1)) {
            if (a(possibleCorrected2)) {
                return possibleCorrected2;
            }
            return null;
        }
        if (!a(possibleCorrected2)) {
            return possibleCorrected1;
        }

        // Both candidates lie in the image: keep the one whose transition counts fit best
        int pix = Math.abs(dimensionX - b(pattern3, possibleCorrected1).c())
                + Math.abs(dimensionY - b(pattern2, possibleCorrected1).c());
        int pix1 = Math.abs(dimensionX - b(pattern3, possibleCorrected2).c())
                + Math.abs(dimensionY - b(pattern2, possibleCorrected2).c());
        // The smaller total deviation from dimensionX and dimensionY wins, and a tie keeps
        // possibleCorrected1.
        return pix <= pix1 ? possibleCorrected1 : possibleCorrected2;
    }

    /**
     * Estimates the fourth corner of a square grid from the three known ones.
     *
     * @return the candidate with the most even transition counts to its neighbours, or null
     * if no candidate lies inside the image
     */
    private ResultPoint a(ResultPoint pattern1, ResultPoint pattern2, ResultPoint pattern3, ResultPoint pattern4, int length) {
        float collect = (float) a(pattern1, pattern2) / length;
        int differT_t = a(pattern3, pattern4);
        float x3 = (pattern4.getX() - pattern3.getX()) / differT_t;
        float y3 = (pattern4.getY() - pattern3.getY()) / differT_t;
        ResultPoint possibleCorrected1 = new ResultPoint(pattern4.getX() + collect * x3, pattern4.getY() + collect * y3);
        collect = (float) a(pattern1, pattern3) / length;
        differT_t = a(pattern2, pattern4);
        x3 = (pattern4.getX() - pattern2.getX()) / differT_t;
        y3 = (pattern4.getY() - pattern2.getY()) / differT_t;
        ResultPoint possibleCorrected2 = new ResultPoint(pattern4.getX() + collect * x3, pattern4.getY() + collect * y3);

        if (!a(possibleCorrected1)) {
            if (a(possibleCorrected2)) {
                return possibleCorrected2;
            }
            return null;
        }
        if (!a(possibleCorrected2)) {
            return possibleCorrected1;
        }

        // In the square case, the better candidate is the one whose counts towards pattern3 and
        // pattern2 are closest to each other. A tie keeps possibleCorrected1.
        int pix = Math.abs(b(pattern3, possibleCorrected1).c() - b(pattern2, possibleCorrected1).c());
        int pix1 = Math.abs(b(pattern3, possibleCorrected2).c() - b(pattern2, possibleCorrected2).c());
        return pix <= pix1 ? possibleCorrected1 : possibleCorrected2;
    }

    private boolean a(ResultPoint point) {
        return point.getX() >= 0 && point.getX() < a_3.getWidth() && point.getY() > 0 && point.getY() < a_3.getHeight();
    }

    private static int a(ResultPoint first, ResultPoint second) {
        return MathUtils.round(ResultPoint.distance(first, second));
    }

    /**
     * The pairs hold the very objects from cornerPoints, so a repeated endpoint always lands on
     * the same key. For the same reason, containsKey on pointA to pointD finds the corner lying on
     * neither line.
     */
    private static void a(Map<ResultPoint, Integer> pointCount, ResultPoint point) {
        Integer count = pointCount.get(point);
        pointCount.put(point, count == null ? 1 : count + 1);
    }

    /**
     * Samples the grid of modules between the four corners.
     */
    private static BitMatrix a(BitMatrix image,
                         ResultPoint resPoint,
                         ResultPoint rightPoint,
                         ResultPoint originPoint,
                         ResultPoint leftPoint,
                         int dimensionX,
                         int dimensionY) throws NotFoundException {
        GridSampler sampler = GridSampler.getInstance();
        // The first four pairs are module centres, half a module in from each edge of a dimensionX
        // by dimensionY grid. The next four image points are matched to them in the same order.
        return sampler.sampleGrid(image, dimensionX, dimensionY,
                0.5f, 0.5f, // top left
                dimensionX - 0.5f, 0.5f, // top right
                dimensionX - 0.5f, dimensionY - 0.5f, // bottom right
                0.5f, dimensionY - 0.5f, // bottom left
                resPoint.getX(), resPoint.getY(), // top left
                leftPoint.getX(), leftPoint.getY(), // top right
                originPoint.getX(), originPoint.getY(), // bottom right
                rightPoint.getX(), rightPoint.getY()); // bottom left
    }

    /**
     * Counts the black/white transitions along the straight line between two points
     * (Bresenham's line algorithm).
     */
    private a_2 b(ResultPoint from, ResultPoint to) {
        // Coordinates are truncated to whole pixels before tracing.
        int fromX = (int) from.getX();
        int fromY = (int) from.getY();
        int toX = (int) to.getX();
        int toY = (int) to.getY();
        // For steep lines x and y are swapped so the loop always steps along the longer axis.
        // Every pixel read swaps them back.
        boolean steep = Math.abs(toY - fromY) > Math.abs(toX - fromX);
        if (steep) {
            int temp = fromX;
            fromX = fromY;
            fromY = temp;
            temp = toX;
            toX = toY;
            toY = temp;
        }

        int dx = Math.abs(toX - fromX);
        int dy = Math.abs(toY - fromY);
        // Starting the error at -dx/2 makes y step at the midpoint between rows.
        int error = -dx / 2;
        int ystep = fromY < toY ? 1 : -1;
        int xstep = fromX < toX ? 1 : -1;
        int transitions = 0;
        boolean inBlack = a_3.get(steep ? fromY : fromX, steep ? fromX : fromY);
        // The pixel at toX is never read, and identical endpoints give zero transitions.
        for (int x = fromX, y = fromY; x != toX; x += xstep) {
            boolean isBlack = a_3.get(steep ? y : x, steep ? x : y);
            if (isBlack != inBlack) {
                transitions++;
                inBlack = isBlack;
            }
            error += dy;
            if (error > 0) {
                // The trace ends once y would have to move past toY.
                if (y == toY) {
                    break;
                }
                y += ystep;
                error -= dx;
            }
        }
        return new a_2(from, to, transitions);
    }

    /**
     * Orders point pairs by their number of transitions.
     */
    private static final class b implements Serializable, Comparator {
        public int a(a_2 result1, a_2 result2) {
            return result1.c() - result2.c();
        }

        @Override
        public int compare(Object result1, Object result2) {
            return a((a_2) result1, (a_2) result2);
        }
    }

    /**
     * Two points and the number of transitions between them.
     */
    private static final class a_2 {
        private final ResultPoint a;
        private final ResultPoint b;
        private final int c;

        private a_2(ResultPoint first, ResultPoint second, int transitions) {
            this.a = first;
            this.b = second;
            this.c = transitions;
        }

        ResultPoint a() {
            return a;
        }

        ResultPoint b() {
            return b;
        }

        public int c() {
            return c;
        }

        @Override
        public String toString() {
            return a + "/" + b + '/' + c;
        }
    }
}
