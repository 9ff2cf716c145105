package us.belberen.canadamaps;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{

    public GlideConfiguration()
    {
    }

    @Override
    public final void a(f_2 builder)
    {
        // Asks Glide to decode bitmaps as 32-bit ARGB, trading more memory for full colour and
        // alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
