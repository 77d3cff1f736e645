/*
 * Routes a tapped link to an action by testing its scheme, then its host or authority, and
 * sometimes its query, in one ordered chain that stops at the first match. Matches go to the
 * supplied UrlInterface, start an Android intent for dialling, mail or outside viewing, or swap in
 * a MainActivity fragment built by StructureManager. Nothing is kept between calls, and a URL that
 * matches no branch gets the default action.
 */
package fr.solrivo.smartguide.utils.urls

import android.app.Activity
import android.content.Intent
import android.net.Uri
import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.utils.StructureManager
import java.net.URI

class UrlManager {

    companion object {
        /**
         * Only the selfie and web page branches read the title, and only the web page branch reads
         * the fragment flag.
         */
        fun onUrlCall(activity: Activity, url: URI, nextPageTitle: String, loadInFragment: Boolean, urlInterface: UrlInterface) {
            // A name with an underscore, such as play_audio, is no host name for java.net.URI (its
            // host is null): those are compared as the authority.
            var pageTitle = nextPageTitle
            var pageInFragment = loadInFragment

            if (url.scheme == "action" && url.host == "selfie") {
                // Fragment swaps need MainActivity, so from any other activity this link does
                // nothing.
                if (activity is MainActivity) {
                    val selfieViewController = StructureManager.getSelfieViewController(activity, nextPageTitle)
                    activity.replaceFragment(selfieViewController)
                }
            } else if ((url.scheme == "action" && url.authority == "play_audio") && url.query?.contains("file=") == true) {
                urlInterface.onStartAudio(url.query.split("file=")[1])
            } else if ((url.scheme == "action" && url.authority == "play_audio") && url.query?.contains("url=") == true) {
                urlInterface.onStartAudio(url.query.split("url=")[1])
            } else if (url.scheme == "tel") {
                // ACTION_DIAL fills in the number in the dialler without placing the call.
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse(url.toString())
                activity.startActivity(intent)
            } else if (url.scheme == "mailto") {
                val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url.toString()))
                activity.startActivity(Intent.createChooser(intent, "Send Email"))
            } else if ((url.scheme == "action" && url.authority == "play_movie") && url.query?.contains("file=") == true) {
                // Uses the same file= then url= order as audio, but goes to the video callback.
                urlInterface.onStartVideo(url.query.split("file=")[1])
            } else if ((url.scheme == "action" && url.authority == "play_movie") && url.query?.contains("url=") == true) {
                urlInterface.onStartVideo(url.query.split("url=")[1])
            } else if ((url.scheme == "player") && (url.authority == "click_button_map")) {
                urlInterface.onLaunchMap()
            } else if ((url.scheme == "player") && (url.authority == "click_button_slideshow")) {
                urlInterface.onLaunchSlideshow()
            } else if ((url.scheme == "player") && (url.authority == "click_button_more")) {
                urlInterface.onLaunchRelatedPois()
            } else if ((url.scheme == "player") && (url.authority == "click_button_transcript")) {
                urlInterface.onLaunchTranscript()
            } else if ((url.scheme == "player") && (url.authority == "click_button_video")) {
                urlInterface.onStartVideo(null)
            } else if ((url.scheme == "poi")) {
                urlInterface.onLaunchPoi(url.host.toInt())
            } else if (url.scheme == "action" && url.authority == "show_poi" && url.query?.contains("id=") == true) {
                urlInterface.onLaunchPoi(url.query.split("id=")[1].toInt())
            } else if (url.scheme == "http" || url.scheme == "https") {
                val host = url.host
                // Media and streaming hosts are opened outside the app
                if (host.contains("youtube")
                    || host.contains("embed")
                    || host.contains("dailymotion")
                    || host.contains("spotify")
                    || host.contains("vimeo")
                    || (host.contains("play") && host.contains(".google.com"))) {
                    // ACTION_VIEW lets the system choose which installed app or browser opens the
                    // link.
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())))
                } else {
                    // An empty title becomes the URL without its scheme, and the page then loads
                    // in a fragment. A given title stays.
                    if (pageTitle.isEmpty()) {
                        when {
                            url.scheme == "https" -> {
                                pageTitle = url.toString().replace("https://", "")
                                pageInFragment = true
                            }
                            url.scheme == "http" -> {
                                pageTitle = url.toString().replace("http://", "")
                                pageInFragment = true
                            }
                            else -> pageTitle = ""
                        }

                        if (pageTitle.endsWith("/")) {
                            pageTitle = pageTitle.substring(0,pageTitle.length - 1)
                        }
                    }

                    if (activity is MainActivity) {
                        // The callback is told before the web view fragment replaces the current
                        // one. Outside MainActivity, neither happens.
                        urlInterface.onLaunchExternalWebPage()
                        val webViewController = StructureManager.getWebViewController(activity, url.toString(), pageTitle, pageInFragment)
                        activity.replaceFragment(webViewController)
                    }
                }
            } else if ((url.scheme == "intro") && (url.host == "exit")) {
                urlInterface.onSkipIntroduction()
            } else {
                // Catches everything else, including play_audio, play_movie or show_poi action
                // links whose query lacks the expected key.
                urlInterface.onStartDefaultAction()
            }
        }
    }

}
