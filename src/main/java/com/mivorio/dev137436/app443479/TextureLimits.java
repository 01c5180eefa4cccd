package com.mivorio.dev137436.app443479;

/**
 * The largest bitmap a hardware canvas takes, as MaxTextureSizeLinearLayout last read it; 0 until
 * then.
 */
final class TextureLimits {
    static int maxWidth;
    static int maxHeight;

    private TextureLimits() {
    }
}
