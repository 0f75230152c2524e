@file:JvmName("EntryAreaKt")

package com.telnetec.android.data.model

import com.google.gson.Gson
import com.google.gson.JsonNull
import com.google.gson.JsonObject

/** Sets the `area` key to the given area or to null; an unchanged area leaves the request as it is. */
fun withAreaChange(gson: Gson, request: Any, change: AreaChange<EntryArea>): Any {
    // Unchanged returns the original request object rather than a JsonObject, so no area key is
    // added.
    if (change is AreaChange.Unchanged) return request

    // asJsonObject throws if the request does not serialize to a JSON object, such as a String or
    // a list.
    val json = gson.toJsonTree(request).asJsonObject
    // Any change other than Set writes an explicit JSON null, which is not the same as leaving the
    // key out.
    val value =
        when (change) {
            is AreaChange.Set -> JsonObject().apply {
                addProperty("latitude", change.value.latitude)
                addProperty("longitude", change.value.longitude)
                addProperty("radius_km", change.value.radiusKm)
            }
            else -> JsonNull.INSTANCE
        }
    // add replaces any area key already produced from the request's own fields.
    json.add("area", value)
    return json
}

/** Sets the `area_radius_km` key to the given radius or to null; an unchanged radius leaves the request as it is. */
fun withAreaRadiusChange(gson: Gson, request: Any, change: AreaChange<Double>): Any {
    if (change is AreaChange.Unchanged) return request
    val json = gson.toJsonTree(request).asJsonObject
    when (change) {
        is AreaChange.Set -> json.addProperty("area_radius_km", change.value)
        else -> json.add("area_radius_km", JsonNull.INSTANCE)
    }
    return json
}
