package com.NY19000966.schoolwires.mobile.bottombar

/**
 * The name BottomBarActivity uses for the set of organisation types the setup wizard offers.
 */
typealias SetupWizardOrgTypes = WizardOrgTypes
