package net.dorrilin.common;

/**
 * The keys of the app's stored settings (see SettingsManager). A constant's name is its
 * preference key; names ending in V take a variant that is appended to the key. Some constants
 * also have a lower-case key, for the code that builds the key from a source or mash name and
 * looks it up with fromKey: "facebook", "twitter" and "youtube" with "_multiple", "_selected" and
 * "_recent", and the mash names "news", "sports" and "super" with "_entries" and "_selected".
 */
public enum Setting
{
	/**
	 * Renaming a constant changes its preference key, so a value stored under the old name is no
	 * longer found.
	 */
	AccountType,
	ActivityStreamEnabled,
	AdvertisementTicksLeftOnPage,
	AdvertisementTicksUntilNextAd,
	AlertTriggers,
	AlertTriggersNeedUpdating,
	ApiBaseUrl,
	AppVersion,
	AuthToken,
	/**
	 * Names ending in V are used only with the V methods of SettingsManager, which append a
	 * variant; ButtonTitleV with "NEWS" is stored as "ButtonTitleVNEWS".
	 */
	ButtonTitleV,
	CafeteriaMenusSelected,
	CalendarDefaultViewNativeV,
	CalendarEventLabelsAccounts,
	CalendarEventLabelsDocuments,
	CalendarNativeListViewV,
	CalendarsSelectedNativeV,
	CalendarsWebSelectedV,
	CalendarTracks,
	CanConfigureAlerts,
	CustomTopStoryFeeds,
	DeveloperMode,
	DirectoryInfo,
	FacebookMultiple("facebook_multiple"),
	FacebookRecent("facebook_recent"),
	FacebookSelected("facebook_selected"),
	FlyerOrgIDs,
	FontColor,
	GcmToken,
	GoogleLoginEnabled,
	GroupEventsByTime,
	InboxFollowing,
	InterfaceSkin,
	IsBranded,
	LastHomeInfoRequestDateTime,
	LastResourcesOrgID,
	LoginForced,
	LoginID,
	LoginOrganization,
	MarketplaceOrgIDs,
	MarketplaceSource,
	MarqueeEntryIDs,
	MediaSourcesSelected,
	MyAccountID,
	MyEventsEnabled,
	MyOrgs,
	NativeCalendarsV,
	NewsEntries("news_entries"),
	NewsSelected("news_selected"),
	NotificationCache,
	OrgName,
	OrgLabel,
	OrgLabelPlural,
	OrgsWithCafeteriaMenus,
	OrgsWithCalendarsV,
	OrgsWithChangeStatusPermission,
	OrgsWithManageSocialMediaPermission,
	OrgsWithMediaSources,
	OrgsWithNews,
	OrgsWithSendPermission,
	OrgsWithSports,
	OverriddenStaleThreshold,
	PasscodeAuthToken,
	Permissions,
	PrivacyPolicyAccepted,
	ProtectedSourceTypes,
	PublicInfoEnabled,
	ReachBadgeCount,
	ReachDomainUrl,
	RequestedHomeInfoAfterLoggingIn,
	ReturnSelectedSources,
	SamlEnabled,
	SelectedLanguageID,
	SelectedLanguageName,
	SetupWizardShown,
	SharePopupLaunchCount,
	SharePopupShown,
	SingleBusinessTypeID,
	Sports,
	SportScore,
	SportScoreMultiple,
	SportScoreRecent,
	SportScoreSelected,
	SportsEntries("sports_entries"),
	SportsSelected("sports_selected"),
	SportWebsite,
	SportWebsiteMultiple,
	SportWebsiteRecent,
	SportWebsiteSelected,
	Super,
	SuperBio,
	SuperEntries("super_entries"),
	SuperSelected("super_selected"),
	Timezone,
	TipCategories,
	TipLineAlertText,
	TipLineDefaultAnonymous,
	TipLineEnabled,
	TipLineForceIdentity,
	TipLinePlaceholder,
	TipLineShow911Alert,
	TipLineShowOrgSelection,
	TipLineTitle,
	ToolbarSkin,
	TracksEventsV,
	TranslationLanguages,
	TwitterMultiple("twitter_multiple"),
	TwitterRecent("twitter_recent"),
	TwitterSelected("twitter_selected"),
	UseDefaults,
	ValidPhoneLengths,
	VirtualHost,
	WebCalendarsMultipleV,
	WebCalendarsV,
	WebRecentV,
	YouTubeMultiple("youtube_multiple"),
	YouTubeRecent("youtube_recent"),
	YouTubeSelected("youtube_selected");

	/**
	 * Null for constants declared without a lower-case key; fromKey never returns those.
	 */
	private final String key;

	Setting()
	{
		this(null);
	}

	Setting(String key)
	{
		this.key = key;
	}

	/**
	 * Returns the setting with the given lower-case key, e.g. "news_entries" gives NewsEntries.
	 * @throws IllegalArgumentException if no setting has that key
	 */
	public static Setting fromKey(String key)
	{
		// Searches every constant in turn; a null key matches nothing, since constants without a
		// key are skipped and equals(null) is false.
		for (Setting setting : values())
		{
			if (setting.key != null && setting.key.equals(key))
			{
				return setting;
			}
		}
		// Also thrown for a null key, or for a key that differs only in case.
		throw new IllegalArgumentException("No setting with key " + key);
	}
}
