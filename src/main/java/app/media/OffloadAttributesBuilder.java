/*
 * Gathers three offload flags and checks them before building OffloadAttributes. The secondary
 * flags are valid only when formatSupported is set.
 */
package app.media;

public final class OffloadAttributesBuilder {
    public boolean formatSupported;
    public boolean secondaryFlagOne;
    public boolean secondaryFlagTwo;

    public final OffloadAttributes build() {
        // With all flags false the build succeeds. If formatSupported is false and either
        // secondary flag is true, it throws.
        if (this.formatSupported || (!this.secondaryFlagOne && !this.secondaryFlagTwo)) {
            return new OffloadAttributes(this);
        }
        throw new IllegalStateException("Secondary offload attribute fields are true but primary isFormatSupported is false");
    }

    /**
     * True only when formatSupported is set and at least one secondary flag is set.
     */
    public final boolean hasOffload() {
        return (this.secondaryFlagOne || this.secondaryFlagTwo) && this.formatSupported;
    }
}
