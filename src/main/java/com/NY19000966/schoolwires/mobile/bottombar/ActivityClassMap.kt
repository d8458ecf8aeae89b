/*
 * Maps upper-case feature keys to the screen class that opens each one. The map is filled in the
 * constructor, so each new instance starts with the same 29 entries. A lookup is a plain HashMap
 * get: it is case-sensitive and returns null for any key not listed here. Several keys share one
 * target class, so the returned class alone does not show which key chose it.
 */
package com.NY19000966.schoolwires.mobile.bottombar

import com.NY19000966.schoolwires.mobile.BusinessTypes
import com.NY19000966.schoolwires.mobile.CafeteriaMenus
import com.NY19000966.schoolwires.mobile.Calendar
import com.NY19000966.schoolwires.mobile.CalendarTracks
import com.NY19000966.schoolwires.mobile.CommunityStream
import com.NY19000966.schoolwires.mobile.Directory
import com.NY19000966.schoolwires.mobile.Flyers
import com.NY19000966.schoolwires.mobile.InboxActivity
import com.NY19000966.schoolwires.mobile.Login
import com.NY19000966.schoolwires.mobile.Marketplace
import com.NY19000966.schoolwires.mobile.Media
import com.NY19000966.schoolwires.mobile.NewsMash
import com.NY19000966.schoolwires.mobile.ReachParentActivity
import com.NY19000966.schoolwires.mobile.Resources
import com.NY19000966.schoolwires.mobile.SchoolFinder
import com.NY19000966.schoolwires.mobile.Settings
import com.NY19000966.schoolwires.mobile.SocialMedia
import com.NY19000966.schoolwires.mobile.Sports
import com.NY19000966.schoolwires.mobile.SuperCorner
import com.NY19000966.schoolwires.mobile.TipLine
import net.dorrilin.common.AccountInfo
import net.dorrilin.common.CustomLink

class ActivityClassMap : HashMap<String, Class<*>>() {
    /**
     * Keys must stay distinct. A put on an existing key silently replaces the earlier class, so a
     * repeated key would drop one mapping with no error.
     */
    init {
        put("NEWS", NewsMash::class.java)

        put("SPORTS", Sports::class.java)


        put("CALENDAR", Calendar::class.java)

        put("CALENDARTRACKS", CalendarTracks::class.java)

        put("CAFETERIA",
            Calendar::class.java
        )

        put("NOTIFICATIONS", InboxActivity::class.java)

        put("TIPLINE", TipLine::class.java)
        // Both keys resolve to TipLine, so any change to that screen affects both features.
        put("SERVICEREQUEST", TipLine::class.java)

        // Three corner keys resolve to the same SuperCorner class.
        put("SUPERCORNER", SuperCorner::class.java)
        put("MAYORCORNER", SuperCorner::class.java)
        put("PRINCIPALCORNER", SuperCorner::class.java)

        // Every social network key opens the one SocialMedia screen.
        put("YOUTUBE", SocialMedia::class.java)
        put("FACEBOOK", SocialMedia::class.java)
        put("TWITTER", SocialMedia::class.java)

        put("DIRECTORY", Directory::class.java)

        put("BUSINESSES", BusinessTypes::class.java)

        put("SETTINGS", Settings::class.java)

        // MYACCOUNT and ACCOUNT both open AccountInfo from the common library package rather than
        // this app's package. CustomLink below comes from there too.
        put("MYACCOUNT", AccountInfo::class.java)
        put("ACCOUNT", AccountInfo::class.java)
        put("LOGIN", Login::class.java)

        // cover the custom types

        put("CUSTOM", CustomLink::class.java)

        put("RESOURCES", Resources::class.java)
        put("MEDIA", Media::class.java)

        put("ORGFINDER", SchoolFinder::class.java)

        put("STREAM", CommunityStream::class.java)
        put("FLYERS", Flyers::class.java)
        put("MARKETPLACE", Marketplace::class.java)
        put("MENUS", CafeteriaMenus::class.java)

        put("REACH", ReachParentActivity::class.java)
    }
}
