/*
 * Resources wrapper whose colour lookups take three named colours from runtime skin strings
 * instead of packaged values. All other lookups resolve normally. It shares the assets, display
 * metrics and configuration of the Resources it wraps.
 */
package net.dorrilin.common.util;

import android.content.res.Resources;
import android.graphics.Color;

import net.dorrilin.common.PLUtil;

public class CustomRes extends Resources {

    public CustomRes(Resources res) {
        super(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration());
    }


    /* Custom Resource getColor */
    @Override
    public int getColor(int id) throws NotFoundException
    {
        // Routed through the themed overload, so the overrides apply to both lookup paths.
        return getColor(id, null);
    }

    /* Custom Resource getColor by theme */
    @Override
    public int getColor(int id, Theme theme) throws NotFoundException
    {
        // Matches on the entry name, not the ID. Color.parseColor throws IllegalArgumentException
        // if a skin string is not a colour such as "#RRGGBB".
        switch (getResourceEntryName(id))
        {
            case "district_primary_color":
                return Color.parseColor(PLUtil.getInterfaceSkin());
            case "toolbar_default_color":
                return Color.parseColor(PLUtil.getToolbarSkin());
            case "org_splash_text_color":
                return Color.parseColor(PLUtil.getFontColor());
            default:
                return super.getColor(id, theme);

        }

    }
}
