/*
 * Checks that an object implementing PropertyValueGetter serves as a property delegate, receiving
 * the owning instance and the property, so Owner(7).label reads "7.label".
 */
package valueaccess

import kotlin.reflect.KProperty
import org.junit.Assert.assertEquals
import org.junit.Test

class PropertyValueGetterTest {
    private object NameOfOwner : PropertyValueGetter<Owner, String> {
        override fun getValue(thisRef: Owner, property: KProperty<*>) = "${thisRef.id}.${property.name}"
    }

    private class Owner(val id: Int) {
        val label by NameOfOwner
    }

    @Test
    fun delegatedPropertyReadsGetter() {
        assertEquals("7.label", Owner(7).label)
    }
}
