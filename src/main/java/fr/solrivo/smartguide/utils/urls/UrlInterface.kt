/*
 * Callbacks a host screen implements so URL routing can hand it audio, video, map, slideshow, POI
 * and page actions.
 */
package fr.solrivo.smartguide.utils.urls

interface UrlInterface {

    fun onStartAudio(audioUrl: String?)

    fun onStartVideo(videoUrl: String?)

    fun onStartDefaultAction()

    fun onSkipIntroduction()

    fun onLaunchMap()

    fun onLaunchSlideshow()

    fun onLaunchRelatedPois()

    fun onLaunchTranscript()

    fun onLaunchPoi(poiIdx: Int)

    fun onLaunchExternalWebPage()

}
