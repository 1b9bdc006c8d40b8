package com.selrotia.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Reads bounded numbers from tool arguments and plans touch paths on a surface. */
public final class GesturePlan {
    /** Each path is a list of {x, y} points in surface pixels. */
    public final List<List<float[]>> paths;

    private GesturePlan(List<List<float[]>> paths) { this.paths = paths; }

    /** Absent gives the fallback; otherwise a whole number from min to max. */
    public static int integer(Map<String, Object> map, String key, int fallback, int min, int max) {
        Object value = map.get(key);
        if (value == null) return fallback;
        if (!(value instanceof Number number) || number.doubleValue() != Math.rint(number.doubleValue())
                || number.doubleValue() < min || number.doubleValue() > max)
            throw new IllegalArgumentException(key + " must be a whole number from " + min + " to " + max);
        return number.intValue();
    }

    public static double number(Map<String, Object> map, String key, double fallback) {
        Object value = map.get(key);
        if (value == null) return fallback;
        if (!(value instanceof Number number) || !Double.isFinite(number.doubleValue()))
            throw new IllegalArgumentException(key + " must be a number");
        return number.doubleValue();
    }

    /** drag: x1,y1 to x2,y2; multi_touch: "paths", lists of {x, y}. Points stay on the surface. */
    public static GesturePlan create(String kind, Map<String, Object> args, int width, int height) {
        List<List<float[]>> paths = new ArrayList<>();
        if (kind.equals("drag")) {
            paths.add(List.of(point(args, "x1", "y1", width, height), point(args, "x2", "y2", width, height)));
        } else if (kind.equals("multi_touch")) {
            if (!(args.get("paths") instanceof List<?> list) || list.isEmpty() || list.size() > 10)
                throw new IllegalArgumentException("paths must hold one to ten paths");
            for (Object item : list) {
                if (!(item instanceof List<?> points) || points.isEmpty() || points.size() > 100)
                    throw new IllegalArgumentException("Each path needs one to 100 points");
                List<float[]> path = new ArrayList<>();
                for (Object point : points) path.add(point(PrimitiveArguments.map(point), "x", "y", width, height));
                paths.add(path);
            }
        } else throw new IllegalArgumentException("Unknown gesture " + kind);
        return new GesturePlan(paths);
    }

    private static float[] point(Map<String, Object> args, String x, String y, int width, int height) {
        if (!args.containsKey(x) || !args.containsKey(y)) throw new IllegalArgumentException(x + " and " + y + " are required");
        double px = number(args, x, 0), py = number(args, y, 0);
        if (px < 0 || py < 0 || px > width - 1 || py > height - 1)
            throw new IllegalArgumentException(x + "," + y + " must be inside the " + width + "x" + height + " surface");
        return new float[] {(float) px, (float) py};
    }
}
