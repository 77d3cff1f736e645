package fr.solrivo.smartguide.utils.beacons

import fr.solrivo.smartguide.data.beacon.Beacon

/**La classe BeaconInterface est une interface de callback pour
 * la détéction de beacons
 */

interface BeaconInterface {

    /** onBeaconDetected
     * Method appelée à la detection d'un beacon
     */
    fun onBeaconDetected(beacon: Beacon)

    /**onBeaconNoLongerDetected
     * Méthode appelée à la fin de la détection d'un beacon
     */
    fun onBeaconNoLongerDetected(beacon: Beacon?)

}
