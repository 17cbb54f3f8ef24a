package com.welvozo.android.model;

import android.content.Context;

import b.b.a.d_2;
import b.b.a.r.a_2;

public final class CustomAppGlideModule extends a_2 {
    /**
     * Applies no options, so the builder keeps its defaults.
     */
    @Override
    public void a(Context context, d_2 builder) {
    }

    @Override
    public boolean a() {
        return false;
    }
}
