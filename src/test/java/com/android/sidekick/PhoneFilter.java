package com.android.sidekick;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.Filter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's own shadow runs a Filter at once on the caller's thread; a phone runs it on the
 * filter's thread and posts the results to the main looper. This shadow, named in
 * robolectric.properties, gives back the phone's behaviour.
 */
@Implements(Filter.class)
public class PhoneFilter {

    @RealObject
    private Filter mRealFilter;

    @Implementation
    protected void filter(CharSequence constraint, Filter.FilterListener listener) {
        reflector(FilterReflector.class, mRealFilter).filter(constraint, listener);
    }

    @ForType(Filter.class)
    interface FilterReflector {
        @Direct
        void filter(CharSequence constraint, Filter.FilterListener listener);
    }
}
