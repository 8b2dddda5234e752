/*
 * Reads screen facts: Width gives the default display's width in pixels, and Orientation gives the
 * current configuration orientation, which can be compared with PORTRAIT and LANDSCAPE.
 */
package com.pellato.filmix.Helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.WindowManager;

// Display
public class Display {

    public static final int PORTRAIT = Configuration.ORIENTATION_PORTRAIT;
    public static final int LANDSCAPE = Configuration.ORIENTATION_LANDSCAPE;

    public static Integer Width(Context c)
    {
        int width;
        try
        {
            WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
            if(wm == null)
            {
                // A missing window service or any exception yields 0, so 0 means the width could
                // not be read.
                width = 0;
            }
            else
            {
                android.view.Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                width = size.x;
                int height = size.y;
            }
        }
        catch (Exception ignored)
        {
            width = 0;
        }

        return width;
    }


    public static Integer Orientation(Context c)
    {
        return c.getResources().getConfiguration().orientation;
    }
}
