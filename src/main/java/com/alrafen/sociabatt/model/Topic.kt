/*
 * Holds a topic's id, name, battle count and status, plus its thumbnail.
 */
package com.alrafen.sociabatt.model

import com.alrafen.sociabatt.app.AppConfig

class Topic(val id: Int, val name: String, val numOfBattles: Int, thumbnail: String?, var status: Int) {
    var thumbnail: String? = null

    init {
        // A null or empty name leaves thumbnail null. Otherwise the name is appended to the topics
        // URL path.
        if (thumbnail != null && thumbnail.length > 0) {
            this.thumbnail = AppConfig.URL_PATH_TOPICS + thumbnail
        }
    }

    fun getObject(topicObj: Topic): Any {

        return topicObj
    }
}
