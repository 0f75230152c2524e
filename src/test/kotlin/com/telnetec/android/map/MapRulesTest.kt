/*
 * Checks the pure helpers behind the map tab's lists with places built in code. It covers which
 * entries fall inside a map section and in what order, how a section is derived from camera and
 * viewport, what a search result list decides, and which circles and search radius the area layer
 * yields. place turns numeric coordinates into the string fields APILocation holds, and items
 * wraps places as the cluster items mapVisibleEntries takes.
 */
package com.telnetec.android.map

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.telnetec.android.data.model.APILocation
import com.telnetec.android.data.model.AreaMapEntry
import com.telnetec.android.ui.screens.map.AreaMapLayer
import com.telnetec.android.ui.screens.map.LocationClusterItem
import com.telnetec.android.ui.screens.map.MapPoint
import com.telnetec.android.ui.screens.map.MapSection
import com.telnetec.android.ui.screens.map.decideMapSearch
import com.telnetec.android.ui.screens.map.mapVisibleEntries
import com.telnetec.android.ui.screens.map.reopensMapSearchList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the map tab's lists rest on: the visible section, the search decision, the area layer. */
class MapRulesTest {
    /**
     * Coordinates are passed as strings, the form APILocation holds them in; a null coordinate
     * stays null, which gives an unplaced location.
     */
    private fun place(id: String, lat: Double?, lon: Double?, radiusKm: Double? = null) =
        APILocation(id = id, name = id, latitude = lat?.toString(), longitude = lon?.toString(), areaRadiusKm = radiusKm)

    private fun items(vararg places: APILocation) = places.map { LocationClusterItem(it) }

    @Test
    fun visibleEntriesKeepThePlacesInsideNearestFirst() {
        val section = MapSection(south = 52.0, west = 13.0, north = 53.0, east = 14.0)
        val near = place("near", 52.5, 13.5)
        val far = place("far", 52.9, 13.9)
        val outside = place("outside", 54.0, 13.5)
        // far comes first in the input, but near, at the section's middle, sorts ahead of it;
        // outside lies north of 53 and is dropped.
        assertEquals(listOf("near", "far"), mapVisibleEntries(items(far, outside, near), section).map { it.id })
    }

    @Test
    fun visibleEntriesAcrossTheDatelineAndInsideATiltedOutline() {
        // west greater than east marks a section that crosses the 180° meridian, so -175 and 175
        // both fall inside and 0 does not.
        val dateline = MapSection(south = -10.0, west = 170.0, north = 10.0, east = -170.0)
        val across = mapVisibleEntries(items(place("east", 0.0, -175.0), place("west", 0.0, 175.0), place("off", 0.0, 0.0)), dateline)
        assertEquals(setOf("east", "west"), across.map { it.id }.toSet())

        // A trapezoid narrower at the top: the box's upper corners are outside it.
        val tilted = MapSection(
            south = 0.0, west = 0.0, north = 10.0, east = 10.0,
            corners = listOf(MapPoint(0.0, 0.0), MapPoint(0.0, 10.0), MapPoint(10.0, 7.0), MapPoint(10.0, 3.0)),
        )
        // corner lies inside the bounding box, but at latitude 9.5 the outline spans only about
        // 2.85 to 7.15 in longitude, so 0.5 is outside it.
        val inOutline = mapVisibleEntries(items(place("centre", 5.0, 5.0), place("corner", 9.5, 0.5)), tilted)
        assertEquals(listOf("centre"), inOutline.map { it.id })
    }

    @Test
    fun sectionAroundTheCameraIsCentredAndSpansTheViewport() {
        val s = MapSection.around(LatLng(52.5, 13.4), zoom = 13f, widthDp = 256f, heightDp = 256f)
        // 256 dp at zoom 13 is 360 / 2^13 degrees of longitude.
        assertEquals(360.0 / 8192.0, s.east - s.west, 1e-9)
        // The longitude span is centred on the camera.
        assertEquals(13.4, (s.east + s.west) / 2, 1e-9)
        assertTrue(s.south < 52.5 && s.north > 52.5)
        // Zoomed out past the whole world, the section covers every longitude.
        val world = MapSection.around(LatLng(0.0, 0.0), zoom = 0f, widthDp = 600f, heightDp = 300f)
        // At zoom 0, 600 dp is wider than the whole world, so the longitude span is clamped to
        // -180..180.
        assertEquals(-180.0, world.west, 0.0)
        assertEquals(180.0, world.east, 0.0)
    }

    @Test
    fun searchDecision() {
        val a = place("a", 52.5, 13.4)
        val b = place("b", 52.6, 13.5)
        // Two hits leave nothing selected and come back as a list to choose from.
        val several = decideMapSearch(listOf(a, b))
        assertNull(several.selectedId)
        assertEquals(listOf(a, b), several.hits)

        // A single placed hit is selected directly, its coordinates become the camera target, and
        // no list is returned.
        val one = decideMapSearch(listOf(a))
        assertEquals("a", one.selectedId)
        assertEquals(MapPoint(52.5, 13.4), one.target)
        assertTrue(one.hits.isEmpty())

        // A single hit without coordinates is neither selected nor given a target.
        val unplaced = decideMapSearch(listOf(place("c", null, null)))
        assertNull(unplaced.selectedId)
        assertNull(unplaced.target)

        // Surrounding spaces are ignored, so the same query with several hits reopens the list; a
        // different query does not.
        assertTrue(reopensMapSearchList(" cafe ", "cafe", listOf(a, b)))
        assertFalse(reopensMapSearchList("caf", "cafe", listOf(a, b)))
    }

    @Test
    fun areaLayerCirclesAndSearchRadius() {
        val circles = AreaMapLayer.circles(
            listOf(place("p", 52.5, 13.4, radiusKm = 2.0), place("q", 52.5, 13.4)),
            listOf(AreaMapEntry(kind = "event", entryId = "e", areaLatitude = 52.4, areaLongitude = 13.3, areaRadiusKm = 1.5)),
        )
        // Only places with a radius become circles, so q gives none. Keys are ids prefixed by
        // kind, with locations before area entries.
        assertEquals(listOf("location-p", "event-e"), circles.keys.toList())
        // An area entry keeps its own radius.
        assertEquals(1.5, circles.getValue("event-e").radiusKm, 0.0)

        // Without bounds, the radius defaults to 25 km.
        assertEquals(25.0, AreaMapLayer.searchRadiusKm(null), 0.0)
        val tiny = LatLngBounds(LatLng(52.5, 13.4), LatLng(52.5001, 13.4001))
        // A view a few metres across is raised to 1 km.
        assertEquals(1.0, AreaMapLayer.searchRadiusKm(tiny), 0.0)
        val huge = LatLngBounds(LatLng(-60.0, -170.0), LatLng(60.0, 170.0))
        // A view spanning most of the globe is capped at 200 km.
        assertEquals(200.0, AreaMapLayer.searchRadiusKm(huge), 0.0)
    }
}
