package com.telnetec.android.data.remote

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap

/**
 * Makes Gson-decoded data classes from this app's own package honour their Kotlin declarations.
 *
 * Gson binds fields by reflection and never calls the constructor, so an omitted JSON property
 * leaves a `null` even in a field declared non-null. After the delegate adapter has read a model,
 * a model with `null` components is rebuilt through the class's synthetic `$default` constructor
 * so those components take their declared defaults; a required non-null component without a
 * default makes the read fail with a [JsonSyntaxException].
 *
 * Wrapping the delegate adapter keeps whatever the other registered factories already do.
 */
class ModelNullPromiseGuard : TypeAdapterFactory {

    /** Per-class resolved plan: the component accessors, the primary constructor, and the
     *  `$default` synthetic constructor mirroring its defaults, if there is one. */
    private class Plan(
        val components: Array<Method>,
        val primaryConstructor: Constructor<*>,
        val defaultsConstructor: Constructor<*>?,
        val maskCount: Int,
    ) {
        /**
         * Returns [value] untouched if no component is null; otherwise rebuilds it through the
         * constructor so that the null components take the class's own Kotlin defaults.
         */
        fun honourDeclaration(raw: Class<*>, value: Any): Any {
            val current = Array(components.size) { components[it].invoke(value) }
            // A fully populated model is returned without being rebuilt.
            if (current.all { it != null }) return value
            return try {
                rebuild(current)
            } catch (e: InvocationTargetException) {
                val cause = e.targetException
                // Only a null rejected inside the constructor is reported as a JSON error; any
                // other constructor failure is rethrown unchanged.
                if (cause is NullPointerException) {
                    throw JsonSyntaxException(
                        "${raw.simpleName}: the response left out a required field. ${cause.message}"
                    )
                }
                throw e
            }
        }

        private fun rebuild(args: Array<Any?>): Any {
            val defaults = defaultsConstructor
                ?: return primaryConstructor.newInstance(*args)
            val masks = IntArray(maskCount)
            args.forEachIndexed { index, value ->
                if (value == null) masks[index / 32] = masks[index / 32] or (1 shl (index % 32))
            }
            val callArgs = arrayOfNulls<Any>(args.size + maskCount + 1)
            args.copyInto(callArgs)
            for (mask in 0 until maskCount) callArgs[args.size + mask] = masks[mask]
            // The trailing DefaultConstructorMarker is always passed as null.
            callArgs[args.size + maskCount] = null
            return defaults.newInstance(*callArgs)
        }
    }

    private val plans = ConcurrentHashMap<Class<*>, Any>()

    @Suppress("UNCHECKED_CAST")
    override fun <T : Any?> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        val raw = type.rawType
        if (!raw.name.startsWith(OWN_PACKAGE)) return null
        // The map stores a sentinel because ConcurrentHashMap cannot hold null, so non-data
        // classes are also cached after one lookup.
        val plan = plans.getOrPut(raw) { planFor(raw) ?: NOT_A_DATA_CLASS }
        if (plan === NOT_A_DATA_CLASS) return null
        plan as Plan
        // Asking for the delegate skips this factory, so the read does not loop back into this
        // wrapper.
        val delegate = gson.getDelegateAdapter(this, type)
        return object : TypeAdapter<T>() {
            override fun write(out: JsonWriter, value: T) = delegate.write(out, value)
            override fun read(reader: JsonReader): T? {
                // A JSON null stays null and is never checked.
                val value = delegate.read(reader) ?: return null
                return plan.honourDeclaration(raw, value) as T
            }
        }
    }

    private companion object {
        /** Only models from this app's own package are guarded. */
        const val OWN_PACKAGE = "com.telnetec.android."

        val NOT_A_DATA_CLASS = Any()

        /**
         * The components a data class declares, read off its compiled shape. `componentN`
         * methods are only synthesized for data classes, so their presence is the test;
         * `null` for anything else, or when no matching primary constructor is found.
         */
        fun planFor(raw: Class<*>): Plan? {
            val accessors = ArrayList<Method>()
            while (true) {
                val next = try {
                    // Components are numbered from 1 without gaps, so the scan stops at the first
                    // missing number.
                    raw.getDeclaredMethod("component${accessors.size + 1}")
                } catch (_: NoSuchMethodException) {
                    break
                }
                accessors.add(next)
            }
            if (accessors.isEmpty()) return null
            val componentTypes = accessors.map { it.returnType }

            // Both constructors are matched structurally.
            // Primary: exactly the components, in order. `$default`: components + ceil(n/32)
            // mask ints + a trailing DefaultConstructorMarker.
            val primary = raw.declaredConstructors.firstOrNull { ctor ->
                val params = ctor.parameterTypes
                // Matching compares exact classes, so primitive and boxed component types must
                // agree.
                params.size == componentTypes.size &&
                    componentTypes.indices.all { params[it] == componentTypes[it] }
            } ?: return null

            // One mask int covers 32 components. For example, 33 components need 2 masks.
            val maskCount = (componentTypes.size + 31) / 32
            val defaults = raw.declaredConstructors.firstOrNull { ctor ->
                val params = ctor.parameterTypes
                // With three components this means 3 + 1 + 1 = 5 parameters.
                params.size == componentTypes.size + maskCount + 1 &&
                    params.last().name == MARKER &&
                    componentTypes.indices.all { params[it] == componentTypes[it] } &&
                    (0 until maskCount).all {
                        params[componentTypes.size + it] == Int::class.javaPrimitiveType
                    }
            }

            // Accessors and constructors may be private, so access is opened once here instead of
            // on every read.
            accessors.forEach { it.isAccessible = true }
            primary.isAccessible = true
            defaults?.isAccessible = true
            return Plan(accessors.toTypedArray(), primary, defaults, maskCount)
        }

        const val MARKER = "kotlin.jvm.internal.DefaultConstructorMarker"
    }
}
