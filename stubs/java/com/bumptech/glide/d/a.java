// Stand-in for Glide's GlideModule interface (shrunk names): a applies options to the builder.
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {
    void a(GlideBuilder builder);
}
