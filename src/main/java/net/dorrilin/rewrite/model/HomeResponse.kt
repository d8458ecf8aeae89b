/*
 * Holds one decoded home response as a single flat object that Gson fills from JSON by reflection.
 * Each property is matched to its JSON key by the SerializedName on its backing field, not by the
 * Kotlin name, so keys such as calendars_CAFETERIA land in calendarsCAFETERIA. Nested objects and
 * lists are decoded into their own model types, and every property has a null default. Because of
 * those defaults, a key missing from the JSON simply leaves its property null, so code reading
 * this object must null-check every value.
 */
package net.dorrilin.rewrite.model

import com.google.gson.annotations.SerializedName

/**
 * Since every constructor parameter has a default, Kotlin also emits a no-argument constructor on
 * the JVM, and Gson builds the object through it before setting fields, so absent keys keep null
 * rather than failing. For example, the JSON {"market":"x"} gives market "x" and every other
 * property null. The CAFETERIA properties parallel their plain namesakes and are filled
 * independently, one JSON key each. protectedSourceTypes is typed List<Any>, so Gson decodes its
 * elements as generic maps, strings or doubles. latestNewsFeedEntries and buttons are ArrayList,
 * so holders can edit them in place. directoryInfo is val, so Kotlin code cannot reassign it. As a
 * data class, equals, hashCode and copy cover every property, and copy shares the same lists and
 * nested objects.
 */
data class HomeResponse(

	@field:SerializedName("calendars_CAFETERIA")
	var calendarsCAFETERIA: List<CalendarsCAFETERIAItem> ?= null,

	@field:SerializedName("defaultYouTubeFeed")
	var defaultYouTubeFeed: DefaultYouTubeFeed ?= null,

	@field:SerializedName("hasNativeCals_CAFETERIA")
	var hasNativeCalsCAFETERIA: Boolean ?= null,

	@field:SerializedName("mediaSources")
	var mediaSources: List<MediaSourcesItem> ?= null,

	@field:SerializedName("hasMultipleSportsScoreLinks")
	var hasMultipleSportsScoreLinks: Boolean ?= null,

	@field:SerializedName("hasMultipleTwitterFeeds")
	var hasMultipleTwitterFeeds: Boolean ?= null,

	@field:SerializedName("lastRequestDateTime")
	var lastRequestDateTime: String ?= null,

	@field:SerializedName("hasMultipleFacebookFeeds")
	var hasMultipleFacebookFeeds: Boolean ?= null,

	@field:SerializedName("advertisementFrequencies")
	var advertisementFrequencies: AdvertisementFrequencies ?= null,

	@field:SerializedName("hasMultipleWebCals_CAFETERIA")
	var hasMultipleWebCalsCAFETERIA: Boolean ?= null,

	@field:SerializedName("tipLineCategories")
	var tipLineCategories: List<String> ?= null,

	@field:SerializedName("hasMultipleWebCals")
	var hasMultipleWebCals: Boolean ?= null,

	@field:SerializedName("hasSportsWebSite")
	var hasSportsWebSite: Boolean ?= null,

	@field:SerializedName("defaultWebCalendar_CAFETERIA")
	var defaultWebCalendarCAFETERIA: DefaultWebCalendarCAFETERIA ?= null,

	@field:SerializedName("defaultCalendarView_CAFETERIA")
	var defaultCalendarViewCAFETERIA: String ?= null,

	@field:SerializedName("market")
	var market: String ?= null,

	@field:SerializedName("myEventsEnabled")
	var myEventsEnabled: Boolean ?= null,

	@field:SerializedName("defaultWebCalendar")
	var defaultWebCalendar: DefaultWebCalendar ?= null,

	@field:SerializedName("tipLineShowOrgSelection")
	var tipLineShowOrgSelection: Boolean ?= null,

	@field:SerializedName("tipLineForceIdentity")
	var tipLineForceIdentity: Boolean ?= null,

	@field:SerializedName("protectedSourceTypes")
	var protectedSourceTypes: List<Any> ?= null,

	@field:SerializedName("directoryInfo")
	val directoryInfo: DirectoryInfo? = null,

	@field:SerializedName("hasWebCals_CAFETERIA")
	var hasWebCalsCAFETERIA: Boolean ?= null,

	@field:SerializedName("timezoneName")
	var timezoneName: String ?= null,

	@field:SerializedName("defaultFacebookFeed")
	var defaultFacebookFeed: DefaultFacebookFeed ?= null,

	@field:SerializedName("hasSportsFeeds")
	var hasSportsFeeds: Boolean ?= null,

	@field:SerializedName("hasNativeCals")
	var hasNativeCals: Boolean ?= null,

	@field:SerializedName("hasSportsScoreLink")
	var hasSportsScoreLink: Boolean ?= null,

	@field:SerializedName("isActivityStreamEnabled")
	var isActivityStreamEnabled: Boolean ?= null,

	@field:SerializedName("isTipLineEnabled")
	var isTipLineEnabled: Boolean ?= null,

	@field:SerializedName("tipLineTitle")
	var tipLineTitle: String ?= null,

	@field:SerializedName("useDefaults")
	var useDefaults: Boolean ?= null,

	@field:SerializedName("interfaceSkin")
	var interfaceSkin: String ?= null,

	@field:SerializedName("fontColor")
	var fontColor: String ?= null,

	@field:SerializedName("toolBarColor")
	var toolBarColor: String ?= null,

	@field:SerializedName("calendarEventLabels")
	var calendarEventLabels: CalendarEventLabels ?= null,

	@field:SerializedName("superHasFeeds")
	var superHasFeeds: Boolean ?= null,

	@field:SerializedName("tipLineDefaultAnonymous")
	var tipLineDefaultAnonymous: Boolean ?= null,

	@field:SerializedName("phoneLengths")
	var phoneLengths: List<Int>? = null,

	@field:SerializedName("hasWebCals")
	var hasWebCals: Boolean ?= null,

	@field:SerializedName("feeds")
	var feeds: List<FeedsItem> ?= null,

	@field:SerializedName("tipLineAlertText")
	var tipLineAlertText: String ?= null,

	@field:SerializedName("latestNewsFeedEntries")
	var latestNewsFeedEntries: ArrayList<LatestNewsFeedEntriesItem> ?= null,

	@field:SerializedName("accountInfo")
	var accountInfo: AccountInfo ?= null,

	@field:SerializedName("calendarTracks")
	var calendarTracks: List<CalendarTracksItem> ?= null,

	@field:SerializedName("buttons")
	var buttons: ArrayList<ButtonsItem> ?= null,

	@field:SerializedName("loginOrgID")
	var loginOrgID: Int ?= null,

	@field:SerializedName("tipLineShow911Alert")
	var tipLineShow911Alert: Boolean ?= null,

	@field:SerializedName("superHasBio")
	var superHasBio: Boolean ?= null,

	@field:SerializedName("defaultCalendarView")
	var defaultCalendarView: String ?= null,

	@field:SerializedName("tipLinePlaceholder")
	var tipLinePlaceholder: String ?= null,

	@field:SerializedName("groupEventsByTime")
	var groupEventsByTime: Boolean ?= null,

	@field:SerializedName("defaultTwitterFeed")
	var defaultTwitterFeed: DefaultTwitterFeed ?= null,

	@field:SerializedName("hasMultipleYouTubeFeeds")
	var hasMultipleYouTubeFeeds: Boolean ?= null,

	@field:SerializedName("defaultSportsScoreLink")
	var defaultSportsScoreLink: DefaultSportsScoreLink ?= null,

	@field:SerializedName("hasMultipleSportsWebSites")
	var hasMultipleSportsWebSites: Boolean ?= null,

	@field:SerializedName("calendars")
	var calendars: List<CalendarsItem> ?= null,

	@field:SerializedName("defaultSportsWebSite")
	var defaultSportsWebSite: DefaultSportsWebSite ?= null
)
