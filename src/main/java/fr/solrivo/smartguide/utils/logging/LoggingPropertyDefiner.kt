package fr.solrivo.smartguide.utils.logging

import ch.qos.logback.core.PropertyDefinerBase
import fr.solrivo.smartguide.utils.SharedPref

/**
 * Logging property definer, used to alimentate the logback.xml file property.
 */
class LoggingPropertyDefiner : PropertyDefinerBase() {

    override fun getPropertyValue(): String {
        // Feeds the logback.xml property; the second argument is the fallback when no identifier
        // is stored.
        return SharedPref.read(
            "applicationUniqueIdentifier",
            "defaultApplicationUniqueIdentifier"
        )
    }
}
