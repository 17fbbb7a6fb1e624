/*
 * Model holding a single mutable award count.
 */
package com.alrafen.sociabatt.model

class Award
(var countAwards: Int)
