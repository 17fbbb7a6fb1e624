package com.alrafen.sociabatt.model

/**
 * A battle visibility permission (id and shown name) from read_battles_permissions / read_permission.
 */
class Permission(val id: String, val name: String) {

    /**
     * For responses that give the id as a number.
     */
    constructor(id: Int, name: String) : this(id.toString(), name)
}
