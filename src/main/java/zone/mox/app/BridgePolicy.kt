/*
 * Classifies a secret write in strict order: bad key, then reserved name, then missing value. A
 * null value means delete. A non-string or overlong value is bad, and anything else is stored.
 */
package zone.mox.app

object BridgePolicy {
    enum class SetOp { PUT, DELETE, BAD_KEY, RESERVED, BAD_VALUE }

    fun secretSet(name: String, hasValue: Boolean, isNull: Boolean, value: Any?): SetOp = when {
        !SecretStore.keyOk(name) -> SetOp.BAD_KEY
        DeviceKey.reserved(name) -> SetOp.RESERVED
        !hasValue -> SetOp.BAD_VALUE
        isNull -> SetOp.DELETE
        value !is String || value.length > SecretStore.MAX_VALUE -> SetOp.BAD_VALUE
        else -> SetOp.PUT
    }
}
