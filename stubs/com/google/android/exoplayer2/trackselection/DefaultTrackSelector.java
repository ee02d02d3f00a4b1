// Stand-in for ExoPlayer 2's DefaultTrackSelector: keeps the selection parameters the app sets
// (bitrate limits). The stand-in player has no tracks to apply them to.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector extends MappingTrackSelector {

    private final TrackSelection.Factory adaptiveTrackSelectionFactory;
    private Parameters parameters = new Parameters(false, false, Integer.MAX_VALUE);

    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
        this.adaptiveTrackSelectionFactory = adaptiveTrackSelectionFactory;
    }

    public Parameters getParameters() {
        return parameters;
    }

    /**
     * A null argument is ignored here and the old parameters stay. ExoPlayer's
     * DefaultTrackSelector throws NullPointerException on null, and it also re-runs track
     * selection on a change, which this stub never does.
     */
    public void setParameters(Parameters parameters) {
        if (parameters != null) {
            this.parameters = parameters;
        }
    }

    public static final class Parameters {

        public final boolean forceLowestBitrate;
        public final boolean forceHighestSupportedBitrate;
        public final int maxVideoBitrate;

        private Parameters(boolean forceLowestBitrate, boolean forceHighestSupportedBitrate, int maxVideoBitrate) {
            this.forceLowestBitrate = forceLowestBitrate;
            this.forceHighestSupportedBitrate = forceHighestSupportedBitrate;
            this.maxVideoBitrate = maxVideoBitrate;
        }

        public ParametersBuilder buildUpon() {
            return new ParametersBuilder(this);
        }
    }

    public static final class ParametersBuilder {

        private boolean forceLowestBitrate;
        private boolean forceHighestSupportedBitrate;
        private int maxVideoBitrate;

        private ParametersBuilder(Parameters initialValues) {
            forceLowestBitrate = initialValues.forceLowestBitrate;
            forceHighestSupportedBitrate = initialValues.forceHighestSupportedBitrate;
            maxVideoBitrate = initialValues.maxVideoBitrate;
        }

        public ParametersBuilder setForceLowestBitrate(boolean forceLowestBitrate) {
            this.forceLowestBitrate = forceLowestBitrate;
            return this;
        }

        public ParametersBuilder setForceHighestSupportedBitrate(boolean forceHighestSupportedBitrate) {
            this.forceHighestSupportedBitrate = forceHighestSupportedBitrate;
            return this;
        }

        public ParametersBuilder setMaxVideoBitrate(int maxVideoBitrate) {
            this.maxVideoBitrate = maxVideoBitrate;
            return this;
        }

        public Parameters build() {
            return new Parameters(forceLowestBitrate, forceHighestSupportedBitrate, maxVideoBitrate);
        }
    }
}
