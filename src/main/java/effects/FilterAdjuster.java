/*
 * Lets one slider drive whichever GPUImage filter is current. The constructor picks an adjuster
 * once, based on the filter's concrete type and the setter that type needs. adjust then maps the
 * slider value linearly into that setter's range through range. A filter with no matching type, or
 * a group with no adjustable member, gets no adjuster, and adjust then does nothing.
 */
package effects;

import jp.co.cyberagent.android.gpuimage.filter.GPUImage3x3TextureSamplingFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorMatrixFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHazeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePixelationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToonFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter;

/**
 * Maps a 0-100 seek bar value onto the main parameter of a GPUImage filter. Filters without an
 * adjustable parameter (or none at all) are left as they are.
 */
public class FilterAdjuster {
    /**
     * Null when the filter has nothing to adjust. The adjuster is fixed for the life of this
     * object, so a new filter needs a new FilterAdjuster.
     */
    private final Adjuster adjuster;

    public FilterAdjuster(GPUImageFilter filter) {
        adjuster = adjusterFor(filter);
    }

    public void adjust(int percentage) {
        // Values outside 0 to 100 are not clamped: 150 on the brightness filter gives 2.0, past
        // its slider end of 1.0.
        if (adjuster != null) {
            adjuster.adjust(percentage);
        }
    }

    /**
     * The more specific filter types are tested first: emboss and toon are both 3x3 sampling
     * filters, and sepia is a colour matrix filter.
     */
    private static Adjuster adjusterFor(final GPUImageFilter filter) {
        if (filter instanceof GPUImageBrightnessFilter) {
            // Each anonymous adjuster captures the final filter parameter and casts it back on
            // every call; the cast holds because the matching instanceof test chose this branch.
            return new Adjuster() {
                @Override
                void adjust(int percentage) {
                    ((GPUImageBrightnessFilter) filter).setBrightness(range(percentage, -1.0f, 1.0f));
                }
            };
        } else if (filter instanceof GPUImageHazeFilter) {
            return new Adjuster() {
                // Distance and slope get the same value, so both move together from -0.3 to 0.3.
                @Override
                void adjust(int percentage) {
                    ((GPUImageHazeFilter) filter).setDistance(range(percentage, -0.3f, 0.3f));
                    ((GPUImageHazeFilter) filter).setSlope(range(percentage, -0.3f, 0.3f));
                }
            };
        } else if (filter instanceof GPUImageSaturationFilter) {
            return new Adjuster() {
                @Override
                void adjust(int percentage) {
                    ((GPUImageSaturationFilter) filter).setSaturation(range(percentage, 0.0f, 2.0f));
                }
            };
        } else if (filter instanceof GPUImageColorMatrixFilter) {
            return new Adjuster() {
                @Override
                void adjust(int percentage) {
                    ((GPUImageColorMatrixFilter) filter).setIntensity(range(percentage, 0.0f, 2.0f));
                }
            };
        } else if (filter instanceof GPUImageToonFilter) {
            return new Adjuster() {
                @Override
                void adjust(int percentage) {
                    ((GPUImageToonFilter) filter).setThreshold(range(percentage, 0.0f, 1.0f));
                }
            };
        } else if (filter instanceof GPUImageWhiteBalanceFilter) {
            // For example, 25 maps to 9000 * 25 / 100 + 1000 = 3250.
            return new Adjuster() {
                @Override
                void adjust(int percentage) {
                    ((GPUImageWhiteBalanceFilter) filter).setTemperature(range(percentage, 1000.0f, 10000.0f));
                }
            };
        } else if (filter instanceof GPUImagePixelationFilter) {
            // A value of 0 maps to 1.0 rather than 0, so the pixel size starts at one.
            return new Adjuster() {
                @Override
                void adjust(int percentage) {
                    ((GPUImagePixelationFilter) filter).setPixel(range(percentage, 1.0f, 100.0f));
                }
            };
        } else if (filter instanceof GPUImageEmbossFilter) {
            return new Adjuster() {
                @Override
                void adjust(int percentage) {
                    ((GPUImageEmbossFilter) filter).setIntensity(range(percentage, 0.0f, 4.0f));
                }
            };
        } else if (filter instanceof GPUImageVignetteFilter) {
            return new Adjuster() {
                @Override
                void adjust(int percentage) {
                    ((GPUImageVignetteFilter) filter).setVignetteStart(range(percentage, 0.0f, 1.0f));
                }
            };
        } else if (filter instanceof GPUImage3x3TextureSamplingFilter) {
            // Reached only by 3x3 sampling filters other than the emboss and toon types tested
            // above.
            return new Adjuster() {
                @Override
                void adjust(int percentage) {
                    ((GPUImage3x3TextureSamplingFilter) filter).setLineSize(range(percentage, 0.0f, 5.0f));
                }
            };
        } else if (filter instanceof GPUImageFilterGroup) {
            // A group (such as the sketch filter) is adjusted through its first adjustable member.
            for (GPUImageFilter member : ((GPUImageFilterGroup) filter).getFilters()) {
                // The call is recursive, so nested groups are searched depth first. The first
                // member in list order with a matching type wins, and the slider leaves the others
                // untouched.
                Adjuster memberAdjuster = adjusterFor(member);
                if (memberAdjuster != null) {
                    return memberAdjuster;
                }
            }
        }
        // Null filters also end here, since instanceof is false for null.
        return null;
    }

    private static float range(int percentage, float start, float end) {
        // Linear map of 0..100 onto start..end: for brightness, 50 gives 2 * 50 / 100 - 1 = 0.
        return (end - start) * percentage / 100.0f + start;
    }

    /**
     * One subclass per filter type, each closing over the filter it was made for.
     */
    private abstract static class Adjuster {
        abstract void adjust(int percentage);
    }
}
