/*
 * A set of four organization-type codes. Membership checks are exact, case-sensitive string
 * matches.
 */
package com.NY19000966.schoolwires.mobile.bottombar

class WizardOrgTypes : HashSet<String>() {
    init {
        add("DISTRICT")
        add("HIGH")
        add("MIDDLE")
        add("ELEMENTARY")
    }
}
