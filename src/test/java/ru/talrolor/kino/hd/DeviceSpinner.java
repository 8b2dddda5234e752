package ru.talrolor.kino.hd;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * A spinner as on a device: setSelection reports the selection once, when the spinner lays out,
 * and not at once as well (Robolectric's own shadow calls the listener inside setSelection, so a
 * screen that selects in onCreate gets its listener called twice). robolectric.properties gives it
 * to every test and to the start example.
 */
@Implements(AbsSpinner.class)
public class DeviceSpinner extends org.robolectric.shadows.ShadowAbsSpinner {

    @RealObject
    private AbsSpinner spinner;

    @Implementation
    @Override
    protected void setSelection(int position) {
        reflector(Real.class, spinner).setSelection(position);
    }

    @ForType(AbsSpinner.class)
    interface Real {
        @Direct
        void setSelection(int position);
    }
}
