/*
 * Pairs a copied POI with the index of the tour it is shown in. Its constructor passes every field
 * of the source to POI's full constructor, so the lists are shared with the source.
 */
package fr.solrivo.smartguide.data.content;

import java.io.Serializable;

public class RestrictedTourPOI extends POI implements Serializable {
    public int tour_idx;

    public RestrictedTourPOI(POI poi, int tour_idx) {
        super(poi.button_url,
                poi.cartel_number,
                poi.extras,
                poi.idx,
                poi.long_text,
                poi.medias_roles,
                poi.player_type,
                poi.related_pois_idx,
                poi.short_text,
                poi.sort_key,
                poi.subtitle,
                poi.title,
                poi.map_points,
                poi.tags);
        // isHidden is not copied and keeps POI's default of false.
        this.tour_idx = tour_idx;
    }

    @Override
    public String toString() {
        String result = "";
        result = super.toString() + "tour_idx = " + tour_idx +"\n";
        return result;
    }
}
