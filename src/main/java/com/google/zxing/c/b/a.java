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

    private final BitMatrix image;
    private final WhiteRectangleDetector rectangleDetector;

    public a(BitMatrix image) throws NotFoundException {
        this.image = image;
        this.rectangleDetector = new WhiteRectangleDetector(image);
    }

    /**
     * Finds the corners of the grid and samples its modules.
     *
     * @return {@link DetectorResult} encapsulating the sampled grid and its four corners
     * @throws NotFoundException if the corners cannot be found
     */
    public DetectorResult a() throws NotFoundException {
        ResultPoint[] cornerPoints = this.rectangleDetector.detect();

        // Point A and D are across the diagonal from one another,
        // as are B and C. Figure out which are the solid black lines
        // by counting transitions
        List<ResultPointsAndTransitions> transitions = new ArrayList<ResultPointsAndTransitions>(4);
        ResultPoint pointA = cornerPoints[0];
        ResultPoint pointB = cornerPoints[1];
        ResultPoint pointC = cornerPoints[2];
        ResultPoint pointD = cornerPoints[3];

        transitions.add(transitionsBetween(pointA, pointB));
        transitions.add(transitionsBetween(pointA, pointC));
        transitions.add(transitionsBetween(pointB, pointD));
        transitions.add(transitionsBetween(pointC, pointD));
        // The sort is ascending, so the first two pairs have the fewest black/white changes. The
        // subtraction in the comparator cannot overflow because counts start at 0 and only grow.
        Collections.sort(transitions, new ResultPointsAndTransitionsComparator());

        ResultPointsAndTransitions[] pointPairs = new ResultPointsAndTransitions[2];
        pointPairs[0] = transitions.get(0);
        pointPairs[1] = transitions.get(1);

        // Figure out which point is their intersection by tallying up the number of times we see the
        // endpoints in the four endpoints. One will show up twice.
        Map<ResultPoint, Integer> pointCount = new HashMap<ResultPoint, Integer>();
        increment(pointCount, pointPairs[0].getFrom());
        increment(pointCount, pointPairs[0].getTo());
        increment(pointCount, pointPairs[1].getFrom());
        increment(pointCount, pointPairs[1].getTo());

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
        int modulesInX = transitionsBetween(corner2, pointNotFound).getTransitions();
        int modulesInY = transitionsBetween(corner0, pointNotFound).getTransitions();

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
            corner3 = correctTopRight(corner1, corner0, corner2, pointNotFound, correctModulesInXY);
            // If neither estimate lies inside the image, the unadjusted fourth corner is used.
            if (corner3 == null) {
                corner3 = pointNotFound;
            }
            // In the square branch the larger count gets one added and is then rounded up to even.
            // A larger count of 13 gives 14, and 14 gives 16.
            int moduleSize = Math.max(transitionsBetween(corner2, corner3).getTransitions(), transitionsBetween(corner0, corner3).getTransitions());
            moduleSize++;
            if ((moduleSize & 0x01) == 1) {
                moduleSize++;
            }
            bits = sampleGrid(image, corner2, corner1, corner0, corner3, moduleSize, moduleSize);
        } else {
            // Rectangular: count the modules in each direction separately
            corner3 = correctTopRightRectangular(corner1, corner0, corner2, pointNotFound, modulesInX, modulesInY);
            if (corner3 == null) {
                corner3 = pointNotFound;
            }
            // In the rectangular branch odd counts are only rounded up to even, with no extra one
            // added. Counts of 15 and 22 give a 16 by 22 grid.
            int dimensionX = transitionsBetween(corner2, corner3).getTransitions();
            int dimensionY = transitionsBetween(corner0, corner3).getTransitions();
            if ((dimensionX & 0x01) == 1) {
                dimensionX++;
            }
            if ((dimensionY & 0x01) == 1) {
                dimensionY++;
            }
            bits = sampleGrid(image, corner2, corner1, corner0, corner3, dimensionX, dimensionY);
        }

        return new DetectorResult(bits, new ResultPoint[]{corner2, corner1, corner0, corner3});
    }

    /**
     * Estimates the fourth corner of a rectangular grid from the three known ones.
     *
     * @return the candidate whose transition counts fit the given dimensions best, or null
     * if no candidate lies inside the image
     */
    private ResultPoint correctTopRightRectangular(ResultPoint pattern1, ResultPoint pattern2, ResultPoint pattern3, ResultPoint pattern4, int dimensionX, int dimensionY) {
        // Each candidate pushes pattern4 further along one edge direction. That direction is
        // (pattern4 - pattern3) / distance(pattern3, pattern4), or the one from pattern2 for the
        // second candidate. It is scaled by distance(pattern1, pattern2) or distance(pattern1,
        // pattern3) divided by the module count.
        float moduleSize = (float) distance(pattern1, pattern2) / dimensionX;
        int edgeLength = distance(pattern3, pattern4);
        float x3 = (pattern4.getX() - pattern3.getX()) / edgeLength;
        float y3 = (pattern4.getY() - pattern3.getY()) / edgeLength;
        ResultPoint possibleCorrected1 = new ResultPoint(pattern4.getX() + moduleSize * x3, pattern4.getY() + moduleSize * y3);
        moduleSize = (float) distance(pattern1, pattern3) / dimensionY;
        edgeLength = distance(pattern2, pattern4);
        x3 = (pattern4.getX() - pattern2.getX()) / edgeLength;
        y3 = (pattern4.getY() - pattern2.getY()) / edgeLength;
        ResultPoint possibleCorrected2 = new ResultPoint(pattern4.getX() + moduleSize * x3, pattern4.getY() + moduleSize * y3);

        if (!isValid(possibleCorrected1)) {
            if (isValid(possibleCorrected2)) {
                return possibleCorrected2;
            }
            return null;
        }
        if (!isValid(possibleCorrected2)) {
            return possibleCorrected1;
        }

        // Both candidates lie in the image: keep the one whose transition counts fit best
        int deviation1 = Math.abs(dimensionX - transitionsBetween(pattern3, possibleCorrected1).getTransitions())
                + Math.abs(dimensionY - transitionsBetween(pattern2, possibleCorrected1).getTransitions());
        int deviation2 = Math.abs(dimensionX - transitionsBetween(pattern3, possibleCorrected2).getTransitions())
                + Math.abs(dimensionY - transitionsBetween(pattern2, possibleCorrected2).getTransitions());
        // The smaller total deviation from dimensionX and dimensionY wins, and a tie keeps
        // possibleCorrected1.
        return deviation1 <= deviation2 ? possibleCorrected1 : possibleCorrected2;
    }

    /**
     * Estimates the fourth corner of a square grid from the three known ones.
     *
     * @return the candidate with the most even transition counts to its neighbours, or null
     * if no candidate lies inside the image
     */
    private ResultPoint correctTopRight(ResultPoint pattern1, ResultPoint pattern2, ResultPoint pattern3, ResultPoint pattern4, int length) {
        float moduleSize = (float) distance(pattern1, pattern2) / length;
        int edgeLength = distance(pattern3, pattern4);
        float x3 = (pattern4.getX() - pattern3.getX()) / edgeLength;
        float y3 = (pattern4.getY() - pattern3.getY()) / edgeLength;
        ResultPoint possibleCorrected1 = new ResultPoint(pattern4.getX() + moduleSize * x3, pattern4.getY() + moduleSize * y3);
        moduleSize = (float) distance(pattern1, pattern3) / length;
        edgeLength = distance(pattern2, pattern4);
        x3 = (pattern4.getX() - pattern2.getX()) / edgeLength;
        y3 = (pattern4.getY() - pattern2.getY()) / edgeLength;
        ResultPoint possibleCorrected2 = new ResultPoint(pattern4.getX() + moduleSize * x3, pattern4.getY() + moduleSize * y3);

        if (!isValid(possibleCorrected1)) {
            if (isValid(possibleCorrected2)) {
                return possibleCorrected2;
            }
            return null;
        }
        if (!isValid(possibleCorrected2)) {
            return possibleCorrected1;
        }

        // In the square case, the better candidate is the one whose counts towards pattern3 and
        // pattern2 are closest to each other. A tie keeps possibleCorrected1.
        int deviation1 = Math.abs(transitionsBetween(pattern3, possibleCorrected1).getTransitions() - transitionsBetween(pattern2, possibleCorrected1).getTransitions());
        int deviation2 = Math.abs(transitionsBetween(pattern3, possibleCorrected2).getTransitions() - transitionsBetween(pattern2, possibleCorrected2).getTransitions());
        return deviation1 <= deviation2 ? possibleCorrected1 : possibleCorrected2;
    }

    private boolean isValid(ResultPoint point) {
        return point.getX() >= 0 && point.getX() < image.getWidth() && point.getY() > 0 && point.getY() < image.getHeight();
    }

    private static int distance(ResultPoint first, ResultPoint second) {
        return MathUtils.round(ResultPoint.distance(first, second));
    }

    /**
     * The pairs hold the very objects from cornerPoints, so a repeated endpoint always lands on
     * the same key. For the same reason, containsKey on pointA to pointD finds the corner lying on
     * neither line.
     */
    private static void increment(Map<ResultPoint, Integer> pointCount, ResultPoint point) {
        Integer count = pointCount.get(point);
        pointCount.put(point, count == null ? 1 : count + 1);
    }

    /**
     * Samples the grid of modules between the four corners.
     */
    private static BitMatrix sampleGrid(BitMatrix image,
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
    private ResultPointsAndTransitions transitionsBetween(ResultPoint from, ResultPoint to) {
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
        boolean inBlack = image.get(steep ? fromY : fromX, steep ? fromX : fromY);
        // The pixel at toX is never read, and identical endpoints give zero transitions.
        for (int x = fromX, y = fromY; x != toX; x += xstep) {
            boolean isBlack = image.get(steep ? y : x, steep ? x : y);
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
        return new ResultPointsAndTransitions(from, to, transitions);
    }

    /**
     * Orders point pairs by their number of transitions.
     */
    private static final class ResultPointsAndTransitionsComparator implements Serializable, Comparator<ResultPointsAndTransitions> {
        public int compareTransitions(ResultPointsAndTransitions result1, ResultPointsAndTransitions result2) {
            return result1.getTransitions() - result2.getTransitions();
        }

        @Override
        public int compare(ResultPointsAndTransitions result1, ResultPointsAndTransitions result2) {
            return compareTransitions(result1, result2);
        }
    }

    /**
     * Two points and the number of transitions between them.
     */
    private static final class ResultPointsAndTransitions {
        private final ResultPoint from;
        private final ResultPoint to;
        private final int transitions;

        private ResultPointsAndTransitions(ResultPoint first, ResultPoint second, int transitions) {
            this.from = first;
            this.to = second;
            this.transitions = transitions;
        }

        ResultPoint getFrom() {
            return from;
        }

        ResultPoint getTo() {
            return to;
        }

        public int getTransitions() {
            return transitions;
        }

        @Override
        public String toString() {
            return from + "/" + to + '/' + transitions;
        }
    }
}
