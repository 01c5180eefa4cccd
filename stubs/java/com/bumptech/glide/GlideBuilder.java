// Stand-in for Glide's GlideBuilder: g is the decode format that image loads ask for.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {
    public DecodeFormat g = DecodeFormat.PREFER_RGB_565;
}
