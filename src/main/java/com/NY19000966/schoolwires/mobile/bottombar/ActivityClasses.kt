package com.NY19000966.schoolwires.mobile.bottombar

/**
 * Maps a home screen button "type" from the server to the screen class it opens; a type that is
 * not a key gets no button. The entries are those of ActivityClassMap.
 */
class ActivityClasses : HashMap<String, Class<*>>(ActivityClassMap())
