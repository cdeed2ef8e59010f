package app.ui;

/**
 * One coloured part of a call-count donut: count calls out of total, drawn in color.
 */
public class CallCountSegment {

    private final int color;
    private final int total;
    private final int count;

    public CallCountSegment(int color, int total, int count) {
        this.color = color;
        this.total = total;
        this.count = count;
    }

    public int getColor() {
        return color;
    }

    /** The share of the donut, from 0 to 1; 0 when total is 0. */
    public float getFraction() {
        return total == 0 ? 0f : (float) count / total;
    }
}
