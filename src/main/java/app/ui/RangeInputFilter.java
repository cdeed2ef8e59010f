package app.ui;

import android.text.InputFilter;
import android.text.Spanned;

/** EditText filter to specific range
 */
public class RangeInputFilter implements InputFilter {
    private int minValue, maxValue;

    /**
     * Constructor
     *
     * @param min
     *            Minimum of range
     * @param max
     *            Maximum of range
     */
    public RangeInputFilter(int min, int max) {
        minValue = min;
        maxValue = max;
    }

    /**
     * Filter the text that is entered in the input field
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Text that cannot be parsed is rejected, including a value beyond int range.
        try {
            //get ex: dest = "90" value, source = "1" value, dstart = 2, dend = 2
            //result: newVal = "901"
            String tx = dest.toString().substring(0, dstart) + dest.toString().substring(dend, dest.toString().length());
            int input = Integer.parseInt(tx.substring(0, dstart) + source.toString() + tx.substring(dstart, tx.length()));

            // Returning null keeps the edit as typed. Returning "" drops the inserted characters.
            // A deletion has an empty source, so it always goes through, even when the remaining
            // value is out of range.
            if (isInRange(minValue, maxValue, input))
                return null;
        } catch (NumberFormatException nfe) {
        }
        return "";
    }

    /**
     * return result check value within the range or not
     */
    private boolean isInRange(int minValue, int maxValue, int inputValue) {
        // The bounds are inclusive and may be given in either order.
        if(maxValue > minValue)
            return inputValue >= minValue && inputValue <= maxValue;
        else
            return inputValue >= maxValue && inputValue <= minValue;
    }
}
